package unnamed;

import cyrotor.game.system.Startup;
import harness.Emu;

/** Starts the game in the emulator and puts a scene on its canvas, as the game itself does with setScene. */
final class Game {
    private Game() {
    }

    static Startup start() throws Exception {
        Emu.clearRms();
        return Emu.startMIDlet(Startup.class);
    }

    static Scene scene() {
        return Display.getInstance().scene;
    }

    static boolean showing(Class<?> type, long millis) throws InterruptedException {
        return Emu.waitFor(() -> type.isInstance(scene()) && !Display.getInstance().continuousRepaint, millis);
    }

    /** Shows the scene once the current one has loaded, and waits until it has loaded too. */
    static <T extends Scene> T show(T next) throws InterruptedException {
        Emu.waitFor(() -> !Display.getInstance().continuousRepaint, 10000);
        Display.getInstance().setScene(next);
        Emu.waitFor(() -> scene() == next && !Display.getInstance().continuousRepaint, 20000);
        return next;
    }
}
