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
        int exp = hero.getExp(), gold = hero.getGold();
        FightCanvas fight = fight(rpg, hero, 0);
        assertTrue("the fight ends", pressUntilGone(fight, "1", 20000));
        assertTrue(Game.scene() == rpg);
        assertEquals("exp of a level 1 enemy", exp + 10, hero.getExp());
        assertEquals("gold of a level 1 enemy", gold + 5, hero.getGold());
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
    public void fleeWithKey9ReturnsToTheMap() throws Exception {
        RolePlayingCanvas rpg = new RolePlayingCanvas(null, false);
        FightCanvas fight = fight(rpg, hero("/str/config_tangfeng.str"), 100);
        assertTrue("the fight ends", pressUntilGone(fight, "9", 20000));
        assertTrue(Game.scene() == rpg);
    }
}
