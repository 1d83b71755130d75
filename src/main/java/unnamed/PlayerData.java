/*
 * Holds one player character's state: level, experience, gold, derived combat stats, four
 * equipment slots, two item containers, 13 skills, task progress, six skill hotkey slots and 20
 * meridian points. Derived stats are recomputed through one shared ExpressionEvaluator. loadConfig
 * fills everything from a Config file in a fixed order: formulas, then level (which triggers
 * recalcStats), equipment, skills, meridian points, initial items and finally full HP. recalcStats
 * evaluates each stored formula, writes the results into evaluator variables, lets each open
 * meridian point's extra expressions reassign them, and reads them back. Open points in two groups
 * also switch on skills, and the skill list is built from those enabled flags.
 */
package unnamed;

import cyrotor.game.system.Share;

public final class PlayerData {

    // ========== 基础属性 ==========
    public String name;                          // 角色名字
    private int level;                           // 当前等级
    private int exp;                             // 当前经验
    private int gold;                            // 当前金钱
    /**
     * Recomputed by recalcStats from expRequiredExpr and compared against by addExp; it is 0 while
     * no formula is set.
     */
    private int expRequired;                      // 升级所需经验（由公式计算）
    /**
     * getMaxHp adds each equipped item's getAtk() to this value, and setCurrentHp clamps against
     * that sum.
     */
    private int baseHp;                           // 基础最大生命值（不含装备加成）
    private int maxJili;                          // 最大技力值
    private int jiliSpeed;                        // 体力恢复速度
    private int atk;                              // 攻击力
    private int defense;                          // 防御力
    private int critRate;                         // 会心一击
    private int counterRate;                      // 反击
    private int hitRate;                          // 命中
    private int battleWill;                       // 战意
    /**
     * Stored and returned only through setMainTask and getMainTask; nothing in this class derives
     * it.
     */
    private int mainTask;
    private int cultivation;                     // 修为值
    /**
     * Kept within 0..getMaxHp() by setCurrentHp, which recalcStats calls again so that a lowered
     * maximum pulls it down.
     */
    private int currentHp;                       // 当前生命值
    public int moveSpeed;                        // 移动速度
    public int attackOffset;                     // 攻击偏移
    public int defenseOffset;                    // 防御偏移
    public int battleOffsetX;                   // 战斗数值起点水平偏移
    public int battleOffsetY;                   // 战斗数值起点垂直偏移

    // ========== 属性公式 ==========
    public String expRequiredExpr;               // 升级所需经验公式
    public String maxHpExpr;                     // 最大生命值公式
    public String maxJiliExpr;                   // 最大技力值公式
    public String jiliRecoverExpr;               // 体力恢复速度公式
    public String attackExpr;                    // 攻击力公式
    public String defenseExpr;                   // 防御力公式
    public String critExpr;                      // 会心一击公式
    public String counterExpr;                   // 反击公式
    public String hitExpr;                       // 命中公式
    public String battleWillExpr;                // 战意公式

    // ========== 经脉系统 ==========
    // 四条经脉：任脉、带脉、督脉、冲脉
    public boolean renMai1, renMai2;                                     // 任脉（6穴）
    private boolean renMai3;
    public boolean renMai4;
    private boolean renMai5, renMai6;
    private boolean daiMai1, daiMai2, daiMai3, daiMai4;                  // 带脉（4穴）
    public boolean duMai1, duMai2;                                       // 督脉（6穴）
    private boolean duMai3;
    public boolean duMai4;
    private boolean duMai5, duMai6;
    public boolean chongMai1, chongMai2, chongMai3, chongMai4;           // 冲脉（4穴）
    /**
     * Only a copy taken in the constructor; setMeridianOpen and isMeridianOpen work on the named
     * fields and never touch this array.
     */
    public boolean[][] meridianOpened;                                   // 经脉开通状态分组（构造时的取值）
    /**
     * Laid out in the same groups as isMeridianOpen. Each entry is a comma-separated string:
     * loadConfig uses its first part to set the open state, and recalcStats evaluates its later
     * parts as bonus expressions while that point is open.
     */
    public String[][] meridianConfig;                                   // 经脉配置数据（开通状态+属性加成）

    // ========== 装备系统 ==========
    private Item weapon;                         // 当前装备的武器
    private Item armor;                          // 当前装备的护甲
    private Item shoes;                          // 当前装备的鞋子
    private Item helmet;                         // 当前装备的头盔

    // ========== 物品栏 ==========
    private Inventory2 inventory;
    /**
     * loadConfig clears both bag and inventory, but adds the initial items only to inventory.
     */
    private ItemList bag;

    // ========== 表达式计算器 ==========
    private ExpressionEvaluator statCalc;        // 数学表达式计算器

    // ========== 技能系统 ==========
    public Skill[] skills;                        // 13个技能（1~6由任脉开通，7~12由督脉开通）
    /**
     * Rebuilt by every listAvailableSkills call; position k here matches availableSkillIndex[k]
     * and names[k] from that call.
     */
    private Skill[] availableSkills;              // 当前已开通的可用技能
    /**
     * Example: if only skills 0, 2 and 7 are enabled, this becomes {0, 2, 7}, so entry 2 maps back
     * to skills[7].
     */
    public byte[] availableSkillIndex;            // 可用技能在原始skills中的索引

    // ========== 状态数据 ==========
    public byte[] mainTaskStates;
    public byte[] sideTaskStates;

    // ========== 槽位状态 ==========
    // 共6个槽位，-1表示空槽；同一个值只能占用一个槽位
    private byte[] skillHotkeys = {0, -1, -1, -1, -1, -1};

    // ========== 构造函数 ==========
    public PlayerData() {
        // Java has already given every point field its default false at this point, so the copied
        // array is all false.
        meridianOpened = new boolean[][] {
                {renMai1, renMai2, renMai3, renMai4, renMai5, renMai6},
                {daiMai1, daiMai2, daiMai3, daiMai4},
                {duMai1, duMai2, duMai3, duMai4, duMai5, duMai6},
                {chongMai1, chongMai2, chongMai3, chongMai4}
        };
        // Placeholders sized 6, 4, 6, 4 let recalcStats walk all 20 points before loadConfig runs;
        // the points are still closed then, so these entries are never split.
        meridianConfig = new String[][] {
                {"", "", "", "", "", ""},
                {"", "", "", ""},
                {"", "", "", "", "", ""},
                {"", "", "", ""}
        };
        statCalc = new ExpressionEvaluator();
        inventory = new Inventory2();
        bag = new ItemList();
        // Entries stay null until loadConfig creates all 13. listAvailableSkills reads every
        // entry, and applyMeridianSkills reads entries 1..12 for open points, so both need
        // loadConfig to have run first.
        skills = new Skill[13];
        mainTaskStates = new byte[Share.mainTasks.length];
        sideTaskStates = new byte[Share.sideTasks.length];
    }

    /**
     * 列出所有可用（已开通）技能。
     * @return "索引|技能名称" 形式的字符串数组
     */
    public final String[] listAvailableSkills() {
        // Runs first so that skills tied to open points are flagged before counting.
        applyMeridianSkills();
        // Two passes: the first counts enabled skills to size the three arrays exactly, and the
        // second fills them in the same index order.
        int count = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i].enabled) {
                count++;
            }
        }
        Inventory.debugLog(54, new StringBuffer("------->>size===").append(count).toString());
        String[] names = new String[count];
        availableSkills = new Skill[count];
        availableSkillIndex = new byte[count];
        int idx = 0;
        // The idx < count check stops the scan once every counted skill is placed. Example: with
        // skills 0 and 3 enabled, names becomes {"0|name of skill 0", "3|name of skill 3"}.
        for (int i = 0; i < skills.length && idx < count; i++) {
            Inventory.debugLog(56, new StringBuffer("加载技能是否可用：i=").append(i).append("  ").append(skills[i].enabled).append("  ").append(skills[i].name).toString());
            if (skills[i].enabled) {
                names[idx] = new StringBuffer(String.valueOf(i)).append("|").append(skills[i].name).toString();
                availableSkills[idx] = skills[i];
                availableSkillIndex[idx] = (byte) i;
                Inventory.debugLog(54, new StringBuffer("skillName[k]===").append(names[idx]).toString());
                idx++;
            }
        }
        return names;
    }

    /**
     * 获取当前所有可用的技能列表。
     * @return 可用技能数组
     */
    public final Skill[] getAvailableSkills() {
        // Called for its side effect of rebuilding availableSkills, so the returned array reflects
        // the current meridian state; the names it builds are discarded.
        listAvailableSkills();
        return availableSkills;
    }

    /**
     * 获取槽位状态数组。
     * @return 槽位数组（-1表示空槽）
     */
    public final byte[] getSkillHotkeys() {
        // Returns the live array, not a copy, so a caller writing into it changes the slots
        // directly, outside the one-slot-per-value rule kept by setSkillHotkey.
        return skillHotkeys;
    }

    /**
     * Clears every slot already holding this value before writing it, so each value sits in at
     * most one slot. Example: slots {0,-1,3,-1,-1,-1} and setSkillHotkey(4, 3) give
     * {0,-1,-1,-1,3,-1}. Passing -1 just empties the slot. A slot outside 0..5 throws only after
     * the clearing loop has already run.
     */
    public final void setSkillHotkey(int slot, byte skill) {
        for (int i = 0; i < skillHotkeys.length; i++) {
            if (skill == skillHotkeys[i]) {
                skillHotkeys[i] = -1;
            }
        }
        skillHotkeys[slot] = skill;
    }

    /**
     * 加载角色配置信息。
     * 包括角色名字、各种属性公式、初始等级、装备、技能、经脉等。
     * @param configPath 配置文件路径
     * @param callback 装备物品时传给物品的监听器
     */
    public final void loadConfig(String configPath, ValueListener callback) {
        // Records the last completed stage so the error report names where loading stopped. Fields
        // set before a failure keep their new values.
        int step = 0;
        try {
            // Any exception below, such as Integer.parseInt on a non-numeric value, ends loading
            // at the current step.
            Config cfg = new Config(configPath);

            // 1. 基础信息
            this.name = cfg.get("名字");
            this.moveSpeed = Integer.parseInt(cfg.get("移动速度"));
            this.attackOffset = Integer.parseInt(cfg.get("攻击偏移"));
            this.defenseOffset = Integer.parseInt(cfg.get("防御偏移"));
            this.battleOffsetX = Integer.parseInt(cfg.get("战斗数值起点水平偏移"));
            this.battleOffsetY = Integer.parseInt(cfg.get("战斗数值起点垂直偏移"));
            step = 1;

            // 2. 属性公式保存
            this.expRequiredExpr = cfg.get("升级所需经验");
            this.maxHpExpr = cfg.get("最大生命值");
            this.maxJiliExpr = cfg.get("最大技力值");
            this.jiliRecoverExpr = cfg.get("体力恢复");
            // Set here and later raised by levelUp; no formula derives it.
            this.cultivation = Integer.parseInt(cfg.get("初始修为值"));
            Inventory.debugLog(45, new StringBuffer("王五playerdata：jili_max_expression=").append(this.maxJiliExpr).append(" jiliSpeed_expression=").append(this.jiliRecoverExpr).toString());

            this.attackExpr = cfg.get("攻击");
            this.defenseExpr = cfg.get("防御");
            this.critExpr = cfg.get("会心一击");
            this.counterExpr = cfg.get("反击");
            this.hitExpr = cfg.get("命中");
            this.battleWillExpr = cfg.get("战意");
            step = 2;

            // 3. 初始等级
            setLevel(Integer.parseInt(cfg.get("初始等级")));
            Inventory.debugLog(45, new StringBuffer("王五lv=").append(cfg.get("初始等级")).toString());
            // Assigned directly rather than through addExp, so a starting value at or above
            // expRequired causes no level-up here.
            this.exp = Integer.parseInt(cfg.get("初始经验"));
            // Goes through setGold, so the 99999 cap applies.
            setGold(Integer.parseInt(cfg.get("初始金钱")));
            step = 3;

            // 4. 装备
            equipWeapon(new Item(cfg.get("初始武器")), callback);
            equipArmor(new Item(cfg.get("初始护甲")), callback);
            equipShoes(new Item(cfg.get("初始鞋子")), callback);
            equipHelmet(new Item(cfg.get("初始头盔")), callback);
            step = 4;

            // 5. 技能
            for (int k = 0; k < this.skills.length; k++) {
                Inventory.debugLog(60, new StringBuffer("k=").append(k).toString());
                String[] parts = StringUtil.split(cfg.get(new StringBuffer("技能").append(k + 1).toString()), "|");
                skills[k] = new Skill(parts[0], parts[1], (int) this.statCalc.evaluate(parts[2]), (int) this.statCalc.evaluate(parts[3]), parts[4], parts[5], parts[6], parts[7], parts[8].equals("true"), (int) this.statCalc.evaluate(parts[9]), (int) this.statCalc.evaluate(parts[10]), parts[11]);
            }
            step = 5;

            // 6. 经脉
            for (int i = 0; i < 6; i++) {
                meridianConfig[0][i] = cfg.get(new StringBuffer("任脉").append(i + 1).toString());
                String[] parts = StringUtil.split(meridianConfig[0][i], ",");
                Inventory.debugLog(49, new StringBuffer(String.valueOf(parts[0])).append("+++++++++++++++++++++++").toString());
                if (parts[0].equals("是")) {
                    setMeridianOpen(0, i, true);
                } else {
                    setMeridianOpen(0, i, false);
                }
            }
            // Same rule for the remaining groups, with 4, 6 and 4 points under the keys 带脉, 督脉 and
            // 冲脉.
            for (int i = 0; i < 4; i++) {
                meridianConfig[1][i] = cfg.get(new StringBuffer("带脉").append(i + 1).toString());
                String[] parts = StringUtil.split(meridianConfig[1][i], ",");
                if (parts[0].equals("是")) {
                    setMeridianOpen(1, i, true);
                } else {
                    setMeridianOpen(1, i, false);
                }
            }
            for (int i = 0; i < 6; i++) {
                meridianConfig[2][i] = cfg.get(new StringBuffer("督脉").append(i + 1).toString());
                String[] parts = StringUtil.split(meridianConfig[2][i], ",");
                if (parts[0].equals("是")) {
                    setMeridianOpen(2, i, true);
                } else {
                    setMeridianOpen(2, i, false);
                }
            }
            for (int i = 0; i < 4; i++) {
                meridianConfig[3][i] = cfg.get(new StringBuffer("冲脉").append(i + 1).toString());
                String[] parts = StringUtil.split(meridianConfig[3][i], ",");
                if (parts[0].equals("是")) {
                    setMeridianOpen(3, i, true);
                } else {
                    setMeridianOpen(3, i, false);
                }
            }
            // Both run only once all skills and points are loaded: applyMeridianSkills enables the
            // skills tied to open points, and recalcStats applies the open points' bonus
            // expressions to the stats.
            applyMeridianSkills();
            recalcStats();
            step = 6;

            // 7. 初始物品
            this.inventory.clear();
            this.bag.clear();
            String[] itemNames = StringUtil.split(cfg.get("初始物品"), ",");
            for (int j = 0; j < itemNames.length; j++) {
                // An empty name produced by the split is skipped instead of creating an Item.
                if (itemNames[j].length() > 0) {
                    Inventory.debugLog(23, new StringBuffer("<<<===").append(itemNames[j]).toString());
                    this.inventory.addItem(new Item(itemNames[j]));
                }
            }
            step = 7;

            // 8. 满血
            Inventory.debugLog(57, new StringBuffer("maxHp=").append(getMaxHp()).toString());
            // Done last, after equipment and meridian bonuses are in place, so the full HP
            // includes them.
            setCurrentHp(getMaxHp());

        } catch (Exception e) {
            // Errors are reported, not rethrown. The message carries the path and the last
            // completed step; for example, step 4 means equipment loaded but a skill entry failed.
            Display.getInstance().reportError(e, new StringBuffer("loadConfig(").append(configPath).append(") ").append(step).toString());
        }
    }

    // ========== 装备管理 ==========

    public final Item getWeapon() {
        return weapon;
    }
    /**
     * The item's equip(callback) runs before it is stored, and the previous weapon reference is
     * simply replaced. currentHp is not re-clamped here; that happens on the next setCurrentHp or
     * recalcStats.
     */
    public final void equipWeapon(Item item, ValueListener callback) {
        if (item.getEquipSlot() == 1) {
            item.equip(callback);
            weapon = item;
        }
    }

    public final Item getArmor() {
        return armor;
    }
    /**
     * Same pattern as equipWeapon, accepting only slot code 2.
     */
    public final void equipArmor(Item item, ValueListener callback) {
        if (item.getEquipSlot() == 2) {
            item.equip(callback);
            armor = item;
        }
    }

    public final Item getShoes() {
        return shoes;
    }
    /**
     * Same pattern as equipWeapon, accepting only slot code 3.
     */
    public final void equipShoes(Item item, ValueListener callback) {
        if (item.getEquipSlot() == 3) {
            item.equip(callback);
            shoes = item;
        }
    }

    public final Item getHelmet() {
        return helmet;
    }
    /**
     * Same pattern as equipWeapon, accepting only slot code 4.
     */
    public final void equipHelmet(Item item, ValueListener callback) {
        if (item.getEquipSlot() == 4) {
            item.equip(callback);
            helmet = item;
        }
    }

    public final Inventory2 getInventory() {
        return inventory;
    }
    public final ItemList getBag() {
        return bag;
    }

    // ========== 等级与经验 ==========

    public final int getLevel() {
        return level;
    }

    /**
     * Assigns lv in the evaluator before recalcStats so every formula sees the new level; in the
     * reverse order the stats would be computed for the old level.
     */
    public final void setLevel(int newLevel) {
        level = newLevel;
        statCalc.evaluate(new StringBuffer("lv=").append(newLevel).toString());
        recalcStats();
    }

    public final void levelUp() {
        // setLevel runs first so that getMaxHp reflects the new level's HP formula before healing.
        setLevel(this.level + 1);
        setCurrentHp(getMaxHp());
        cultivation += 25;  // 升级增加25点修为
    }

    public final int getExp() {
        return exp;
    }
    public final void setExp(int exp) {
        this.exp = exp;
    }

    /**
     * Compares against expRequired as it stood before any level-up, then recurses with the
     * overflow, so one call can gain several levels. Example: exp 80, required 100, add 50 gives
     * newExp 130; exp resets to 0, levelUp recomputes required (say to 150), and addExp(30) stores
     * 30. Returns true if at least one level was gained.
     */
    public final boolean addExp(int amount) {
        int required = this.expRequired;
        int currentLevel = this.level;
        int newExp = amount + this.exp;
        Inventory.debugLog(14, new StringBuffer("exp=").append(newExp).append("  lv=").append(currentLevel).append("  require=").append(required).toString());
        if (newExp >= required) {
            // exp is zeroed before the recursive call, so the recursion adds the overflow onto 0.
            this.exp = 0;
            levelUp();
            addExp(newExp - required);
            return true;
        }
        this.exp = newExp;
        return false;
    }

    // ========== 金钱 ==========

    public final int getGold() {
        return gold;
    }
    public final void setGold(int amount) {
        // Caps only the upper end: 99990 plus 20 gives 99999, while negative amounts pass through
        // unchanged.
        gold = Math.min(amount, 99999);
    }
    public final void addGold(int amount) {
        setGold(gold + amount);
    }

    // ========== 属性计算 ==========

    public final int getExpRequired() {
        return expRequired;
    }

    public final int getMaxJili() {
        return maxJili;
    }

    public final int getMaxHp() {
        // Adds getAtk() of each equipped item to baseHp, with an empty slot counting 0. It is
        // computed on every call, so equipment changes take effect without recalcStats.
        return baseHp + ((this.weapon != null ? this.weapon.getAtk() : 0) + (this.armor == null ? 0 : this.armor.getAtk()) + (this.shoes == null ? 0 : this.shoes.getAtk()) + (this.helmet == null ? 0 : this.helmet.getAtk()));
    }

    public final int getJiliSpeed() {
        return jiliSpeed;
    }
    public final int getAtk() {
        return atk;
    }
    public final int getDef() {
        return defense;
    }

    public final int getCritRate() {
        return critRate;
    }
    public final int getCurrentHp() {
        return currentHp;
    }
    public final void setCurrentHp(int hp) {
        // Clamps into 0..getMaxHp(): with a maximum of 120, 150 becomes 120 and -5 becomes 0.
        currentHp = Math.min(Math.max(hp, 0), getMaxHp());
    }

    /**
     * 获取全部装备的技力值总加值。
     */
    public final int getEquipMaxJiliSum() {
        // Sums getDef() over the four slots.
        return (weapon == null ? 0 : weapon.getDef()) + (armor == null ? 0 : armor.getDef()) + (shoes == null ? 0 : shoes.getDef()) + (helmet == null ? 0 : helmet.getDef());
    }

    /**
     * 获取全部装备的体力恢复速度总加值。
     */
    public final int getEquipJiliSpeedSum() {
        // Sums getHuixin() over the four slots.
        return (weapon == null ? 0 : weapon.getHuixin()) + (armor == null ? 0 : armor.getHuixin()) + (shoes == null ? 0 : shoes.getHuixin()) + (helmet == null ? 0 : helmet.getHuixin());
    }

    /**
     * 获取全部装备的攻击调整总加值。
     */
    public final int getEquipAtkAdj() {
        Inventory.debugLog(60, new StringBuffer("getEquipAtkAdj==").append(armor).toString());
        // Sums getAtkAdj() over the four slots.
        return (weapon == null ? 0 : weapon.getAtkAdj()) + (armor == null ? 0 : armor.getAtkAdj()) + (shoes == null ? 0 : shoes.getAtkAdj()) + (helmet == null ? 0 : helmet.getAtkAdj());
    }

    // ---------- 装备加成（按装备替换） ----------

    public final int getAtkWith(Item replacement) {
        // Returns the getAtkAdj total that would result if replacement took its own slot, keeping
        // the other three current items. Example: weapon 5, armor 3, other slots empty, and a
        // replacement weapon of 8 give 8 + 3 = 11. An unknown slot code yields 0, not the current
        // total.
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getAtkAdj() + (armor == null ? 0 : armor.getAtkAdj()) + (shoes == null ? 0 : shoes.getAtkAdj()) + (helmet == null ? 0 : helmet.getAtkAdj());
            case 2:
                return (weapon == null ? 0 : weapon.getAtkAdj()) + replacement.getAtkAdj() + (shoes == null ? 0 : shoes.getAtkAdj()) + (helmet == null ? 0 : helmet.getAtkAdj());
            case 3:
                return (weapon == null ? 0 : weapon.getAtkAdj()) + (armor == null ? 0 : armor.getAtkAdj()) + replacement.getAtkAdj() + (helmet == null ? 0 : helmet.getAtkAdj());
            case 4:
                return (weapon == null ? 0 : weapon.getAtkAdj()) + (armor == null ? 0 : armor.getAtkAdj()) + (shoes == null ? 0 : shoes.getAtkAdj()) + replacement.getAtkAdj();
            default:
                return 0;
        }
    }

    public final int getEquipDefSum() {
        // Sums getFanji() over the four slots.
        return (weapon == null ? 0 : weapon.getFanji()) + (armor == null ? 0 : armor.getFanji()) + (shoes == null ? 0 : shoes.getFanji()) + (helmet == null ? 0 : helmet.getFanji());
    }

    public final int getDefWith(Item replacement) {
        // Same swap calculation as getAtkWith, summing getFanji().
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getFanji() + (armor == null ? 0 : armor.getFanji()) + (shoes == null ? 0 : shoes.getFanji()) + (helmet == null ? 0 : helmet.getFanji());
            case 2:
                return (weapon == null ? 0 : weapon.getFanji()) + replacement.getFanji() + (shoes == null ? 0 : shoes.getFanji()) + (helmet == null ? 0 : helmet.getFanji());
            case 3:
                return (weapon == null ? 0 : weapon.getFanji()) + (armor == null ? 0 : armor.getFanji()) + replacement.getFanji() + (helmet == null ? 0 : helmet.getFanji());
            case 4:
                return (weapon == null ? 0 : weapon.getFanji()) + (armor == null ? 0 : armor.getFanji()) + (shoes == null ? 0 : shoes.getFanji()) + replacement.getFanji();
            default:
                return 0;
        }
    }

    public final int getEquipCounterSum() {
        // Sums getMingzhong() over the four slots.
        return (weapon == null ? 0 : weapon.getMingzhong()) + (armor == null ? 0 : armor.getMingzhong()) + (shoes == null ? 0 : shoes.getMingzhong()) + (helmet == null ? 0 : helmet.getMingzhong());
    }

    public final int getCounterWith(Item replacement) {
        // Same swap calculation as getAtkWith, summing getMingzhong().
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getMingzhong() + (armor == null ? 0 : armor.getMingzhong()) + (shoes == null ? 0 : shoes.getMingzhong()) + (helmet == null ? 0 : helmet.getMingzhong());
            case 2:
                return (weapon == null ? 0 : weapon.getMingzhong()) + replacement.getMingzhong() + (shoes == null ? 0 : shoes.getMingzhong()) + (helmet == null ? 0 : helmet.getMingzhong());
            case 3:
                return (weapon == null ? 0 : weapon.getMingzhong()) + (armor == null ? 0 : armor.getMingzhong()) + replacement.getMingzhong() + (helmet == null ? 0 : helmet.getMingzhong());
            case 4:
                return (weapon == null ? 0 : weapon.getMingzhong()) + (armor == null ? 0 : armor.getMingzhong()) + (shoes == null ? 0 : shoes.getMingzhong()) + replacement.getMingzhong();
            default:
                return 0;
        }
    }

    public final int getEquipBattleWillSum() {
        // Sums getHpMax() over the four slots.
        return (weapon == null ? 0 : weapon.getHpMax()) + (armor == null ? 0 : armor.getHpMax()) + (shoes == null ? 0 : shoes.getHpMax()) + (helmet == null ? 0 : helmet.getHpMax());
    }

    public final int getBattleWillWith(Item replacement) {
        // Same swap calculation as getAtkWith, summing getHpMax().
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getHpMax() + (armor == null ? 0 : armor.getHpMax()) + (shoes == null ? 0 : shoes.getHpMax()) + (helmet == null ? 0 : helmet.getHpMax());
            case 2:
                return (weapon == null ? 0 : weapon.getHpMax()) + replacement.getHpMax() + (shoes == null ? 0 : shoes.getHpMax()) + (helmet == null ? 0 : helmet.getHpMax());
            case 3:
                return (weapon == null ? 0 : weapon.getHpMax()) + (armor == null ? 0 : armor.getHpMax()) + replacement.getHpMax() + (helmet == null ? 0 : helmet.getHpMax());
            case 4:
                return (weapon == null ? 0 : weapon.getHpMax()) + (armor == null ? 0 : armor.getHpMax()) + (shoes == null ? 0 : shoes.getHpMax()) + replacement.getHpMax();
            default:
                return 0;
        }
    }

    public final int getEquipCritRateSum() {
        // Sums getJiliMax() over the four slots.
        return (weapon == null ? 0 : weapon.getJiliMax()) + (armor == null ? 0 : armor.getJiliMax()) + (shoes == null ? 0 : shoes.getJiliMax()) + (helmet == null ? 0 : helmet.getJiliMax());
    }

    public final int getCritRateWith(Item replacement) {
        // Same swap calculation as getAtkWith, summing getJiliMax().
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getJiliMax() + (armor == null ? 0 : armor.getJiliMax()) + (shoes == null ? 0 : shoes.getJiliMax()) + (helmet == null ? 0 : helmet.getJiliMax());
            case 2:
                return (weapon == null ? 0 : weapon.getJiliMax()) + replacement.getJiliMax() + (shoes == null ? 0 : shoes.getJiliMax()) + (helmet == null ? 0 : helmet.getJiliMax());
            case 3:
                return (weapon == null ? 0 : weapon.getJiliMax()) + (armor == null ? 0 : armor.getJiliMax()) + replacement.getJiliMax() + (helmet == null ? 0 : helmet.getJiliMax());
            case 4:
                return (weapon == null ? 0 : weapon.getJiliMax()) + (armor == null ? 0 : armor.getJiliMax()) + (shoes == null ? 0 : shoes.getJiliMax()) + replacement.getJiliMax();
            default:
                return 0;
        }
    }

    public final int getEquipHitRateSum() {
        // Sums getJiliSpeed() over the four slots.
        return (weapon == null ? 0 : weapon.getJiliSpeed()) + (armor == null ? 0 : armor.getJiliSpeed()) + (shoes == null ? 0 : shoes.getJiliSpeed()) + (helmet == null ? 0 : helmet.getJiliSpeed());
    }

    public final int getHitRateWith(Item replacement) {
        // Same swap calculation as getAtkWith, summing getJiliSpeed().
        switch (replacement.getEquipSlot()) {
            case 1:
                return replacement.getJiliSpeed() + (armor == null ? 0 : armor.getJiliSpeed()) + (shoes == null ? 0 : shoes.getJiliSpeed()) + (helmet == null ? 0 : helmet.getJiliSpeed());
            case 2:
                return (weapon == null ? 0 : weapon.getJiliSpeed()) + replacement.getJiliSpeed() + (shoes == null ? 0 : shoes.getJiliSpeed()) + (helmet == null ? 0 : helmet.getJiliSpeed());
            case 3:
                return (weapon == null ? 0 : weapon.getJiliSpeed()) + (armor == null ? 0 : armor.getJiliSpeed()) + replacement.getJiliSpeed() + (helmet == null ? 0 : helmet.getJiliSpeed());
            case 4:
                return (weapon == null ? 0 : weapon.getJiliSpeed()) + (armor == null ? 0 : armor.getJiliSpeed()) + (shoes == null ? 0 : shoes.getJiliSpeed()) + replacement.getJiliSpeed();
            default:
                return 0;
        }
    }

    /**
     * 重新计算所有数值属性（公式计算+经脉加成）。
     */
    public final void recalcStats() {
        // Called first so that skills tied to open points are enabled even when only the level
        // changed.
        applyMeridianSkills();

        // Phase one evaluates each formula with the evaluator's current variables; a null formula,
        // as before loadConfig, gives 0. expRequired receives no meridian bonus.
        this.expRequired = this.expRequiredExpr != null ? (int) this.statCalc.evaluate(this.expRequiredExpr) : 0;
        this.baseHp = this.maxHpExpr != null ? (int) this.statCalc.evaluate(this.maxHpExpr) : 0;
        this.maxJili = this.maxJiliExpr != null ? (int) this.statCalc.evaluate(this.maxJiliExpr) : 0;
        this.jiliSpeed = this.jiliRecoverExpr != null ? (int) this.statCalc.evaluate(this.jiliRecoverExpr) : 0;
        this.atk = this.attackExpr != null ? (int) this.statCalc.evaluate(this.attackExpr) : 0;
        this.defense = this.defenseExpr != null ? (int) this.statCalc.evaluate(this.defenseExpr) : 0;
        this.critRate = this.critExpr != null ? (int) this.statCalc.evaluate(this.critExpr) : 0;
        this.counterRate = this.counterExpr != null ? (int) this.statCalc.evaluate(this.counterExpr) : 0;
        this.hitRate = this.hitExpr != null ? (int) this.statCalc.evaluate(this.hitExpr) : 0;
        this.battleWill = this.battleWillExpr != null ? (int) this.statCalc.evaluate(this.battleWillExpr) : 0;
        Inventory.debugLog(75, new StringBuffer("-------》》》生命值：").append(this.baseHp).toString());

        // Phase two writes the formula results into evaluator variables. This resets any bonus
        // added by a previous call, so repeated recalcStats calls do not stack meridian bonuses.
        this.statCalc.evaluate(new StringBuffer("hp=").append(this.baseHp).toString());
        this.statCalc.evaluate(new StringBuffer("jili=").append(this.maxJili).toString());
        this.statCalc.evaluate(new StringBuffer("atk=").append(this.atk).toString());
        this.statCalc.evaluate(new StringBuffer("def=").append(this.defense).toString());
        this.statCalc.evaluate(new StringBuffer("jilispeed=").append(this.jiliSpeed).toString());
        this.statCalc.evaluate(new StringBuffer("zhanyi=").append(this.battleWill).toString());
        this.statCalc.evaluate(new StringBuffer("mingzhong=").append(this.hitRate).toString());
        this.statCalc.evaluate(new StringBuffer("fanji=").append(this.counterRate).toString());
        this.statCalc.evaluate(new StringBuffer("huixin=").append(this.critRate).toString());

        // Phase three evaluates every comma-separated part after the first for each open point,
        // letting those parts reassign the stat variables; closed points and single-part entries
        // add nothing.
        for (int i = 0; i < meridianConfig.length; i++) {
            for (int j = 0; j < meridianConfig[i].length; j++) {
                Inventory.debugLog(75, new StringBuffer("==jingmaiXD==").append(meridianConfig[i][j]).toString());
                if (isMeridianOpen(i, j)) {
                    String[] attrs = StringUtil.split(meridianConfig[i][j], ",");
                    if (attrs.length > 1) {
                        for (int k = 1; k < attrs.length; k++) {
                            Inventory.debugLog(75, new StringBuffer("==jingmaiXD==").append(j).append("=").append(k).append("=|").append(attrs[k]).toString());
                            this.statCalc.evaluate(attrs[k]);
                        }
                    }
                }
            }
        }

        // Phase four reads the possibly adjusted variables back into the fields.
        this.baseHp = (int) this.statCalc.evaluate("hp");
        this.maxJili = (int) this.statCalc.evaluate("jili");
        this.atk = (int) this.statCalc.evaluate("atk");
        this.defense = (int) this.statCalc.evaluate("def");
        this.jiliSpeed = (int) this.statCalc.evaluate("jilispeed");
        this.battleWill = (int) this.statCalc.evaluate("zhanyi");
        this.hitRate = (int) this.statCalc.evaluate("mingzhong");
        this.counterRate = (int) this.statCalc.evaluate("fanji");
        this.critRate = (int) this.statCalc.evaluate("huixin");
        Inventory.debugLog(75, new StringBuffer("---END----》》》生命值：").append(this.baseHp).toString());
        // Re-clamps current HP, because the new maximum may now be below it.
        setCurrentHp(this.currentHp);
    }

    /**
     * 根据已开通的经脉激活对应技能。
     * 任脉第0~5穴对应skills[1~6]
     * 督脉第0~5穴对应skills[7~12]
     */
    private void applyMeridianSkills() {
        // Only sets flags to true, so closing a point leaves an already enabled skill enabled.
        // Groups 1 and 3 enable no skills, and skills[0] is never touched here.
        for (int i = 0; i < 6; i++) {
            if (isMeridianOpen(0, i)) {
                skills[i + 1].enabled = true;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (isMeridianOpen(2, i)) {
                skills[i + 7].enabled = true;
            }
        }
    }

    // ========== 其他属性 ==========

    public final int getCounterRate() {
        return counterRate;
    }

    public final int getHitRate() {
        return hitRate;
    }

    public final int getCultivationValue() {
        return cultivation;
    }

    public final int getBattleWill() {
        return battleWill;
    }

    public final int getMainTask() {
        return mainTask;
    }
    public final void setMainTask(int mainTask) {
        this.mainTask = mainTask;
    }

    public final void setCultivation(int cultivation) {
        // No bounds are applied; levelUp adds 25 on top of whatever is stored.
        this.cultivation = cultivation;
    }

    // ========== 经脉状态查询 ==========

    public final boolean isMeridianOpen(int group, int index) {
        // A group outside 0..3, or an index past that group's point count, returns false.
        switch (group) {
            case 0: // 任脉
                switch (index) {
                    case 0: return renMai1;
                    case 1: return renMai2;
                    case 2: return renMai3;
                    case 3: return renMai4;
                    case 4: return renMai5;
                    case 5: return renMai6;
                    default: return false;
                }
            case 1: // 带脉
                switch (index) {
                    case 0: return daiMai1;
                    case 1: return daiMai2;
                    case 2: return daiMai3;
                    case 3: return daiMai4;
                    default: return false;
                }
            case 2: // 督脉
                switch (index) {
                    case 0: return duMai1;
                    case 1: return duMai2;
                    case 2: return duMai3;
                    case 3: return duMai4;
                    case 4: return duMai5;
                    case 5: return duMai6;
                    default: return false;
                }
            case 3: // 冲脉
                switch (index) {
                    case 0: return chongMai1;
                    case 1: return chongMai2;
                    case 2: return chongMai3;
                    case 3: return chongMai4;
                    default: return false;
                }
            default:
                return false;
        }
    }

    /**
     * Writes the same named fields that isMeridianOpen reads; an out-of-range group or index is
     * ignored. Stats and skills change only when recalcStats or applyMeridianSkills runs next.
     */
    public final void setMeridianOpen(int group, int index, boolean open) {
        switch (group) {
            case 0: // 任脉
                switch (index) {
                    case 0: renMai1 = open; break;
                    case 1: renMai2 = open; break;
                    case 2: renMai3 = open; break;
                    case 3: renMai4 = open; break;
                    case 4: renMai5 = open; break;
                    case 5: renMai6 = open; break;
                }
                break;
            case 1: // 带脉
                switch (index) {
                    case 0: daiMai1 = open; break;
                    case 1: daiMai2 = open; break;
                    case 2: daiMai3 = open; break;
                    case 3: daiMai4 = open; break;
                }
                break;
            case 2: // 督脉
                switch (index) {
                    case 0: duMai1 = open; break;
                    case 1: duMai2 = open; break;
                    case 2: duMai3 = open; break;
                    case 3: duMai4 = open; break;
                    case 4: duMai5 = open; break;
                    case 5: duMai6 = open; break;
                }
                break;
            case 3: // 冲脉
                switch (index) {
                    case 0: chongMai1 = open; break;
                    case 1: chongMai2 = open; break;
                    case 2: chongMai3 = open; break;
                    case 3: chongMai4 = open; break;
                }
                break;
        }
    }
}
