package unnamed;

import cyrotor.game.system.Startup;
import harness.Emu;

/** Starts the game in the emulator and puts a scene on its canvas, as the game itself does with setScene. */
public final class Game {
    private Game() {
    }

    public static Startup start() throws Exception {
        Emu.clearRms();
        return Emu.startMIDlet(Startup.class);
    }

    /** Stops the game loop, lets its last frame end, then destroys the MIDlet (no frame left over to end the next test's game). */
    public static void stop(Startup midlet) throws Exception {
        Display canvas = Display.getInstance();
        canvas.pause();
        // Waits up to 3 s for the game thread to finish its frame; a timeout is not reported and
        // destroy goes ahead anyway.
        Emu.waitFor(() -> canvas.threadCount == 0, 3000);
        Emu.destroy(midlet);
    }

    public static Scene scene() {
        return Display.getInstance().scene;
    }

    public static boolean showing(Class<?> type, long millis) throws InterruptedException {
        // A scene counts as shown only once its loading has finished, not as soon as it is set.
        return Emu.waitFor(() -> type.isInstance(scene()) && !Display.getInstance().loading, millis);
    }

    /** Shows the scene once the current one has loaded, and waits until it has loaded too. */
    public static <T extends Scene> T show(T next) throws InterruptedException {
        // Waits for the current scene to finish loading, so it is not replaced while half loaded.
        Emu.waitFor(() -> !Display.getInstance().loading, 10000);
        Display.getInstance().setScene(next);
        // Loading a map or fight can take long, so this wait is up to 20 s; a timeout still
        // returns the scene.
        Emu.waitFor(() -> scene() == next && !Display.getInstance().loading, 20000);
        return next;
    }
}
