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

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;

import unnamed.ChatItem;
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
    /** Records put in the phone before the next start (see storeUser), or null. */
    public static Runnable stored;
    /** Whether the user storeUser keeps has auto sign-in on (settings key 5). */
    public static boolean autoSignIn;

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
        midlet = (Main) Phone.start(Main.class.getName(), jad, stored);
        Phone.await("the main canvas", new Phone.Condition() {
            public boolean holds() {
                return midlet.display != null && midlet.display.getCurrent() instanceof MainCanvas;
            }
        });
        canvas = (MainCanvas) midlet.display.getCurrent();
        // a user's first key comes after the start's one-time setup (its popup) is done
        final java.lang.reflect.Field starting = MainCanvas.class.getDeclaredField("startupPending");
        starting.setAccessible(true);
        Phone.await("the start", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !starting.getBoolean(canvas);
            }
        });
        return canvas;
    }

    /**
     * Before the next start, the phone holds what the program stores for a user who connected and
     * signed in before: the settings (store "46": user, password, remember on, auto sign-in off)
     * and the server's session record "25".
     */
    public static void storeUser(final String user, final String password) {
        stored = new Runnable() {
            public void run() {
                ChatItem settings = new ChatItem();
                settings.put(new ChatItem((short) 1, user));
                settings.put(new ChatItem((short) 2, password));
                settings.put(new ChatItem((short) 3, ""));
                settings.put(new ChatItem((short) 4, ""));
                settings.put(new ChatItem((short) 5, autoSignIn ? 1 : 0));
                settings.put(new ChatItem((short) 6, "en-US"));
                settings.put(new ChatItem((short) 7, 0));
                settings.put(new ChatItem((short) 8, 1));
                settings.put(new ChatItem((short) 9, ""));
                MainCanvas.userSettings = settings;
                MainCanvas.saveUserSettings();
                MainCanvas.saveString("25", "session");
            }
        };
    }

    /** A key press on the canvas, through the runtime layer's key hook. */
    public static void press(int keyCode) throws Exception {
        Phone.await("the canvas shown", new Phone.Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        });
        canvas.serviceRepaints();
        canvas.keyPressed(keyCode);
    }

    /**
     * Fires the command of the shown screen whose label is the given text id's text, once the
     * screen shows it (the canvas binds its soft keys when it paints).
     */
    public static void command(int textId) throws Exception {
        command(textId, null);
    }

    /** The command of the screen whose label is the given text, or null. */
    public static Command shownCommand(Displayable shown, String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    /** As command(textId), picked from the phone's command menu, which is on screen as it runs. */
    public static void command(int textId, final Displayable menu) throws Exception {
        final String label = com.quavovia.Roshan.UiUtils.getString(textId);
        final Command[] found = new Command[1];
        final Displayable[] shown = new Displayable[1];
        Phone.await("command " + label, new Phone.Condition() {
            public boolean holds() throws Exception {
                shown[0] = midlet.display.getCurrent();
                found[0] = shownCommand(shown[0], label);
                if (found[0] != null) {
                    return true;
                }
                // a paint in progress may have cleared the request that binds them; ask again
                canvas.repaintWithFlag(Integer.MAX_VALUE);
                return false;
            }
        });
        if (menu != null) {
            midlet.display.setCurrent(menu);
            Phone.await("the menu", new Phone.Condition() {
                public boolean holds() {
                    return midlet.display.getCurrent() == menu;
                }
            });
        }
        canvas.commandAction(found[0], shown[0]);
    }

    /** From the welcome screen (or view 43, connected): connect, the login form, user name and password (= user), sign in. */
    public static void signIn(String user) throws Exception {
        if (MainCanvas.screenId != 43) {
            screen(49);
            press(FIRE);
        }
        form(43);
        press(FIRE);
        form(15);
        press(FIRE);
        type(user);
        press(DOWN);
        press(FIRE);
        type(user);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        Phone.await("signed in", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && canvas.buddyList.size() > 0;
            }
        });
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static void screen(final int id) throws Exception {
        Phone.await("screen " + id, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == id;
            }
        });
    }

    /** Waits for a form screen and (the paint builds it) a moment for its rows. */
    public static void form(final int id) throws Exception {
        Phone.await("form " + id, new Phone.Condition() {
            public boolean holds() {
                if (MainCanvas.screenId == id && canvas.currentForm != null && canvas.currentForm.screenType == id) {
                    return true;
                }
                // the paint builds the form; a paint in progress may have cleared the request
                canvas.repaintWithFlag(Integer.MAX_VALUE);
                return false;
            }
        });
    }

    /** Types into the text box on show and confirms it. */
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

    /** Picks the item labelled with the text id in the menu on top. */
    public static void pick(int textId) throws Exception {
        pick(com.quavovia.Roshan.UiUtils.getString(textId));
    }

    /** The program's network engine. */
    public static Config engine() throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("dispatcher");
        f.setAccessible(true);
        return (Config) f.get(canvas);
    }

    /** Waits until the engine has the replies to the requests with these codes. */
    public static void answered(final int... codes) throws Exception {
        Phone.await("the replies", new Phone.Condition() {
            public boolean holds() throws Exception {
                for (int i = 0; i < codes.length; i++) {
                    if (engine().awaitsReply((short) codes[i])) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Picks the item with that label in the menu on top. */
    public static void pick(final String label) throws Exception {
        Phone.await("menu item " + label, new Phone.Condition() {
            public boolean holds() {
                Menu m = canvas.lastItem();
                for (int i = 0; m != null && i < m.getItemCount(); i++) {
                    if (label.equals(m.getLabel(i))) {
                        m.selectedIndex = i;
                        return true;
                    }
                }
                return false;
            }
        });
        command(278);
    }

    /** Waits for the program to show this view (MainCanvas.screenId) with no popup over it. */
    public static void await(final int view) throws Exception {
        Phone.await("view " + view, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == view && canvas.activePopup == null && midlet.display.getCurrent() == canvas;
            }
        });
    }

    /** Goes to the contact list tab (open chats menu) and moves its selection to the row showing that name (a contact or a group). */
    public static void selectRow(final String name) throws Exception {
        if (MainCanvas.screenId != 10) {
            press(Canvas.KEY_POUND);
            pick(128);
        }
        screen(10);
        for (int i = 0; i < 30; i++) {
            final unnamed.ChatItem row = canvas.buddyList.findItem(canvas.buddyList.getSelectedIndex());
            if (name.equals(caption(row))) {
                return;
            }
            press(i < 15 ? DOWN : UP);
        }
        throw new AssertionError("no row " + name);
    }

    /** What a contact list row shows: a group's name, a home or link row's label, else the name. */
    private static String caption(unnamed.ChatItem r) {
        return r.rowKind == 0 ? r.groupName : r.rowKind == 6 || r.rowKind == 7 ? r.label : r.displayName;
    }

    /** The contact list as shown: own row, home and link rows, groups, contacts as name/presence. */
    public static String rows() {
        StringBuffer b = new StringBuffer();
        synchronized (canvas.buddyList) {
            for (int i = 0; i < canvas.buddyList.size(); i++) {
                unnamed.ChatItem r = canvas.buddyList.findItem(i);
                b.append(caption(r)).append(r.rowKind == 1 ? "/" + r.presence : "").append(' ');
            }
        }
        return b.toString().trim();
    }

    public static void awaitRows(final String expected) throws Exception {
        Phone.await(expected, new Phone.Condition() {
            public boolean holds() {
                canvas.repaintWithFlag(Integer.MAX_VALUE);
                return rows().equals(expected);
            }
        });
    }

    /** The row of the shown form with this caption (a text id, or the row's text) and row type. */
    public static int row(Object caption, int type) throws Exception {
        String text = caption instanceof String ? (String) caption : com.quavovia.Roshan.UiUtils.getString(((Integer) caption).intValue());
        form(MainCanvas.screenId);
        unnamed.ScrollableMenu form = canvas.currentForm;
        for (int i = 0; i < form.getEntryCount(); i++) {
            if (form.getEntryType(i) == type && (text.equals(form.getEntryTitle(i)) || text.equals(form.getEntryText(i)))) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " on view " + MainCanvas.screenId);
    }

    /** Presses a button or link of the shown form. */
    public static void push(int caption, int type) throws Exception {
        focus(row(new Integer(caption), type));
        fire();
    }

    /** FIRE, once the soft keys of what is shown are bound (at paint). */
    public static void fire() throws Exception {
        canvas.repaintWithFlag(Integer.MAX_VALUE);
        press(FIRE);
    }

    /** Moves the focus of the shown form to a row with the arrow keys, as a user does. */
    public static void focus(int row) throws Exception {
        for (int i = 0; i < 60 && canvas.currentForm.getSelectedIndex() != row; i++) {
            press(canvas.currentForm.getSelectedIndex() < row ? DOWN : UP);
        }
    }

    /** Types into a field (type 0 text, 9 phone number) of the shown form; FIRE opens its box. */
    public static void fill(Object caption, int type, String text) throws Exception {
        focus(row(caption, type));
        press(FIRE);
        type(text);
    }

    /**
     * Hands the engine a line of a room (kind 3) or group chat (kind 2) as if it had been under way
     * when the user left it, and waits until the engine has handled it.
     */
    public static void lateLine(String name, int kind) throws Exception {
        ChatItem late = new ChatItem((short) 2011);
        late.put(new ChatItem((short) 0, 2011));
        late.put(new ChatItem((short) 1, name));
        late.put(new ChatItem((short) 2, kind));
        late.put(new ChatItem((short) 4, "late"));
        final Config engine = engine();
        synchronized (engine) {
            engine.receiveQueue.addElement(late);
            engine.notify();
        }
        Phone.await("the late line handled", new Phone.Condition() {
            public boolean holds() {
                return engine.receiveQueue.isEmpty();
            }
        });
        Thread.sleep(200);
    }
}
