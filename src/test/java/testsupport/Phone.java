package testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless phone, in this JVM (system class loader, record
 * stores in memory), with the given app properties as its JAD, and hands back the running MIDlet.
 */
public final class Phone {
    private Phone() {
    }

    public static MIDlet start(String midletClass, Properties jad) throws Exception {
        File file = File.createTempFile("phone", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for (Enumeration e = jad.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.write(key + ": " + jad.getProperty(key) + "\n");
        }
        out.close();
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--appclassloader", "system", midletClass, "--propertiesjad",
                file.getPath()});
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
