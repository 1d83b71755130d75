/*
 * Plays fights in the emulator. Each test builds a hero from a config file, puts a FightCanvas on
 * the screen through Game.show, and steers it with key presses through Emu. It reads the fight's
 * private state by reflection with GameTest.get. The fight advances on its own, so the helpers
 * poll with time limits rather than step it. awaitTurn waits for the hero's turn, press sends one
 * key and waits until the fight has taken it, and pressUntilGone keeps pressing until another
 * scene replaces the fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.GameScreen;
import harness.Emu;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The fight game.fightWith(1,-1,test,...) starts, played with the keys. */
public class FightTest extends GameTest {
    /** The hero as the map loads it (its equipment scripts are left out). */
    private static PlayerData hero(String config) {
        PlayerData hero = new PlayerData();
        // The callback given for each equipment script does nothing, so none of them runs.
        hero.loadConfig(config, (script, item) -> { });
        return hero;
    }

    private static FightCanvas fight(RolePlayingCanvas rpg, PlayerData hero, int escape) throws Exception {
        // The map to return to and the escape value are passed through. The tests pass 0 or 100 as
        // escape, and 100 is the value under which key 9 ends the fight.
        return Game.show(new FightCanvas(rpg, "1", "-1", "test", true, null, "", escape, 0, hero, 1));
    }

    /** Waits until the hero's 技力 is full and its turn may begin. */
    private static Player2 awaitTurn(FightCanvas fight) throws Exception {
        Player2 player = (Player2) get(fight, "player");
        // Both must hold at once: the fight is between turns and the 技力 is back at its maximum.
        // After 10 s the assertion fails.
        assertTrue("the hero's turn comes", Emu.waitFor(() -> fight.isBetweenTurns() && player.getJiLi() == player.getMaxJiLi(), 10000));
        return player;
    }

    /** Presses a key and waits until the fight has taken it (one key a frame). */
    private static void press(FightCanvas fight, String key) throws Exception {
        Emu.press(key);
        // The result is ignored, so a key not yet taken after 1 s only makes the test's next check
        // fail.
        Emu.waitFor(() -> !(Boolean) get(fight, "keyPending"), 1000);
        Thread.sleep(30); // the rest of that frame
    }

    private static BattleUI menu(FightCanvas fight) {
        return (BattleUI) get(fight, "actionMenu");
    }

    private static int count(PlayerData hero, String item) {
        // Counts with a new Item built from the name, not with an Item the bag holds.
        return hero.getInventory().getCount(new Item(item));
    }

    /** Presses the key (if any) every 100 ms until the fight has left the canvas. */
    private static boolean pressUntilGone(FightCanvas fight, String key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Compared by identity, so any other scene, including a new map, ends the loop. It returns
        // false only if the fight is still shown at the deadline. With a null key it only waits,
        // which lets the enemy play alone.
        while (Game.scene() == fight) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (key != null) {
                Emu.press(key);
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void prologueFightWonWithKey1LeadsToTheGame() throws Exception {
        // With no map given, the prologue fight is followed by a RolePlayingCanvas the game builds
        // itself, so only its type is checked.
        FightCanvas fight = fight(null, hero("/str/config_dream.str"), 0);
        assertTrue("the fight ends", pressUntilGone(fight, "1", 20000));
        assertTrue(Game.scene() instanceof RolePlayingCanvas);
    }

    @Test
    public void wonFightGivesRewardsThenReturnsToTheMap() throws Exception {
        RolePlayingCanvas rpg = new RolePlayingCanvas(null, false);
        PlayerData hero = hero("/str/config_tangfeng.str");
        // 95 exp plus the 10 this fight gives makes 105. That passes the 100 level 1 needs and
        // leaves 105 - 100 = 5, as asserted below.
        hero.setExp(95);
        // Values taken before the fight, so the rewards are checked as differences.
        int gold = hero.getGold(), cultivation = hero.getCultivationValue(), ore = count(hero, "铁矿");
        FightCanvas fight = fight(rpg, hero, 0);
        assertTrue("the fight ends", pressUntilGone(fight, "1", 20000));
        assertTrue(Game.scene() == rpg);
        assertEquals("95 + 10 exp passes the 100 of level 1", 2, hero.getLevel());
        assertEquals(5, hero.getExp());
        assertEquals("a level-up gives 25 cultivation", cultivation + 25, hero.getCultivationValue());
        assertTrue(((String[]) get(fight, "victoryLines2"))[0].startsWith("你的等级提升了"));
        assertEquals("gold of a level 1 enemy", gold + 5, hero.getGold());
        assertEquals("the enemy's sure drop", ore + 1, count(hero, "铁矿"));
    }

    @Test
    public void lostFightGoesToTheTitle() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        // With 1 hp and no key pressed, the enemy wins and the game goes back to the title screen.
        hero.setCurrentHp(1);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        assertTrue("the fight ends", pressUntilGone(fight, null, 20000));
        assertTrue(Game.scene() instanceof GameScreen);
    }

    @Test
    public void itemFromTheBattleMenuTakesEffectAndLeavesTheBag() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        // At 30 hp, the 50 that 回春丹 heals gives the 80 checked below.
        hero.setCurrentHp(30);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        Player2 player = awaitTurn(fight);
        // Key 0 opens the bag, and SELECT uses the item under the cursor, here 回春丹.
        press(fight, "0");
        assertTrue(menu(fight).isInventoryOpen());
        press(fight, "SELECT");
        assertTrue("回春丹 heals 50", Emu.waitFor(() -> player.getHp() == 80, 2000));
        assertEquals(0, count(hero, "回春丹"));
        // The second item waits for the next turn, because using one takes the hero's turn.
        awaitTurn(fight);
        press(fight, "0");
        press(fight, "SELECT");
        assertEquals(0, count(hero, "大力丸"));
        // Integer division in the ±10 % bound: with a base of 30 the attack must be at least 30 +
        // 10 - 3 = 37.
        assertTrue("大力丸 adds 10 to the attack (±10 %)", player.getAttack() >= player.baseAttack + 10 - player.baseAttack / 10);
    }

    /** The rolls of an attack, each forced through one of the fighters' rates. */
    @Test
    public void attackIsCounteredDodgedOrCritical() throws Exception {
        // Each case starts its own fight, forces one rate, attacks once with key 1 and reads the
        // banner that follows.
        assertEquals("the enemy counters every move", "反击", bannerOfAttack(p -> p.getTarget().counterRate = 100));
        assertEquals("a hit rate of 0 always misses", "闪避", bannerOfAttack(p -> p.baseHitRate = 0));
        assertEquals("critical rate 100", "会心一击", bannerOfAttack(p -> p.baseHuiXin = 100));
    }

    private String bannerOfAttack(java.util.function.Consumer<Player2> rate) throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        Player2 player = awaitTurn(fight);
        // The rate is set only once the turn has come, so the fight's setup cannot overwrite it
        // before the attack.
        rate.accept(player);
        press(fight, "1");
        // If no banner comes within 10 s, this returns null and the assertEquals in the test
        // fails.
        Emu.waitFor(() -> get(fight, "nameText") != null, 10000);
        return (String) get(fight, "nameText");
    }

    @Test
    public void shopInTheBattleMenuSellsAtTwiceThePriceWhileGoldLasts() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        awaitTurn(fight);
        // Key 8 opens the shop. One 回春丹 at twice its price of 10 takes 500 down to 480, and the
        // bag goes from 1 to 2.
        press(fight, "8");
        assertTrue(menu(fight).isShopOpen());
        press(fight, "SELECT");
        assertEquals("回春丹 at 2 x 10", 480, hero.getGold());
        assertEquals(2, count(hero, "回春丹"));
        // 19 is one short of the price of 20, so the purchase is refused and gold and count stay
        // as they were.
        hero.setGold(19);
        press(fight, "SELECT");
        assertEquals("金钱不足！！", get(menu(fight), "messageText"));
        assertEquals(19, hero.getGold());
        assertEquals(2, count(hero, "回春丹"));
    }

    @Test
    public void skillBoundInTheBattleMenuStrikesWithItsKey() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        hero.skills[1].enabled = true; // 破风斩, as 任脉1 opens it
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        awaitTurn(fight);
        // Key 7 opens the skill list, DOWN moves to the second skill and SELECT picks it. Key 2
        // then binds it, stored at index 1 (key minus one).
        press(fight, "7");
        press(fight, "DOWN");
        press(fight, "SELECT");
        press(fight, "2");
        assertEquals("破风斩 on key 2", 1, hero.getSkillHotkeys()[1]);
        // SOFT2 leaves skill mode, so the next key 2 fires the bound skill instead of binding
        // again.
        press(fight, "SOFT2");
        assertTrue(!menu(fight).skillMode);
        press(fight, "2");
        assertTrue(Emu.waitFor(() -> "破风斩".equals(get(fight, "nameText")), 10000));
    }

    @Test
    public void hiddenWeaponSkillIsRefusedWithoutItsWeaponAndUsesItUp() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        hero.skills[2].enabled = true; // 含沙射影 throws a 飞镖
        // Skill 2 is put on key 2 (hotkey index 1) directly, without going through the menu.
        hero.setSkillHotkey(1, (byte) 2);
        // The one 飞镖 in the config is removed, so the skill has none to throw.
        hero.getInventory().removeItem(new Item("飞镖"), 1);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        Player2 player = awaitTurn(fight);
        press(fight, "2");
        assertEquals("暗器不足！", get(menu(fight), "messageText"));
        // Technique points still full show the hero did not act.
        assertEquals("no move", player.getMaxJiLi(), player.getJiLi());
        hero.getInventory().addItem(new Item("飞镖"));
        // With one 飞镖 back, the same key now strikes and uses it up, so the count returns to 0.
        press(fight, "2");
        assertTrue(Emu.waitFor(() -> count(hero, "飞镖") == 0, 2000));
    }

    @Test
    public void failedEscapeLeavesTheHeroInTheFight() throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        awaitTurn(fight);
        // With escape 0, key 9 fails and the fight stays on the screen.
        press(fight, "9");
        assertEquals("逃跑失败", get(menu(fight), "messageText"));
        assertTrue(Game.scene() == fight);
    }

    @Test
    public void fleeWithKey9ReturnsToTheMap() throws Exception {
        RolePlayingCanvas rpg = new RolePlayingCanvas(null, false);
        FightCanvas fight = fight(rpg, hero("/str/config_tangfeng.str"), 100);
        assertTrue("the fight ends", pressUntilGone(fight, "9", 20000));
        assertTrue(Game.scene() == rpg);
    }

    /** A fight of several stages preloads the images of the enemies of both lists, also where both name one at the same place. */
    @Test
    public void multiStageFightPreloadsTheImagesOfBothEnemyLists() throws Exception {
        // Built directly and never shown, with a second enemy list "2" and 2 as the last argument,
        // so only the image preload is checked.
        FightCanvas fight = new FightCanvas(null, "1", "2", "test", true, null, "", 0, 0, hero("/str/config_dream.str"), 2);
        // enemyImagesUsed is private, so it is reached by reflection.
        Method used = FightCanvas.class.getDeclaredMethod("enemyImagesUsed", int.class);
        used.setAccessible(true);
        assertTrue("image 1 of enemy 1 (enemy 2's file is never reached)", (Boolean) used.invoke(fight, 1));
    }

    /** A fighter draws the regions of its frames; an enemy's box has its bar frame (血条框, here a stand-in 100 px lower) at the bar. */
    @Test
    public void fighterRegionAndEnemyBarFrameAreDrawn() throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        // A 240x320 off-screen image to draw into and read pixels back from.
        Image screen = Image.createImage(240, 320);
        Image hero = ((Image[]) get(fight, "battleImages"))[0];
        ((Player2) get(fight, "player")).drawRegion(screen.getGraphics(), hero, 0, 0, 8, 8, 0, 4, 4, 20);
        // The call above draws an 8x8 region of the hero's image at 4,4 with anchor 20 (TOP|LEFT),
        // covering 4 to 11. Pixel 5,5 lies inside it.
        assertEquals("the hero's red", 0xC83C3C, pixel(screen, 5, 5));
        BattleUI ui = menu(fight);
        // The bar frame's region is shifted 100 px down by its offset row, and it replaces button
        // 4 on the next line.
        SpriteSet below = new SpriteSet(new int[][]{{0, 0, 0, 60, 8}}, new int[][]{{0, 0, 100, 0}});
        ((Animation[]) get(ui, "buttons"))[4] = new Animation(new Combo[]{new Combo(0, 0, 0, 100, "", new SpriteSet[]{below})}, "血条框", "", -1, 0, null, null);
        ui.paintFighter(screen.getGraphics(), "野狼", 10, 10, 0, 100, 0, 0, 1);
        int barX = (Integer) get(ui, "slot1X"), barY = (Integer) get(ui, "slot1Y") + 10; // 怪框's label: 0,10
        // One pixel right of the bar's left edge and 100 px below its top, where only the shifted
        // frame can have drawn.
        assertEquals("the bar frame, 100 px below the bar", 0x2828A0, pixel(screen, barX + 1, barY + 101));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops alpha so the value compares with a plain 0xRRGGBB
        // colour.
        return rgb[0] & 0xFFFFFF;
    }

    /** The first move listed costs more than the wolf's full jili: it takes the one it can pay. */
    @Test
    public void enemyPicksOnlyAMoveItsJiliPays() throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        // The first enemy of the fight, read from the private array.
        Enemy2 wolf = ((Enemy2[]) get(fight, "enemies"))[0];
        Skill bite = wolf.attackSkills[0];
        // The new move is listed before the wolf's own bite and costs 101, one more than the
        // wolf's 100.
        wolf.attackSkills = new Skill[]{new Skill("猛咬", "atk", 101, 0, "0", "0", "0", "0", true, 0, 0, "null"), bite};
        // No key is pressed: the wolf acts on its own once its turn comes.
        assertTrue("the wolf attacks", Emu.waitFor(() -> wolf.getCurrentAttack() != null, 10000));
        assertEquals("its 100 jili pay for 咬 (100), not 猛咬 (101)", "咬", wolf.getCurrentAttack().name);
    }
}
