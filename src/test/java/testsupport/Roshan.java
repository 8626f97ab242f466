package testsupport;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import chatserver.ChatServer;

import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import unnamed.Menu;
import unnamed.ScrollableMenu;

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
        // the soft keys are bound at paint
        canvas.repaintWithFlag(Integer.MAX_VALUE);
        canvas.serviceRepaints();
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

    /** Waits for the program to show this view (MainCanvas.screenId) with no popup over it. */
    public static void await(final int view) throws Exception {
        Phone.await("view " + view, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == view && canvas.activePopup == null && midlet.display.getCurrent() == canvas;
            }
        });
    }

    /** The row of the shown form with this caption (a text id, or the row's text) and row type. */
    public static int row(Object caption, int type) throws Exception {
        String text = caption instanceof String ? (String) caption : UiUtils.getString(((Integer) caption).intValue());
        Phone.await("the form's paint", new Phone.Condition() {
            public boolean holds() {
                return canvas.contactList != null && canvas.contactList.screenType == MainCanvas.screenId;
            }
        });
        ScrollableMenu form = canvas.contactList;
        for (int i = 0; i < form.getEntryCount(); i++) {
            if (form.getEntryType(i) == type && (text.equals(form.getEntryTitle(i)) || text.equals(form.getEntryText(i)))) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " on view " + MainCanvas.screenId);
    }

    /** Types into a field of the shown form (text null: ticks a box) with its Edit command. */
    public static void fill(Object caption, int type, String text) throws Exception {
        focus(row(caption, type));
        command(106);
        if (text != null) {
            type(text);
        }
    }

    /** Types into the text box the program shows, and confirms. */
    public static void type(String text) throws Exception {
        Phone.await("a text box", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) midlet.display.getCurrent();
        box.setString(text);
        command(88);
        Phone.await("the text box gone", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() != box;
            }
        });
    }

    /** Presses a button or link of the shown form. */
    public static void push(int caption, int type) throws Exception {
        focus(row(new Integer(caption), type));
        fire();
    }

    /** FIRE, once the soft keys of what is shown are bound (at paint). */
    public static void fire() {
        canvas.repaintWithFlag(Integer.MAX_VALUE);
        canvas.serviceRepaints();
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Moves the focus of the shown form to a row with the arrow keys, as a user does. */
    private static void focus(int row) {
        for (int i = 0; i < 60 && canvas.contactList.getSelectedIndex() != row; i++) {
            press(canvas.getKeyCode(canvas.contactList.getSelectedIndex() < row ? Canvas.DOWN : Canvas.UP));
        }
        // the soft keys follow the focused row at the next paint
        canvas.repaintWithFlag(Integer.MAX_VALUE);
        canvas.serviceRepaints();
    }

    /** Signs in from the first start's screens (49, 43, the login form 15) and waits for the contacts. */
    public static void signIn(String user) throws Exception {
        await(49);
        fire();
        await(43);
        push(183, 5);
        fill(new Integer(328), 0, user);
        fill(new Integer(227), 1, user);
        push(183, 5);
        Phone.await("signed in", new Phone.Condition() {
            public boolean holds() {
                return com.quavovia.Roshan.Config.enabled;
            }
        });
        await(10);
    }

    /** Picks the item with this label (text id) in the menu on top, with the arrow keys and FIRE. */
    public static void pick(int textId) throws Exception {
        Menu menu = canvas.lastItem();
        String label = UiUtils.getString(textId);
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (label.equals(menu.getLabel(i))) {
                for (int n = 0; n < 30 && menu.selectedIndex != i; n++) {
                    press(canvas.getKeyCode(menu.selectedIndex < i ? Canvas.DOWN : Canvas.UP));
                }
                fire();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in menu " + menu.getTitle());
    }
}
