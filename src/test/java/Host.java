import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GloftNATM headless in MicroEmulator, as the host does, then stops its frame thread so a
 * test can run frames one at a time.
 */
final class Host {

    static GloftNATM start() throws Exception {
        return start(null);
    }

    /**
     * Starts with the application properties in settings ("Name: value" lines), if not null.
     */
    static GloftNATM start(String settings) throws Exception {
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        // A context with no UI display; the emulator asks it for input, display, fonts and
        // resources.
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            public InputStream getResourceAsStream(String n) {
                // Resources resolve through the running MIDlet's class, so this only works once
                // initMIDlet has set a current MIDlet.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }

            public boolean platformRequest(String u) {
                // Platform requests are always refused.
                return false;
            }
        };
        Common common = new Common(ctx);
        // The record store is kept in memory, so nothing saved leaks into another run.
        ArrayList args = new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--device",
                "device240/device.xml", "GloftNATM"));
        if (settings != null) {
            // Settings are written to a temporary JAD, removed when the JVM exits, and passed with
            // --propertiesjad.
            File f = File.createTempFile("natm", ".jad");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write(settings);
            w.close();
            args.add("--propertiesjad");
            args.add(f.getPath());
        }
        common.initParams(args, new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        GloftNATM m = (GloftNATM) MIDletBridge.getCurrentMIDlet();
        // Pausing stops the game's own frame thread, so only Host.frames advances the game.
        m.pauseApp();
        // the host draws the canvas once it is shown, on its own thread: that is done before any test frame
        for (int i = 0; i < 300 && Engine.graphics == null; i++) {
            Thread.sleep(10);
        }
        GloftNATM.engine.serviceRepaints();
        // Cleared, so frameCounter counts only frames run after start.
        Engine.frameCounter = 0;
        return m;
    }

    /**
     * Puts the actor standing at pixel (x, y), on the tier of the tile there, facing facing.
     */
    static void put(Actor a, int x, int y, int facing) {
        a.setPosition(Engine.toFixed(x), Engine.toFixed(y), 0);
        a.layer = Game.tileAt(x, y);
        a.facing = facing;
        // Bounds are computed at the new position, and the previous position is saved last, so the
        // next frame does not read a move from where the actor was.
        a.resetTo(0);
        a.computeBounds();
        a.savePrev();
    }

    /**
     * Runs n frames of 40 ms.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each step is 40 ms of game time: 25 frames make one second.
            GloftNATM.engine.step(40);
        }
    }

    /**
     * Holds a game key for n frames, then lets it go.
     */
    static void hold(int gameKey, int n) {
        Engine.keysDown[gameKey] = true;
        // Latched as well as down, so a key read as a single press acts on the first frame; only
        // keysDown is released afterwards.
        Engine.keysLatched[gameKey] = true;
        frames(n);
        Engine.keysDown[gameKey] = false;
    }

}
