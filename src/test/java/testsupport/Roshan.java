package testsupport;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import chatserver.ChatServer;

import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;

/**
 * Starts the main program (com.quavovia.Roshan.Main) in the headless phone with roshan.jad's
 * properties, pointed at a stand-in chat server on a free loopback port, and works its screens as
 * a user would: keys and soft-key commands by their labels. Each test class runs in a JVM of its
 * own (see the pom), since the program keeps its state in statics.
 */
public final class Roshan {
    public static ChatServer server;
    public static Main midlet;
    public static MainCanvas canvas;

    private Roshan() {
    }

    /** Starts the server, then the program; extra app properties as key, value pairs. */
    public static MainCanvas start(String... properties) throws Exception {
        if (server == null) {
            server = new ChatServer(0);
            server.start();
        }
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("roshan.jad");
        jad.load(in);
        in.close();
        jad.setProperty("Chat-Server", "127.0.0.1:" + server.getPort());
        jad.setProperty("Web-Base", "http://127.0.0.1:" + server.getPort() + "/");
        for (int i = 0; i < properties.length; i += 2) {
            jad.setProperty(properties[i], properties[i + 1]);
        }
        midlet = (Main) Phone.start(Main.class.getName(), jad);
        Phone.await("the main canvas", new Phone.Condition() {
            public boolean holds() {
                return midlet.display != null && midlet.display.getCurrent() instanceof MainCanvas;
            }
        });
        canvas = (MainCanvas) midlet.display.getCurrent();
        return canvas;
    }

    /** A key press on the canvas, through the runtime layer's key hook. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    /** Fires the command of the shown screen whose label is the given text id's text. */
    public static void command(int textId) throws Exception {
        Displayable shown = midlet.display.getCurrent();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(shown);
        String label = com.quavovia.Roshan.UiUtils.getString(textId);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                canvas.commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }
}
