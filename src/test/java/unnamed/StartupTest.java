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
    private static boolean showing(Class<?> scene) {
        return scene.isInstance(Display.getInstance().scene);
    }

    @Test
    public void startShowsLogosThenIntroThenTitleAfterSoftKey() throws Exception {
        Emu.clearRms();
        Startup midlet = Emu.startMIDlet(Startup.class);
        try {
            assertTrue(showing(LogoCanvas.class));
            assertTrue("logos lead to the intro", Emu.waitFor(() -> showing(IntroScreen.class), 10000));
            Thread.sleep(1500);
            Emu.press("SOFT1");
            assertTrue("the music prompt leads to the title", Emu.waitFor(() -> showing(GameScreen.class), 5000));
        } finally {
            Emu.destroy(midlet);
        }
    }
}
