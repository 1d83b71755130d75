/*
 * Drives the map scene on the shipped maps. Each test opens a RolePlayingCanvas with open, which
 * waits until the player is placed and the fade has ended. It then moves the player by setting its
 * position and pressing keys through Emu. State is read back by reflection from the canvas's
 * private fields. Scripts are run directly by passing their text to onValueChanged. The last test
 * works on an ObjectGroup and CollisionSprite alone, without the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.Share;
import harness.Emu;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The map scene on the shipped maps: guijie1 (the game) and guijie0 (the dream prologue). */
public class MapTest extends GameTest {
    /**
     * Set by open, and replaced when a test opens a second map or the game builds a new one.
     */
    private RolePlayingCanvas map;

    private Object get(String name) {
        return get(map, name);
    }

    private Player3 player() {
        return map.getPlayer();
    }

    private PlayerData data() {
        return (PlayerData) get("playerData");
    }

    private MenuScreen menu() {
        return (MenuScreen) get("dialogMenu");
    }

    private TextPanel dialog() {
        return (TextPanel) get("dialogBox");
    }

    private void open(boolean dream) throws Exception {
        map = Game.show(new RolePlayingCanvas(null, dream));
        DialogPanel fade = (DialogPanel) get("gameDisplay");
        // A Y above 0 shows the player has been placed. Both conditions must hold within 2 s.
        assertTrue(Emu.waitFor(() -> map.getPlayer().getY() > 0 && fade.isTransitionDone(), 2000));
    }

    private void press(String key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.press(key);
        }
    }

    /** Puts the player just below an NPC and turns it up to face the NPC, then presses FIRE. */
    private void talkTo(int npcX, int npcY) throws Exception {
        // 12 px below the NPC, so facing up puts it right in front.
        player().setPosition(npcX, npcY + 12);
        // Direction 1 is up. The cap of 5 presses keeps the loop finite if the player never turns.
        for (int i = 0; i < 5 && player().getDirection() != 1; i++) {
            Emu.press("UP");
        }
        Emu.press("SELECT");
    }

    @Test
    public void walksWithArrowsAndDigitsStopsAtWallsAndCameraFollows() throws Exception {
        open(false);
        assertEquals("桂街", get("mapName"));
        int x = player().getX();
        press("RIGHT", 3);
        assertTrue(player().getX() > x);
        x = player().getX();
        // Key 2 walks up. 20 presses reach the top wall at y 40, and an unchanged x shows the
        // player does not slide along it.
        press("2", 20);
        assertEquals("stopped against the top wall", 40, player().getY());
        assertEquals("and not pushed along it", x, player().getX());
        int camera = (Integer) get("cameraX");
        x = player().getX();
        press("9", 30);
        // Key 9 walks down and right, and cameraX grows as the player moves right.
        assertTrue("down-right", player().getY() > 41 && player().getX() > x);
        assertTrue("the camera follows", (Integer) get("cameraX") > camera);
        player().setPosition(160, 260);
        press("UP", 10);
        // From 160,260 going up stops at 232, against the NPC at 160,224 that the next tests talk
        // to.
        assertEquals("an NPC blocks", 232, player().getY());
    }

    @Test
    public void fireFacingAnNpcShowsItsDialogWhichPagesWithFire() throws Exception {
        open(false);
        talkTo(160, 224);
        assertTrue(dialog().isShowing());
        assertTrue(((String) get(dialog(), "text")).startsWith("老者：年轻人"));
        int pages = 0;
        // At most 10 pages, so a dialog that never closes ends the loop and fails at assertFalse.
        while (dialog().isShowing() && pages < 10) {
            Emu.press("SELECT");
            pages++;
        }
        assertFalse(dialog().isShowing());
        assertTrue("the long text takes several presses", pages > 1);
    }

    @Test
    public void branchOpensTwoChoicesAndRunsTheChosenOne() throws Exception {
        open(false);
        talkTo(160, 224);
        while (dialog().isShowing()) {
            Emu.press("SELECT");
        }
        assertTrue(Emu.waitFor(() -> menu().dialogMode, 2000));
        // DOWN picks the second choice, which sets event5 and leaves event4 at 0.
        Emu.press("DOWN");
        Emu.press("SELECT");
        assertEquals(1, map.variables.evaluate("event5"));
        assertEquals(0, map.variables.evaluate("event4"));
        assertEquals("老者：那就算了。", get(dialog(), "text"));
    }

    @Test
    public void entryScriptRunsAndAnEventZoneRunsItsListOnce() throws Exception {
        open(false);
        // The map's entry script has started this music, read from a static field of AudioManager.
        assertEquals("/mid/bgm.mid", get(cyrotor.game.system.AudioManager.class, "resourceName"));
        player().setPosition(96, 300);
        // From 96,300, eight steps down lead into the event zone.
        press("DOWN", 8);
        // The list stops at its waitForKey step, which shows as a nonzero waitKeyMask.
        assertTrue("the list reaches waitForKey", Emu.waitFor(() -> (Integer) get("waitKeyMask") != 0, 5000));
        assertEquals(1, map.variables.evaluate("event3"));
        assertTrue((Boolean) get("marginVisible"));
        assertEquals("npc.moveTo", 192, ((Target[]) get("npcs"))[0].getY());
        assertEquals("player.moveTo", 400, player().getY());
        // SELECT ends the wait, so the list goes on: the mask clears, the margin hides and the
        // music stops.
        Emu.press("SELECT");
        assertEquals(0, get("waitKeyMask"));
        assertFalse((Boolean) get("marginVisible"));
        assertNull(get(cyrotor.game.system.AudioManager.class, "resourceName"));
        // Entering the zone a second time queues nothing, because the list has already run once.
        player().setPosition(96, 300);
        press("DOWN", 8);
        assertTrue("stepped in again", player().getY() > 320);
        assertEquals("once only", 0, ((java.util.Vector) get("scriptQueue")).size());
        assertFalse((Boolean) get("marginVisible"));
    }

    @Test
    public void shopBuysForGoldRefusesWithoutEnoughAndSellsBack() throws Exception {
        open(false);
        talkTo(416, 224);
        assertTrue(menu().shopMode);
        // Two presses of SELECT open the shop's first entry, and the chosen item is then read from
        // the menu.
        press("SELECT", 2);
        Item item = (Item) get(menu(), "shopItem");
        Inventory2 bag = data().getInventory();
        int count = bag.getCount(item);
        // 2v - 1 gold pays for one item and leaves v - 1, too little for a second. For v = 10: 19,
        // then 9.
        data().setGold(2 * item.getValue() - 1);
        press("SELECT", 2);
        assertEquals(item.getValue() - 1, data().getGold());
        assertEquals(count + 1, bag.getCount(item));
        press("SELECT", 2);
        assertEquals("not enough gold", item.getValue() - 1, data().getGold());
        assertEquals(count + 1, bag.getCount(item));
        // Back out twice, then DOWN to the selling side of the shop.
        press("SOFT2", 2);
        Emu.press("DOWN");
        press("SELECT", 2);
        Item sold = (Item) get(menu(), "shopItem");
        int before = bag.getCount(sold);
        press("SELECT", 2);
        // Selling pays half the value, getHalfValue, on top of the v - 1 left.
        assertEquals(item.getValue() - 1 + sold.getHalfValue(), data().getGold());
        assertEquals(before - 1, bag.getCount(sold));
    }

    @Test
    public void monsterCatchingThePlayerStartsTheZoneFightAndTheMapComesBack() throws Exception {
        open(false);
        player().setPosition(490, 440);
        // From 490,440, up to 20 steps down until a monster catches the player and a fight is
        // shown.
        for (int i = 0; i < 20 && !(Game.scene() instanceof FightCanvas); i++) {
            Emu.press("DOWN");
        }
        assertTrue(Game.showing(FightCanvas.class, 5000));
        FightCanvas fight = (FightCanvas) Game.scene();
        // The fight keeps this very map as the one to return to.
        assertTrue(fight.getRpg() == map);
        int y = player().getY();
        // The fight is ended directly, with no keys.
        fight.exitFight();
        assertTrue(Game.showing(RolePlayingCanvas.class, 10000));
        assertTrue(Game.scene() == map);
        assertFalse((Boolean) get("fighting"));
        // The player's y before and after the fight is the same, and the monster is marked as
        // caught.
        assertEquals(y, player().getY());
        assertTrue(((Enemy[]) get("enemies"))[0].caught);
    }

    @Test
    public void dreamEndsInTheTutorialFightWhichLeadsIntoTheGameMap() throws Exception {
        open(true);
        assertEquals("梦境", get("mapName"));
        player().setPosition(180, 112);
        // Walks right until actionState leaves 0, at most 30 presses, from a point near the
        // dream's trigger.
        for (int i = 0; i < 30 && (Integer) get("actionState") == 0; i++) {
            Emu.press("RIGHT");
        }
        assertEquals("the dream distorts", 2, get("actionState"));
        assertTrue(Game.showing(FightCanvas.class, 8000));
        FightCanvas fight = (FightCanvas) Game.scene();
        // The dream's fight has no map, so leaving it builds a new map scene, read again below.
        assertNull(fight.getRpg());
        fight.exitFight();
        assertTrue(Game.showing(RolePlayingCanvas.class, 10000));
        map = (RolePlayingCanvas) Game.scene();
        assertFalse((Boolean) get("dreamMode"));
        assertEquals("guijie1", get("mapFile"));
        assertEquals("桂街", get("mapName"));
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndStarTogglesFlyingWhereAllowed() throws Exception {
        open(false);
        Emu.press("ASTERISK");
        // The toggle is waited for rather than checked at once.
        assertTrue(Emu.waitFor(() -> player().isFlying(), 3000));
        Emu.press("ASTERISK");
        assertTrue(Emu.waitFor(() -> !player().isFlying(), 3000));
        Emu.press("SOFT1");
        assertTrue(Emu.waitFor(() -> menu().menuMode, 3000));
        // The dream map is opened in the same test, and there flying is refused with a message.
        open(true);
        Emu.press("ASTERISK");
        assertEquals("此区域无法飞行！", get("infoText"));
        assertFalse(player().isFlying());
    }

    @Test
    public void feeFlagsPersistInTheirRecordStoreAndOnlyFee5RunsFaster() throws Exception {
        open(false);
        int run = Share.getRunSpeed();
        map.onValueChanged("system.markFee(5)", null);
        assertEquals(run + 3, Share.getRunSpeed());
        // Opening with false fails if the store does not exist, so this also checks that markFee
        // created it.
        RecordStore store = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record is read in the order written: an int, the flag name as UTF, and a long.
        DataInputStream in = StringUtil.openStream(record, 0, record.length);
        assertEquals(1, in.readInt());
        assertEquals("fee5", in.readUTF());
        assertEquals(1, in.readLong());
        // Unmarking fee5 takes the run speed back to its value before.
        map.onValueChanged("system.unmarkFee(5)", null);
        assertEquals(run, Share.getRunSpeed());
    }

    @Test
    public void distortionWavesTheMapRowsAndStartsAligned() throws Exception {
        open(false);
        // The map drawn before the distortion, to compare against.
        int[] still = frame();
        map.onValueChanged("world.distort(enhance)", null);
        assertEquals(0, get("fadeStep"));
        int[] start = frame();
        assertTrue("no wave yet: the map stays in place (the name above it may not)",
                java.util.Arrays.equals(still, 240 * 32, still.length, start, 240 * 32, start.length));
        // The wave is checked once fadeStep has reached 10, within 5 s.
        assertTrue(Emu.waitFor(() -> (Integer) get("fadeStep") == 10, 5000));
        int[] waved = frame();
        int shifted = 0;
        // Row y starts at y*240 in the row-major pixel array. More than 160 of the 320 rows must
        // differ.
        for (int y = 0; y < 320; y++) {
            if (!java.util.Arrays.equals(still, y * 240, y * 240 + 240, waved, y * 240, y * 240 + 240)) {
                shifted++;
            }
        }
        assertTrue("most rows move", shifted > 160);
    }

    @Test
    public void scriptsMoveThePlayerWithNoArgumentsPanOnAMapNoTallerThanTheScreenAndTurnBirdsOff() throws Exception {
        open(true);
        int x = player().getX();
        map.onValueChanged("player.move()", null);
        // The step adds heroWalkSpeed to x, so the player faces right when this map opens.
        assertEquals("a step the way the player faces", x + Share.heroWalkSpeed, player().getX());
        map.onValueChanged("camera.moveTo(200,100,8)", null);
        // Once the pan has ended, panTargetX goes back to -1.
        assertTrue("the pan ends", Emu.waitFor(() -> (Integer) get("panTargetX") == -1, 3000));
        // Birds are turned on and then off in the same script.
        map.onValueChanged("world.setBirdEnabled(true);world.setBirdEnabled(false)", null);
        ((PausableTimer) get("birdTimer")).setRemaining(0);
        Thread.sleep(500);
        // The timer was set to 0 on the line above, so a bird would be due. After 500 ms the list
        // is still empty.
        assertEquals(0, ((java.util.Vector) get("birdList")).size());
    }

    @Test
    public void anNpcPatrollingToOneWaypointStaysThereAndASecondNpc78IsBuiltAgain() throws Exception {
        // Set before open, so the map is built with this NPC count.
        Share.npcCount = 80;
        open(false);
        Target npc = ((Target[]) get("npcs"))[0];
        // One waypoint 8 px left of the NPC. At 2 px a step, x goes from 160 to 152 in 4 steps.
        npc.addWaypoint(npc.getX() - 8, npc.getY());
        npc.stepSize = 2;
        npc.patrol = true;
        assertTrue(Emu.waitFor(() -> npc.getX() == 152, 2000));
        // After another 300 ms the NPC has not moved on: pathIndex is 0 and x is still 152.
        Thread.sleep(300);
        assertEquals(0, npc.pathIndex);
        assertEquals(152, npc.getX());
        addNpc(78, 300, 300);
        // The second marker with the same id builds an NPC at its own x of 340.
        assertEquals(340, addNpc(78, 340, 300).getX());
    }

    private Target addNpc(int id, int x, int y) {
        ImageSprite marker = new ImageSprite(x, y, 0);
        // filter runs the marker's label as a script, and that script adds NPC id and sets its
        // direction.
        marker.label = "element.addToNpc(" + id + ");npc.setDirection(down)";
        return (Target) map.filter(marker);
    }

    /** Two hit boxes side by side: 16 px wide from x-8, and 8 px wide from x+10. */
    private static CollisionSprite twoBoxes() {
        // A frame with one empty SpriteSet slot, used only for its hit boxes.
        Combo frame = new Combo(0, 0, 0, 0L, "", new SpriteSet[1]);
        frame.addHit(new Hit(-8, -8, 16, 8, ""));
        frame.addHit(new Hit(10, -8, 8, 8, ""));
        return new CollisionSprite(new Animation(new Combo[] {frame}, "two", "", -1, 0, null, null), 100, 100);
    }

    @Test
    public void aFrameWithTwoHitBoxesSlidesOnlyWhereBothFitAndGetsEachEventOnce() {
        // The sprite at 100,100 has boxes at x 92 to 108 and 110 to 118, both at y 92 to 100. The
        // first wall spans x 92 to 108 and ends at y 92, right above the left box. The other two
        // end at x 92 and start at x 118, flush with the boxes' outer sides.
        ObjectGroup layer = new ObjectGroup(10, 10, 32, 32, "walls");
        layer.addWall(new Hit(92, 60, 16, 32, ""));
        layer.addWall(new Hit(70, 60, 22, 60, ""));
        layer.addWall(new Hit(118, 60, 22, 60, ""));
        CollisionSprite sprite = twoBoxes();
        for (int i = 0; i < 2; i++) {
            // Two moves with no room to slide leave x at 100.
            sprite.moveWithCollision(layer, 1, 4, 16, 4, false, true, true);
        }
        assertEquals("a wall ahead of the left box and walls beside both: no slide", 100, sprite.getX());
        layer = new ObjectGroup(10, 10, 32, 32, "events");
        // The wall (y 60 to 92) and the zone (y 90 to 102) both span x 80 to 140 and so touch both
        // boxes. Each key must still reach the listener once.
        layer.addWall(new Hit(80, 60, 60, 32, "wall"));
        layer.addHit(new Hit(80, 90, 60, 12, "zone"));
        java.util.List<String> events = new java.util.ArrayList<>();
        sprite = twoBoxes();
        sprite.setListener((key, host) -> events.add(key));
        sprite.moveWithCollision(layer, 1, 4, 0, 0, false, true, false);
        assertEquals(java.util.Arrays.asList("wall", "zone"), events);
    }

    private int[] frame() {
        // Paints the map into a 240x320 image. With a scan length of 240, the pixel array is
        // row-major, with row y starting at y*240.
        Image image = Image.createImage(240, 320);
        map.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
