/*
 * Drives the in-game menu on the map. JUnit runs GameTest's @Before first, so the game is running
 * when showMap puts a new map up and takes its PlayerData. open opens the menu with SOFT1 when it
 * is closed, steps from menuIndex to the wanted root entry one arrow per entry, selects it and
 * checks screenState. Tests then press key sequences through Emu and assert on the hero's data,
 * bag counts or private menu fields. The save test compares a text snapshot before saving with one
 * taken after continuing from the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.AudioManager;
import cyrotor.game.system.GameScreen;
import cyrotor.game.system.Share;
import harness.Emu;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu as the map's left soft key opens it, on a new game (guijie1, config_tangfeng). */
public class MenuTest extends GameTest {
    private RolePlayingCanvas map;
    /**
     * Replaced in the save test once the loaded game has a new map and PlayerData.
     */
    private PlayerData pd;

    @Before
    public void showMap() throws Exception {
        map = Game.show(new RolePlayingCanvas(null, false));
        pd = (PlayerData) get(map, "playerData");
    }

    private MenuScreen menu() throws Exception {
        return (MenuScreen) get(map, "dialogMenu");
    }

    /** Presses and lets go of each key as a player does. */
    private void key(String... names) throws Exception {
        for (String name : names) {
            Emu.press(name);
        }
    }

    /** Opens the menu from the map (if not open yet) and the root item at the given index. */
    private void open(int item) throws Exception {
        if (!menu().menuMode) {
            key("SOFT1");
        }
        int from = (Integer) get(menu(), "menuIndex");
        // The direction is fixed by where it started. From 0 to 3 this gives three DOWNs, from 7
        // to 3 four UPs.
        for (int i = from; i != item; i += from < item ? 1 : -1) {
            key(from < item ? "DOWN" : "UP"); // one press moves one entry
        }
        key("SELECT");
        // screenState equals the root index while an entry is open. 9 is the root menu itself, as
        // the back steps below show.
        assertEquals(item, get(menu(), "screenState"));
    }

    private int count(String item) {
        return pd.getInventory().getCount(new Item(item));
    }

    private void back(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key("SOFT2");
        }
    }

    @Test
    public void statusShowsTheHeroFromItsConfiguration() throws Exception {
        open(0);
        assertEquals("唐风", pd.name);
        assertEquals(1, pd.getLevel());
        // At level 1: 1*20 + 80 = 100, plus 20 = 120.
        assertEquals("带脉1, open at the start, adds hp=hp+20 to lv*20+80", 120, pd.getMaxHp());
        assertEquals(120, pd.getCurrentHp());
        assertEquals(500, pd.getGold());
        // 1*5 + 25 = 30, plus 5 = 35.
        assertEquals("攻击 lv*5+25 with 木剑's +5", 35, pd.getAtk() + pd.getEquipAtkAdj());
        back(1);
        // The first back returns to the root (state 9), and the second closes the menu.
        assertEquals(9, get(menu(), "screenState"));
        back(1);
        assertFalse(menu().menuMode);
    }

    @Test
    public void aHeldArrowRepeatsOnceTheHoldTimeIsOver() throws Exception {
        key("SOFT1");
        // Holding DOWN for 800 ms moves more than one entry.
        Emu.hold("DOWN", 800);
        assertTrue((Integer) get(menu(), "menuIndex") > 1);
    }

    @Test
    public void meridianOpensAnAcupointWithCultivationAndRefusesWithoutEnough() throws Exception {
        open(1);
        // Three SELECTs pick the meridian, its first point and the confirm, opening 任脉1.
        key("SELECT", "SELECT", "SELECT");
        assertTrue(pd.renMai1);
        assertEquals(70, pd.getCultivationValue());
        // 30 from the level plus the point's +5.
        assertEquals("atk=atk+5 at once", 35, pd.getAtk());
        assertTrue("任脉1 unlocks 破风斩", pd.skills[1].enabled);
        assertEquals(1L, map.variables.evaluate("event11100"));
        pd.setCultivation(10);
        // With 10 cultivation, the next point to the right costs more, so it is refused and stays
        // closed.
        key("RIGHT", "SELECT", "SELECT");
        assertEquals("修为值不够", get(menu(), "toastText"));
        assertFalse(pd.isMeridianOpen(0, 1));
        assertEquals(10, pd.getCultivationValue());
    }

    @Test
    public void bagUsesItemsAndATimedOneRunsOut() throws Exception {
        // 20 hp plus the 50 that 回春丹 heals gives 70.
        pd.setCurrentHp(20);
        open(2);
        key("SELECT");
        assertTrue("an item of 暗器类 is selected and described", (Boolean) get(menu(), "itemSelected"));
        key("SELECT");
        assertEquals("无法使用", get(menu(), "toastText"));
        // Back out of the 暗器类 item, three DOWNs to the next category, then the SELECTs use 回春丹.
        key("SOFT2", "DOWN", "DOWN", "DOWN", "SELECT", "SELECT", "SELECT");
        assertEquals("回春丹 heals 50", 70, pd.getCurrentHp());
        assertEquals(0, count("回春丹"));
        // The next item is 大力丸, and its +10 attack goes into the buff bag.
        key("SELECT", "SELECT");
        assertEquals(0, count("大力丸"));
        assertEquals("大力丸's buff applies", 10, pd.getBag().getSumAtkAdj());
        ((Item) pd.getBag().items.elementAt(0)).setTimer(200);
        // The buff's timer was cut to 200 on the line above. After three backs the map runs it out
        // within 2 s.
        back(3);
        assertTrue("the buff runs out on the map", Emu.waitFor(() -> pd.getBag().getSumAtkAdj() == 0 && pd.getBag().items.isEmpty(), 2000));
    }

    @Test
    public void equipSwapsAndTheBagCountStaysRight() throws Exception {
        open(3);
        // UP then SELECT opens the weapon slot, which lists one weapon from the bag.
        key("UP", "SELECT");
        assertEquals("武器 slot lists the bag's 铁剑", 1, pd.getInventory().getTypeOneItems().size());
        key("SELECT", "SELECT");
        assertEquals("铁剑", pd.getWeapon().name);
        // 铁剑 gives +12 attack, and the 木剑 it replaces goes into the bag.
        assertEquals(12, pd.getEquipAtkAdj());
        assertEquals(0, count("铁剑"));
        assertEquals(1, count("木剑"));
        back(1);
        open(2);
        // From the bag tab, DOWN and three SELECTs equip 木剑 again, which puts 铁剑 back in the bag.
        key("DOWN", "SELECT", "SELECT", "SELECT");
        assertEquals("equipping from the bag swaps back", "木剑", pd.getWeapon().name);
        assertEquals(5, pd.getEquipAtkAdj());
        assertEquals(1, count("铁剑"));
        assertEquals(0, count("木剑"));
        assertEquals(1, pd.getInventory().getTypeOneItems().size());
    }

    @Test
    public void skillsBindAnUnlockedMoveToANumberKey() throws Exception {
        pd.setMeridianOpen(0, 0, true);
        // The same event the meridian screen sets, so 破风斩 shows as unlocked.
        map.variables.evaluate("event11100=1");
        open(4);
        // DOWN to 破风斩, SELECT, RIGHT to key 2, SELECT. Index 1 holds key 2, and key 1 stays 0.
        key("DOWN", "SELECT", "RIGHT", "SELECT");
        assertEquals("破风斩 on key 2", 1, pd.getSkillHotkeys()[1]);
        assertEquals(0, pd.getSkillHotkeys()[0]);
        back(1);
        assertEquals(9, get(menu(), "screenState"));
    }

    @Test
    public void craftingTakesMaterialsAndRefusesWhenTheyAreMissing() throws Exception {
        open(5);
        key("SELECT", "SELECT", "SELECT");
        // One recipe turns 2 铁矿 into 5 大力丸, so the hero started with 1 大力丸 and 3 铁矿.
        assertEquals("大力丸 x5 from 铁矿 x2", 6, count("大力丸"));
        assertEquals(1, count("铁矿"));
        // One 铁矿 is left, fewer than 2, so a second craft is refused and neither count changes.
        key("SELECT", "SELECT");
        assertEquals("材料不足", get(menu(), "toastText"));
        assertEquals(6, count("大力丸"));
        assertEquals(1, count("铁矿"));
        Inventory[] others = cyrotor.game.system.Share.otherMakes;
        // Restored in finally, because the static stays set for later tests run in the same class
        // loader.
        cyrotor.game.system.Share.otherMakes = new Inventory[0];
        try {
            key("SOFT2", "DOWN", "SELECT");
            assertFalse("an empty recipe tab does not open", (Boolean) get(menu(), "synthOpen"));
            key("UP");
            assertEquals(0, get(menu(), "synthTypeIndex"));
        } finally {
            cyrotor.game.system.Share.otherMakes = others;
        }
    }

    @Test
    public void tasksShowTheMainTaskAndActiveSideTasks() throws Exception {
        // Marking task 0 done hides it, so DOWN finds no other entry and taskIndex stays 0.
        map.onValueChanged("player.setTask(0,true)", null);
        open(6);
        key("DOWN");
        assertEquals("a finished side task is not listed", 0, get(menu(), "taskIndex"));
        back(1);
        map.onValueChanged("player.setTask(0,false)", null);
        open(6);
        key("DOWN");
        // Gives the list a moment before taskIndex is read.
        Thread.sleep(100);
        assertEquals(1, get(menu(), "taskIndex"));
        assertEquals(0, get(menu(), "taskDetailIndex"));
    }

    @Test
    public void systemSetsTheMusicVolumeAndShowsHelp() throws Exception {
        AudioManager.setMuted(true);
        open(7);
        // Starts muted. Raising the music one level from 0 unmutes it and sets volume 25.
        key("DOWN", "DOWN", "SELECT", "RIGHT");
        assertFalse("music on again", AudioManager.isMuted());
        assertEquals(25, AudioManager.getVolume());
        // Going back to level 0 mutes again.
        key("LEFT");
        assertTrue("muted at level 0", AudioManager.isMuted());
        key("SOFT2", "UP", "SELECT");
        assertEquals(4, get(menu(), "settingsIndex"));
        key("SOFT2", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue((Boolean) get(menu(), "settingsOpen"));
        assertTrue(((String[]) get(menu(), "helpLines")).length > 0);
    }

    /** What a save must keep: map and place, the hero, bag, equipment, skills, tasks, events and NPCs. */
    private String snapshot() throws Exception {
        // The state is built into a string so the saved and loaded games compare with one
        // assertEquals.
        StringBuilder s = new StringBuilder();
        Player3 hero = map.getPlayer();
        s.append(get(map, "mapFile")).append(' ').append(hero.getX()).append(',').append(hero.getY()).append(' ').append(hero.getDirection());
        s.append(" lv").append(pd.getLevel()).append(" exp").append(pd.getExp()).append(" gold").append(pd.getGold()).append(" xw")
            .append(pd.getCultivationValue()).append(" hp").append(pd.getCurrentHp()).append('/').append(pd.getMaxHp())
            .append(" atk").append(pd.getAtk()).append(" def").append(pd.getDef()).append(" task").append(pd.getMainTask())
            .append(java.util.Arrays.toString(pd.mainTaskStates)).append(java.util.Arrays.toString(pd.sideTaskStates))
            .append(java.util.Arrays.toString(pd.getSkillHotkeys()));
        for (Item i : new Item[] {pd.getWeapon(), pd.getArmor(), pd.getShoes(), pd.getHelmet()}) {
            s.append(' ').append(i.name);
        }
        // Four bag categories and thirteen skills are listed, each in a fixed order.
        for (int k = 0; k < 4; k++) {
            for (Object o : pd.getInventory().getItems(k)) {
                s.append(' ').append(((Item) o).name).append('x').append(((Item) o).getLevel());
            }
        }
        for (int k = 0; k < 13; k++) {
            s.append(pd.skills[k].enabled ? 'S' : '-');
        }
        for (int c = 0; c < 4; c++) {
            for (int k = 0; k < pd.meridianConfig[c].length; k++) {
                s.append(pd.isMeridianOpen(c, k) ? 'M' : '-');
            }
        }
        s.append(" ev").append(map.variables.evaluate("event11100")).append(map.variables.evaluate("event777"));
        for (Target npc : (Target[]) get(map, "npcs")) {
            // Empty NPC slots are skipped.
            if (npc != null) {
                s.append(" npc").append(npc.getX()).append(',').append(npc.getY()).append(npc.enabled);
            }
        }
        return s.toString();
    }

    @Test
    public void aGameSavedInASlotContinuesFromTheTitleTheSame() throws Exception {
        // Two steps right, so the saved position differs from the map's start.
        Emu.press("RIGHT");
        Emu.press("RIGHT");
        // 150 exp is enough for level 2, as checked after the weapon swap.
        pd.addExp(150);
        pd.setMeridianOpen(0, 0, true);
        pd.recalcStats();
        pd.setSkillHotkey(2, (byte) 1);
        map.onValueChanged("player.setTaskThread(0,false);player.setTask(0,false);npc.setAiEnabled(0,false)", null);
        map.variables.evaluate("event11100=1");
        map.variables.evaluate("event777=1");
        open(3);
        key("UP", "SELECT", "SELECT", "SELECT");
        assertEquals("铁剑", pd.getWeapon().name);
        assertEquals(2, pd.getLevel());
        back(1);
        open(7);
        key("DOWN", "SELECT", "SELECT");
        // DOWN, then SELECT twice on an empty slot: nothing loads, so the map stays and slot 0
        // stays empty.
        assertTrue("reading an empty slot is refused", Game.scene() == map && Share.slots[0] == null);
        // SOFT2, then SELECT twice saves into slot 0. saveState returns to 0 when the save is
        // done.
        key("SOFT2", "SELECT", "SELECT");
        assertTrue(Emu.waitFor(() -> Share.slots[0] != null && (Integer) get(map, "saveState") == 0, 2000));
        Thread.sleep(500); // the menu takes no key in the hold time after the press that saved
        // 40 * 40 = 1600 pixels.
        assertEquals("a 40x40 thumbnail", 1600, Share.slots[0].thumbnail.length);
        assertTrue(System.currentTimeMillis() - Share.slots[0].getTimeMillis() < 10000);
        String saved = snapshot();
        // Back out, UP to the title entry and confirm, which leaves the game for the title screen.
        key("SOFT2", "UP", "SELECT", "SELECT");
        assertTrue("back to the title", Game.showing(GameScreen.class, 5000));
        // On the title, DOWN and two SELECTs continue from slot 0.
        Emu.press("DOWN");
        Emu.press("SELECT");
        Emu.press("SELECT");
        assertTrue(Game.showing(RolePlayingCanvas.class, 20000));
        map = (RolePlayingCanvas) Game.scene();
        pd = (PlayerData) get(map, "playerData");
        // A new map and PlayerData were read above, so equal snapshots come from the loaded game,
        // not the old objects.
        assertEquals(saved, snapshot());
    }
}
