package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.GameScreen;
import harness.Emu;
import org.junit.Test;

/** The fight game.fightWith(1,-1,test,...) starts, played with the keys. */
public class FightTest extends GameTest {
    /** The hero as the map loads it (its equipment scripts are left out). */
    private static PlayerData hero(String config) {
        PlayerData hero = new PlayerData();
        hero.loadConfig(config, (script, item) -> { });
        return hero;
    }

    private static FightCanvas fight(RolePlayingCanvas rpg, PlayerData hero, int escape) throws Exception {
        return Game.show(new FightCanvas(rpg, "1", "-1", "test", true, null, "", escape, 0, hero, 1));
    }

    /** Waits until the hero's 技力 is full and its turn may begin. */
    private static Player2 awaitTurn(FightCanvas fight) throws Exception {
        Player2 player = (Player2) get(fight, "player");
        assertTrue("the hero's turn comes", Emu.waitFor(() -> fight.isLost() && player.getJiLi2() == player.getMaxJiLi(), 10000));
        return player;
    }

    /** Presses a key and waits until the fight has taken it (one key a frame). */
    private static void press(FightCanvas fight, String key) throws Exception {
        Emu.press(key);
        Emu.waitFor(() -> !(Boolean) get(fight, "keyPending"), 1000);
        Thread.sleep(30); // the rest of that frame
    }

    private static BattleUI menu(FightCanvas fight) {
        return (BattleUI) get(fight, "actionMenu");
    }

    private static int count(PlayerData hero, String item) {
        return hero.getInventory().getCount(new Item(item));
    }

    /** Presses the key (if any) every 100 ms until the fight has left the canvas. */
    private static boolean pressUntilGone(FightCanvas fight, String key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
        FightCanvas fight = fight(null, hero("/str/config_dream.str"), 0);
        assertTrue("the fight ends", pressUntilGone(fight, "1", 20000));
        assertTrue(Game.scene() instanceof RolePlayingCanvas);
    }

    @Test
    public void wonFightGivesRewardsThenReturnsToTheMap() throws Exception {
        RolePlayingCanvas rpg = new RolePlayingCanvas(null, false);
        PlayerData hero = hero("/str/config_tangfeng.str");
        hero.setExp(95);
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
        hero.setCurrentHp(1);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        assertTrue("the fight ends", pressUntilGone(fight, null, 20000));
        assertTrue(Game.scene() instanceof GameScreen);
    }

    @Test
    public void itemFromTheBattleMenuTakesEffectAndLeavesTheBag() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        hero.setCurrentHp(30);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        Player2 player = awaitTurn(fight);
        press(fight, "0");
        assertTrue(menu(fight).isInventoryOpen());
        press(fight, "SELECT");
        assertTrue("回春丹 heals 50", Emu.waitFor(() -> player.getHp() == 80, 2000));
        assertEquals(0, count(hero, "回春丹"));
        awaitTurn(fight);
        press(fight, "0");
        press(fight, "SELECT");
        assertEquals(0, count(hero, "大力丸"));
        assertTrue("大力丸 adds 10 to the attack (±10 %)", player.getAttack() >= player.baseAttack + 10 - player.baseAttack / 10);
    }

    /** The rolls of an attack, each forced through one of the fighters' rates. */
    @Test
    public void attackIsCounteredDodgedOrCritical() throws Exception {
        assertEquals("the enemy counters every move", "反击", bannerOfAttack(p -> p.getTarget().hitChance = 100));
        assertEquals("a hit rate of 0 always misses", "闪避", bannerOfAttack(p -> p.baseHitRate = 0));
        assertEquals("critical rate 100", "会心一击", bannerOfAttack(p -> p.baseHuiXin = 100));
    }

    private String bannerOfAttack(java.util.function.Consumer<Player2> rate) throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        Player2 player = awaitTurn(fight);
        rate.accept(player);
        press(fight, "1");
        Emu.waitFor(() -> get(fight, "nameText") != null, 10000);
        return (String) get(fight, "nameText");
    }

    @Test
    public void shopInTheBattleMenuSellsAtTwiceThePriceWhileGoldLasts() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        awaitTurn(fight);
        press(fight, "8");
        assertTrue(menu(fight).isFightOpen());
        press(fight, "SELECT");
        assertEquals("回春丹 at 2 x 10", 480, hero.getGold());
        assertEquals(2, count(hero, "回春丹"));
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
        press(fight, "7");
        press(fight, "DOWN");
        press(fight, "SELECT");
        press(fight, "2");
        assertEquals("破风斩 on key 2", 1, hero.getEquipSlots()[1]);
        press(fight, "SOFT2");
        assertTrue(!menu(fight).skillMode);
        press(fight, "2");
        assertTrue(Emu.waitFor(() -> "破风斩".equals(get(fight, "nameText")), 10000));
    }

    @Test
    public void hiddenWeaponSkillIsRefusedWithoutItsWeaponAndUsesItUp() throws Exception {
        PlayerData hero = hero("/str/config_tangfeng.str");
        hero.skills[2].enabled = true; // 含沙射影 throws a 飞镖
        hero.setEquipSlot(1, (byte) 2);
        hero.getInventory().removeItem(new Item("飞镖"), 1);
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero, 0);
        Player2 player = awaitTurn(fight);
        press(fight, "2");
        assertEquals("暗器不足！", get(menu(fight), "messageText"));
        assertEquals("no move", player.getMaxJiLi(), player.getJiLi2());
        hero.getInventory().addItem(new Item("飞镖"));
        press(fight, "2");
        assertTrue(Emu.waitFor(() -> count(hero, "飞镖") == 0, 2000));
    }

    @Test
    public void failedEscapeLeavesTheHeroInTheFight() throws Exception {
        FightCanvas fight = fight(new RolePlayingCanvas(null, false), hero("/str/config_tangfeng.str"), 0);
        awaitTurn(fight);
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
}
