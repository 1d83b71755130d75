/*
 * Drives the MIDlet from launch through the logo and intro scenes to the title screen, pressing
 * the left soft key once the music prompt is up.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import cyrotor.game.system.GameScreen;
import cyrotor.game.system.IntroScreen;
import cyrotor.game.system.LogoCanvas;
import cyrotor.game.system.Startup;
import harness.Emu;
import harness.MicroEmuRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MicroEmuRunner.class)
public class StartupTest {
    @Test
    public void startShowsLogosThenIntroThenTitleAfterSoftKey() throws Exception {
        Startup midlet = Game.start();
        try {
            assertTrue(Game.scene() instanceof LogoCanvas);
            assertTrue("logos lead to the intro", Game.showing(IntroScreen.class, 10000));
            // Gives the intro time to show its prompt before the key press.
            Thread.sleep(1500);
            Emu.press("SOFT1");
            assertTrue("the music prompt leads to the title", Game.showing(GameScreen.class, 5000));
        } finally {
            // Stops the MIDlet even if a check fails, so later tests start clean.
            Game.stop(midlet);
        }
    }
}
