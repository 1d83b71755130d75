/*
 * Builds one headless MicroEmulator for the test JVM, with in-memory record stores and resources
 * taken from the MIDlet class loader. init must run first, since every other method uses `common`.
 * startMIDlet builds and starts a MIDlet under a fresh thread context and waits for its queued UI
 * work. press and hold inject button events and then wait on the event queue, so assertions see
 * their effect. clearRms and destroy reset state between tests.
 */
package harness;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** One headless MicroEmulator per JVM (a 240x320 device, record stores in memory), with helpers to start a MIDlet and press keys. */
public final class Emu {
    private static Common common;

    private Emu() {
    }

    /**
     * Synchronized with a null check, so repeated or concurrent calls build the emulator once.
     */
    static synchronized void init() {
        if (common != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public boolean platformRequest(String url) { return false; }

            public InputStream getResourceAsStream(String name) {
                // ClassLoader resource names take no leading slash, so one is stripped.
                return MIDletResourceLoader.classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }
        };
        common = new Common(ctx);
        // Record stores in memory, a resizable 240x320 device.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }

    /**
     * The cast holds because init chose the memory record store.
     */
    public static void clearRms() {
        ((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
    }

    @SuppressWarnings("unchecked")
    public static <T extends MIDlet> T startMIDlet(Class<T> cls) throws Exception {
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        MIDletContext ctx = new MIDletContext();
        // The context is on this thread while the MIDlet is built and started; getMIDletAccess is
        // read after construction, and finally detaches it even if construction throws.
        MIDletBridge.setThreadMIDletContext(ctx);
        try {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            T m = cls.getDeclaredConstructor().newInstance();
            ctx.getMIDletAccess().startApp();
            common.getLauncher().setCurrentMIDlet(m);
            common.notifyImplementationMIDletStart();
            // Returns only after display work the MIDlet queued on start has run.
            awaitEvents();
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    public static void awaitEvents() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs after events queued before it, so the latch marks the queue drained.
        // The wait is capped at 5 s and its result is not checked.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    /** A short press of a device button, as long as a player holds a key: LEFT RIGHT UP DOWN SELECT SOFT1 SOFT2 0-9 ASTERISK POUND. */
    public static void press(String name) throws InterruptedException {
        // 100 ms is under the Display's 110 ms frame period.
        hold(name, 100);
    }

    /** Presses a device button, holds it for the given time and lets go. */
    public static void hold(String name, long millis) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // Buttons are matched by exact name; an unknown name throws.
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                input.buttonPressed(b, '\0');
                Thread.sleep(millis);
                input.buttonReleased(b, '\0');
                // Pauses after release, then waits on the event queue, so both events are
                // delivered before the caller continues.
                Thread.sleep(80);
                awaitEvents();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** Waits until the condition holds, up to the given time. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and checks at least once; false once the deadline passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public static void destroy(MIDlet m) throws Exception {
        // destroyApp(true) runs only for a MIDlet with a context; the launcher becomes current
        // again either way.
        if (MIDletBridge.getMIDletContext(m) != null) {
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
        }
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }
}
