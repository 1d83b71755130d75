/*
 * A JUnit 4 runner that loads each test class again through a new EmuClassLoader before the normal
 * runner is built, so JUnit runs that copy. The static reload step hands its loader to the
 * instance through a static field. Before the tests run, run installs it as the class loader of
 * MIDletResourceLoader.
 */
package harness;

import java.io.File;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.util.MIDletResourceLoader;

/** Runs a test class inside a fresh emulator class loader, so the game's statics start anew for each class. */
public final class MicroEmuRunner extends BlockJUnit4ClassRunner {
    /**
     * Written by reload inside the super(...) call, which runs before the constructor body can set
     * instance fields, and read right after it.
     */
    private static EmuClassLoader loader;
    private final EmuClassLoader own;

    public MicroEmuRunner(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
        // Copied because the next runner built replaces the static field.
        own = loader;
    }

    private static Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            File tests = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The game classes default to a "classes" directory beside the test classes unless the
            // microemu.classes property is set. For example, target/test-classes leads to
            // target/classes.
            File classes = new File(System.getProperty("microemu.classes", new File(tests.getParentFile(), "classes").getPath()));
            loader = new EmuClassLoader(MicroEmuRunner.class.getClassLoader(), EmuClassLoader.url(classes), EmuClassLoader.url(tests));
            Emu.init();
            // Passing false loads the class through the new loader without running its static
            // initialisers yet.
            return Class.forName(testClass.getName(), false, loader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    public void run(RunNotifier notifier) {
        // Several runners may be built before any runs, so each one puts back its own loader just
        // before its tests start.
        MIDletResourceLoader.classLoader = own;
        super.run(notifier);
    }
}
