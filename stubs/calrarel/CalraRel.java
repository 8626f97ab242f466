/*
 * Stand-in for the converter's runtime layer (calrarel), which no registry serves. Each call hands
 * on to MIDP as MicroEmulator serves it: record stores, the program's own jar, the canvas's key
 * handlers (through PublicKeys) and the console.
 */
package calrarel;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

public final class CalraRel {
    public static PrintStream out = System.out;

    private CalraRel() {
    }

    /** Static initialiser hook: a class reports its tag when it is loaded. */
    public static void classLoaded(String tag) {
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static String[] listRecordStores(String owner) {
        return RecordStore.listRecordStores();
    }

    /** Reads a resource of the program's own jar; the class given is the caller's, not the jar's. */
    public static InputStream getResourceAsStream(Class caller, String path, String owner) {
        return CalraRel.class.getResourceAsStream(path);
    }

    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyPressed(keyCode);
        }
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyReleased(keyCode);
        }
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyRepeated(keyCode);
        }
    }

    /** Lets the layer take a command before the listener; this layer takes none. */
    public static boolean previewCommandAction(CommandListener listener, Command command,
            Displayable displayable) {
        return false;
    }
}
