/*
 * Registers MicroEmulator's J2SE device once per JVM with this class as its context, so tests can
 * create Font and Image objects. No window is opened.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Sets up MicroEmulator's default device without a window, so tests can use Font and Image. */
final class TestDevice implements EmulatorContext {
    /**
     * Guarded by the synchronized init, so concurrent callers set the device only once.
     */
    private static boolean ready;
    private final FontManager fonts = new J2SEFontManager();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);

    static synchronized void init() {
        if (!ready) {
            // Set before the device is created, so AWT classes load in headless mode.
            System.setProperty("java.awt.headless", "true");
            J2SEDevice device = new J2SEDevice();
            DeviceFactory.setDevice(device);
            device.init(new TestDevice());
            ready = true;
        }
    }

    /**
     * Null is returned for the display component and the input method because no window or input
     * method is created.
     */
    public DisplayComponent getDisplayComponent() { return null; }
    public InputMethod getDeviceInputMethod() { return null; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
}
