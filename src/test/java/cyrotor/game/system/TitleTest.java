/*
 * Drives GameScreen through the emulator with key presses as a player would, starting each test
 * from a title opened in mode 2, on the menu. choose steps the cursor down from its current entry
 * and presses SELECT. The tests check the current scene, the page, the wrapped lines,
 * AudioManager's state and the record store.
 */
package cyrotor.game.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import harness.Emu;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import unnamed.Game;
import unnamed.GameTest;
import unnamed.RolePlayingCanvas;

/** The title's entries, chosen with the keys as a player does. */
public class TitleTest extends GameTest {
    private GameScreen title;

    @Before
    public void showTitle() throws Exception {
        title = Game.show(new GameScreen(2));
    }

    /**
     * Counts from the cursor's current entry, which stays put after leaving a page.
     */
    private void choose(int entry) throws InterruptedException {
        for (int i = 0; i < entry; i++) {
            Emu.press("DOWN");
        }
        Emu.press("SELECT");
    }

    @Test
    public void newGameStartsTheDreamPrologue() throws Exception {
        choose(0);
        assertTrue(Game.scene() instanceof RolePlayingCanvas);
    }

    @Test
    public void continueRefusesAnEmptySlot() throws Exception {
        Share.slots[0] = null;
        choose(1);
        // Slot 0 is empty, so SELECT leaves the title on page 1.
        Emu.press("SELECT");
        assertSame(title, Game.scene());
        assertEquals(1, title.page);
    }

    @Test
    public void musicVolumeIsKeptInTheRecordStore() throws Exception {
        AudioManager.setMuted(true);
        choose(2);
        // From muted, level 0 goes to 1 and unmutes, then 2, volume 50.
        Emu.press("RIGHT");
        Emu.press("RIGHT");
        assertTrue("music on", !AudioManager.isMuted());
        RecordStore store = RecordStore.openRecordStore("audio_VFdPRg==", false);
        byte[] kept = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, kept[0]);
        assertEquals(50, kept[1]);
        // Level 2 goes to 1, volume 25, then 0, which mutes.
        Emu.press("LEFT");
        Emu.press("LEFT");
        assertTrue("muted again at level 0", AudioManager.isMuted());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndTheRightSoftKeyGoesBack() throws Exception {
        choose(3);
        assertEquals(3, title.page);
        assertTrue(Share.helpText.startsWith(title.lines[0]));
        Emu.press("SOFT2");
        assertEquals(0, title.page);
        // The cursor is still at 3, so one step down reaches 4, about.
        choose(1);
        assertEquals(4, title.page);
        assertTrue(Share.aboutText.startsWith(title.lines[0]));
    }

    @Test
    public void afterTheEndingTheAboutTextComesFirst() throws Exception {
        GameScreen end = Game.show(new GameScreen(3));
        assertEquals(4, end.page);
        Emu.press("SELECT");
        assertEquals(0, end.page);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(5);
        // Exiting ends the MIDlet; the test polls up to 3 s for the current MIDlet to change.
        assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
    }
}
