/*
 * Builds an enemy fighter from one enemy config plus a class-wide config, then picks its moves
 * during a fight and pays out rewards when it dies. The constructor parses the skill, drop and
 * carried-item lists, rolls a level, and evaluates stat formulas with random offsets. The level is
 * assigned in the script evaluator before the shared formulas are evaluated, so those formulas can
 * depend on it. During the fight, update acts when the fighter's JiLi is full between turns, and
 * updateState may add a follow-up skill while it is hitting. die passes experience, gold and
 * rolled drops to the battle.
 */
package unnamed;

import java.io.IOException;

public final class Enemy2 extends FighterModel {
    private String dropItems[];
    private int dropRates[];
    int index;
    private PlayerData playerData;
    private int aiType;
    private int gold;
    private int exp;
    /**
     * Loaded once for the class and shared by every instance; it supplies the base stat formulas,
     * and each enemy config adds its own offsets to them.
     */
    private static Config configLoader = null;

    static {
        try {
            configLoader = new Config("/str/config_enemy.str");

        } catch (IOException e) {
            e.printStackTrace(); // 捕获异常并打印堆栈信息
        }
    }

    // 构造函数
    public Enemy2(Stage[] stages, int index, Config enemyConfig, FightCanvas battle, PlayerData playerData) {
        super(stages[index], Integer.parseInt(enemyConfig.get("移动速度")),
                Integer.parseInt(enemyConfig.get("攻击偏移")),
                Integer.parseInt(enemyConfig.get("防御偏移")), battle);
        this.index = index;
        this.playerData = playerData;
        inventory = new Inventory2();
        attributes = new ItemList();
        // Each comma-separated entry is a '|'-separated record whose fields 0 to 11 are all read.
        // An empty entry leaves a null slot, which useSkill skips.
        String split[] = StringUtil.split(enemyConfig.get("普通技能"), ",");
        attackSkills = new Skill[split.length];
        this.baseHitRate = 80;
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
            String sp[] = StringUtil.split(split[i], "|");
            Inventory.debugLog(44, "++++++++++++++++++++++");
            if (split[i].length() > 0) {
                attackSkills[i] = new Skill(sp[0], sp[1], (int) scriptEvaluator.evaluate(sp[2]), (int) scriptEvaluator.evaluate(sp[3]), sp[4],
                        sp[5], sp[6], sp[7], sp[8].equals("true"), (int) scriptEvaluator.evaluate(sp[9]),
                        (int) scriptEvaluator.evaluate(sp[10]), sp[11]);
            }
            Inventory.debugLog(44, "----------------" + i);
        }
        // dropItems and dropRates are parallel arrays. An empty entry leaves a null name and a
        // rate of 0, and die skips it.
        split = StringUtil.split(enemyConfig.get("掉落物品"), ",");
        dropItems = new String[split.length];
        dropRates = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
            if (split[i].length() > 0) {
                dropItems[i] = cyrotor.game.system.Share.parseItemName(split[i]);
                dropRates[i] = (int) scriptEvaluator.evaluate(cyrotor.game.system.Share.parseArguments(split[i])[0]);
            }
        }
        // Unlike the skill and drop lists, these entries are not trimmed before the empty check.
        split = StringUtil.split(enemyConfig.get("携带物品"), ",");
        for (int i = 0; i < split.length; i++) {
            if (split[i].length() > 0) {
                inventory.addItem(new Item(cyrotor.game.system.Share.parseItemName(split[i]),
                        (int) scriptEvaluator.evaluate(cyrotor.game.system.Share.parseArguments(split[i])[0])));
            }
        }
        String finisherConfig = enemyConfig.get("终极技能").trim();
        if (finisherConfig.length() > 0) {
            // the split result is not used further
            StringUtil.split(finisherConfig, "|");
        }
        // Example: min 3, max 8, roll 7, player level 5 gives min(7,5)=5, then max(5,3)=5. With
        // player level 2 it gives max(2,3)=3, so the result never falls below min or rises above
        // the roll. Tutorial fights always use min.
        final int minLevel = (int) scriptEvaluator.evaluate(enemyConfig.get("最低等级")), maxLevel = (int) scriptEvaluator.evaluate(enemyConfig.get("最高等级"));
        modelName = enemyConfig.get("名字");
        if (battle.tutorial) {
            scriptEvaluator.evaluate("lv=" + minLevel);
        } else {
            scriptEvaluator.evaluate("lv=" + Math.max(Math.min(StringUtil.randomInt(minLevel, maxLevel), playerData.getLevel()), minLevel));
        }
        Inventory.debugLog(14, modelName + " minLv=" + minLevel + " maxLv=" + maxLevel);
        // HP is the shared formula plus a random offset between the configured minimum and maximum
        // correction. Defense, experience and gold below follow the same pattern.
        baseHp = (int) scriptEvaluator.evaluate(configLoader.get("生命值"))
                + StringUtil.randomInt((int) scriptEvaluator.evaluate(enemyConfig.get("最小生命修正值")),
                        (int) scriptEvaluator.evaluate(enemyConfig.get("最大生命修正值")));
        this.baseMaxJiLi = (int) scriptEvaluator.evaluate(enemyConfig.get("体力值"));
        Inventory.debugLog(45, "enemy===jili_max==" + baseMaxJiLi);
        // Clamped so a negative offset can never make the recovery rate drop below zero.
        this.jiLiSpeed = Math.max(
                (int) scriptEvaluator.evaluate(configLoader.get("体力恢复"))
                        + StringUtil.randomInt((int) scriptEvaluator.evaluate(enemyConfig.get("最小体力恢复修正值")),
                                (int) scriptEvaluator.evaluate(enemyConfig.get("最大体力恢复修正值"))),
                0);
        // Attack takes no random offset, unlike the neighbouring stats.
        this.baseAttack = (int) (scriptEvaluator.evaluate(configLoader.get("攻击")));
        this.baseDefense = (int) (scriptEvaluator.evaluate(configLoader.get("防御"))
                + StringUtil.randomInt((int) scriptEvaluator.evaluate(enemyConfig.get("最小防御修正值")),
                        (int) scriptEvaluator.evaluate(enemyConfig.get("最大防御修正值"))));
        this.counterRate = (int) scriptEvaluator.evaluate(enemyConfig.get("反击率"));
        this.baseHuiXin = (int) scriptEvaluator.evaluate(configLoader.get("会心一击"));
        exp = (int) scriptEvaluator.evaluate(configLoader.get("经验值"))
                + StringUtil.randomInt((int) scriptEvaluator.evaluate(enemyConfig.get("最小经验修正值")),
                        (int) scriptEvaluator.evaluate(enemyConfig.get("最大经验修正值")));
        gold = (int) scriptEvaluator.evaluate(configLoader.get("金钱"))
                + StringUtil.randomInt((int) scriptEvaluator.evaluate(enemyConfig.get("最小金钱修正值")),
                        (int) scriptEvaluator.evaluate(enemyConfig.get("最大金钱修正值")));

        // Any value other than the two recognised ones keeps the default type 0.
        this.aiType = 0;
        String aiConfig = enemyConfig.get("AI类型");
        if (aiConfig.equals("动物")) {
            this.aiType = 0;
        } else if (aiConfig.equals("人类")) {
            this.aiType = 1;
        }
        labelOffsetX = (int) scriptEvaluator.evaluate(enemyConfig.get("战斗数值起点水平偏移"));
        labelOffsetY = (int) scriptEvaluator.evaluate(enemyConfig.get("战斗数值起点垂直偏移"));
        // 更新血条
        setHp(baseHp);
    }

    /**
     * Acts only when alive, between turns, and with JiLi exactly at its maximum. The base update
     * then always runs.
     */
    public final boolean update() {
        if (isAlive() && battle.isBetweenTurns()) {
            if (getJiLi() == getMaxJiLi()) {
                switch (aiType) {
                    case 0:
                        useSkill();
                        break;

                    case 1:
                        // Integer percentage, e.g. hp 19 of 100 gives 19 and takes the <=20
                        // branch, where an item is used 30% of the time. At 35 the <=40 branch
                        // uses an item 50% of the time. Above 40, or with no item picked, it
                        // always uses a skill.
                        int hpPercent = getHp() * 100 / getMaxHp();
                        Item item;
                        if ((item = inventory.pickRandomItem(1)) != null) {
                            if (hpPercent <= 20) {
                                if (StringUtil.chance(30, 100)) {
                                    useItem(item);
                                } else {
                                    useSkill();
                                }
                            } else if (hpPercent <= 40) {
                                if (StringUtil.chance(50, 100)) {
                                    useItem(item);
                                } else {
                                    useSkill();
                                }
                            } else {
                                useSkill();
                            }
                        } else {
                            useSkill();
                        }
                        break;
                }
            }
        }
        return super.update();
    }

    /**
     * For index 9 the target's current HP is copied back to the player data and the fight is
     * exited before the base death handling.
     */
    public final void die() {
        if (index == 9) {
            playerData.setCurrentHp(getTarget().getHp());
            battle.exitFight();
        }
        super.die();

        Inventory.debugLog(37, moveTarget + "=====================die===");

        // Rewards are given only when the battle has an RPG. Gold goes only to non-type-0 AI, and
        // each drop is rolled independently against its percent.
        if (battle.getRpg() != null) {
            battle.addExp(exp);
            if (aiType != 0) {
                battle.addGold(gold);
            }
            for (int i = 0; i < dropItems.length; i++) {
                if (dropItems[i] != null && StringUtil.chance(dropRates[i], 100)) {
                    battle.addDrop(new Item(dropItems[i]));
                }
            }
        }
    }

    /**
     * Resets offsetStep before choosing. This local index shadows the field.
     */
    private boolean useSkill() {
        this.offsetStep = 0;
        int totalUsable = 0, Jili = getJiLi(), Zhanyi = getZhanYi(), index = 0;
        int maxZhanYi = getMaxZhanYi();
        // When the fighter has a positive ZhanYi maximum and ZhanYi is full, skills are filtered
        // by ZhanYi cost; otherwise they are filtered by JiLi cost. The selection loop below must
        // apply the same test so the counts match.
        if (maxZhanYi > 0 && Zhanyi >= maxZhanYi) {
            for (int i = 0; i < attackSkills.length; i++) {
                if (attackSkills[i] != null && Zhanyi >= attackSkills[i].zhanyiCost) {
                    totalUsable++;
                }
            }
        } else {
            for (int i = 0; i < attackSkills.length; i++) {
                if (attackSkills[i] != null && Jili >= attackSkills[i].cost) {
                    totalUsable++;
                }
            }
        }
        if (totalUsable > 0) {
            // Picks the n-th usable skill in array order. Example: costs 10, 30 and 50 with JiLi
            // 35 give two usable skills, and a roll of 2 selects the second.
            int chosenIndex = StringUtil.randomInt(1, totalUsable);
            for (int i = 0; i < attackSkills.length; i++) {
                if (attackSkills[i] != null && (maxZhanYi > 0 && Zhanyi >= maxZhanYi
                        ? Zhanyi >= attackSkills[i].zhanyiCost : Jili >= attackSkills[i].cost)) {
                    if (++index == chosenIndex) {
                        addAttack(attackSkills[i]);
                        return true;
                    }
                }
            }
        } else {
            // Returns false when no skill is affordable, so nothing is queued.
            return false;
        }
        return false;
    }

    /**
     * While hitting and not resumed, both AI types add a follow-up skill 65% of the time, or
     * always when the target has fight spirit.
     */
    protected final void updateState(boolean isfighterResumed) {
        if (isHitting()) {
            if (!isfighterResumed) {
                switch (aiType) {
                    case 0:
                    case 1:
                        if (StringUtil.chance(65, 100) || getTarget().isFightSpirit()) {
                            useSkill();
                        }
                        break;
                }
            }
        }
        super.updateState(isfighterResumed);
    }
}
