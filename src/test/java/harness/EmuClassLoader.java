/*
 * A MIDlet class loader over two directory URLs, one for the game classes and one for the test
 * classes. It leaves a class to the parent when the base rule says so, when it is in the harness
 * package, or when neither directory has its class file. Test classes found under the test URL are
 * defined straight from their bytes here, and game classes go to the base loader's own findClass.
 */
package harness;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.microemu.app.classloader.MIDletClassLoader;

/** Loads the game's classes as MicroEmulator does (instrumented); JUnit, the emulator and test classes stay shared. */
final class EmuClassLoader extends MIDletClassLoader {
    /**
     * The test directory's URL as text, kept as a prefix to tell which of the two URLs a found
     * class file came from.
     */
    private final String testClasses;

    EmuClassLoader(ClassLoader appLoader, URL classes, URL testClasses) {
        super(appLoader);
        addURL(classes);
        addURL(testClasses);
        this.testClasses = testClasses.toString();
    }

    @Override
    public boolean classLoadByParent(String name) {
        // Harness classes stay with the parent, so the runner and Emu are one copy shared with the
        // outside. A class neither URL holds, such as a JUnit or JDK class, also goes to the
        // parent.
        return super.classLoadByParent(name) || name.startsWith("harness.") || findResource(getClassResourceName(name)) == null;
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        URL url = findResource(getClassResourceName(name));
        // Only class files under the test URL are defined here, without passing through the base
        // loader. A class from the game directory falls through to super.findClass below.
        if (!classLoadByParent(name) && url != null && url.toString().startsWith(testClasses)) {
            try (InputStream in = url.openStream()) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return super.findClass(name);
    }

    /**
     * The checked MalformedURLException becomes an unchecked IllegalStateException, so this can be
     * called inline in constructor arguments.
     */
    static URL url(java.io.File dir) {
        try {
            return dir.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
