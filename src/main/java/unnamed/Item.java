/*
 * Item finds its properties by name in the Share.itemConfig rows, turns the text columns into
 * small integer codes, and also holds combat stats that callers set. Each item has a
 * PausableTimer; use, update and setTimer pause it, and stop resumes it. use and equip hand the
 * matching script string and the item to a ValueListener. A static block builds two weighted drop
 * tables, one from Share.prizeLabel and one from Share.stoneDropOre; randomItem and randomAltItem
 * draw from them.
 */
package unnamed;

import cyrotor.game.system.Share;

public final class Item {
    /**
     * cumulativeRates[i] is the running total of weights up to entry i, and names[i] is null for
     * an empty entry; the two alt arrays follow the same layout.
     */
    private static final int[] cumulativeRates;
    private static final String[] names;

    private static final int[] altCumulativeRates;
    private static final String[] altNames;

    public final String name;
    private int category;
    private int useType;
    private int equipSlot;
    private int value;
    private String useScript;
    private String equipScript;
    private String description;
    private int level;
    private int atk;
    private int def;
    private int huixin;
    private int atkAdj;
    private int fanji;
    private int mingzhong;
    private int hpMax;
    private int jiliMax;
    private int jiliSpeed;

    private PausableTimer timer;

    static {
        // Each comma-separated entry gives a name and a weight, the weight being its first parsed
        // argument. An empty entry keeps a null name and carries the previous total forward, so
        // the totals never drop. For example, weights 5, empty, 3 give totals 5, 5, 8.
        String[] s = StringUtil.split(Share.prizeLabel, ",");
        names = new String[s.length];
        cumulativeRates = new int[s.length];

        for (int i = 0; i < s.length; i++) {
            s[i] = s[i].trim();
            if (s[i].length() > 0) {
                names[i] = Share.parseItemName(s[i]);
                int rate = Integer.parseInt(Share.parseArguments(s[i])[0]);
                cumulativeRates[i] = rate;
                if (i > 0)
                    cumulativeRates[i] += cumulativeRates[i - 1];
            } else if (i > 0) {
                cumulativeRates[i] = cumulativeRates[i - 1];
            }
        }

        // Builds the second table in the same way from the stone-drop list.
        s = StringUtil.split(Share.stoneDropOre, ",");
        altNames = new String[s.length];
        altCumulativeRates = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = s[i].trim();
            if (s[i].length() > 0) {
                altNames[i] = Share.parseItemName(s[i]);
                int rate = Integer.parseInt(Share.parseArguments(s[i])[0]);
                altCumulativeRates[i] = rate;
                if (i > 0)
                    altCumulativeRates[i] += altCumulativeRates[i - 1];
            } else if (i > 0) {
                altCumulativeRates[i] = altCumulativeRates[i - 1];
            }
        }
    }

    public Item(String name) {
        this(name, 1);
    }

    /**
     * Uses the first itemConfig row whose column 0 equals name. When no row matches, the codes
     * stay 0, the scripts and description stay null and timer stays null; getTimer, setTimer, use,
     * update and stop then throw NullPointerException.
     */
    public Item(String name, int level) {
        this.name = name;
        for (int i = 0; i < Share.itemConfig.length; ++i) {
            if (Share.itemConfig[i][0].equals(name)) {
                // Category codes: "材料类" gives 2, "装备类" gives 1, "道具类" gives 3, and any other text
                // gives 0.
                this.category =
                        (Share.itemConfig[i][1].equals("材料类") ? 2 :
                        (Share.itemConfig[i][1].equals("装备类") ? 1 :
                        (Share.itemConfig[i][1].equals("道具类") ? 3 : 0
                        )));
                // Use-type codes: "恢复" gives 1, "强化" gives 2, and anything else gives 0.
                this.useType =
                        (Share.itemConfig[i][2].equals("恢复") ? 1 :
                        (Share.itemConfig[i][2].equals("强化") ? 2 : 0
                        ));

                // Slot codes: "武器" gives 1, "胸部" gives 2, "鞋" gives 3, "头部" gives 4, and anything
                // else gives 0.
                this.equipSlot =
                        (Share.itemConfig[i][3].equals("武器") ? 1 :
                        (Share.itemConfig[i][3].equals("胸部") ? 2 :
                        (Share.itemConfig[i][3].equals("鞋") ? 3 :
                        (Share.itemConfig[i][3].equals("头部") ? 4 : 0))));

                // Columns 4 and 7 must hold plain numbers; otherwise parsing throws
                // NumberFormatException and the item is never built.
                this.value = Integer.parseInt(Share.itemConfig[i][4]);

                this.useScript = Share.itemConfig[i][5];

                this.equipScript = Share.itemConfig[i][6];

                this.timer = new PausableTimer(Long.parseLong(Share.itemConfig[i][7]));

                this.description = Share.itemConfig[i][8];
                Inventory.debugLog(73,name+"<<<---->>>"+Share.itemConfig[i][7]);
                break;
            }
        }

        // The level is set after the lookup, whether or not a row matched.
        this.level = level;
    }

    public final int getCategory() {
        return this.category;
    }

    public final int getUseType() {
        return this.useType;
    }

    public final int getEquipSlot() {
        return equipSlot;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * The shift halves and rounds down: 7 gives 3, and -7 gives -4.
     */
    public final int getHalfValue() {
        return this.value >> 1;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setAtk(int value) {
        this.atk = value;
    }

    public final int getAtk() {
        return atk;
    }

    public final void setDef(int value) {
        this.def = value;
    }

    public final int getDef() {
        return def;
    }

    public final void setHuixin(int value) {
        this.huixin = value;
    }

    public final int getHuixin() {
        return huixin;
    }

    public final void setAtkAdj(int value) {
        this.atkAdj = value;
    }

    @SuppressWarnings("deprecation")
	public final int getAtkAdj() {
        Inventory.debugLog(45,"atk_adj=="+atkAdj);
    	return atkAdj;
    }

    public final void setFanji(int value) {
        this.fanji = value;
    }

    public final int getFanji() {
        return fanji;
    }

    public final void setMingzhong(int value) {
        this.mingzhong = value;
    }

    public final int getMingzhong() {
        return mingzhong;
    }

    public final void setHpMax(int value) {
        this.hpMax = value;
    }

    public final int getHpMax() {
        return hpMax;
    }

    public final void setJiliMax(int value) {
        this.jiliMax = value;
    }

    public final int getJiliMax() {
        return jiliMax;
    }

    public final void setJiliSpeed(int value) {
        this.jiliSpeed = value;
    }

    public final int getJiliSpeed() {
        return jiliSpeed;
    }

    /**
     * Sets the remaining time and leaves the timer paused.
     */
    public final void setTimer(long time) {
        this.timer.setRemaining(time);
        this.timer.pause();
    }

    public final long getTimer() {
        return this.timer.getRemaining();
    }

    /**
     * The listener runs the use script with this item first, and the timer is paused afterwards.
     */
    public final void use(ValueListener listener) {
    	Inventory.debugLog(100,"物品脚本："+useScript);
        listener.onValueChanged(useScript, this);
        this.timer.pause();
    }

    public final void equip(ValueListener listener) {
        listener.onValueChanged(equipScript, this);
    }

    public final void update() {
        this.timer.pause();
    }

    public final void stop() {
        this.timer.resume();
    }

    /**
     * Draws a value with StringUtil.randomInt(1, total), where total is the last running sum. It
     * returns the first named entry whose running total reaches the draw, so each entry's chance
     * follows its weight. With totals 5 and 8, a draw of 6 picks the second entry. When no entry
     * qualifies, the result is null.
     */
    public static Item randomItem() {
        int index = StringUtil.randomInt(1, cumulativeRates[cumulativeRates.length - 1]);

        for (int i = 0; i < names.length; ++i) {
            if (names[i] != null && index <= cumulativeRates[i]) {
                return new Item(names[i]);
            }
        }

        return null;
    }

    /**
     * Makes the same weighted pick from the stone-drop table.
     */
    public static Item randomAltItem() {
        int index = StringUtil.randomInt(1, altCumulativeRates[altCumulativeRates.length - 1]);

        for (int i = 0; i < altNames.length; ++i) {
            if (altNames[i] != null && index <= altCumulativeRates[i]) {
                return new Item(altNames[i]);
            }
        }

        return null;
    }

    public final String getEquipScript() {
        return equipScript;
    }
}
