package testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts a MIDlet in MicroEmulator's headless phone, in this JVM (system class loader, record
 * stores in memory), with the given app properties as its JAD, and hands back the running MIDlet.
 */
public final class Phone {
    private Phone() {
    }

    public static MIDlet start(String midletClass, Properties jad) throws Exception {
        return start(midletClass, jad, null);
    }

    /** As above; stored runs once the phone's record stores are up, before the MIDlet starts. */
    public static MIDlet start(String midletClass, Properties jad, Runnable stored)
            throws Exception {
        File file = File.createTempFile("phone", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for (Enumeration e = jad.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.write(key + ": " + jad.getProperty(key) + "\n");
        }
        out.close();
        MIDletBridge.setCurrentMIDlet(null);
        // Headless.main's steps, with room for the stored records before the MIDlet starts
        Headless headless = new Headless();
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(headless);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader",
                "system", midletClass, "--propertiesjad", file.getPath()})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                        true, false), J2SEDevice.class);
        if (stored != null) {
            stored.run();
        }
        common.initMIDlet(true);
        for (int i = 0; i < 100; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals(midletClass)) {
                return midlet;
            }
            Thread.sleep(50);
        }
        throw new IOException("MIDlet " + midletClass + " did not start");
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
