/*
 * Drives alice's client against a simulated bob and reads what each side receives. Sent text comes
 * out at bob as 1002 messages, and bob's replies go in as 1002 messages. The lines helper reads a
 * chat tab's private line list by reflection to see what alice's screen holds, drawing text pieces
 * as text and any other piece as "[]". All tests share the session and the chat tab that signIn
 * and openChat reach, so the tab counts and line order they check build on one another.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.CachedEntry;
import unnamed.ChatItem;
import unnamed.ConversationList;

/** Jobs 10, 11 and 25: chat with a contact both ways, emoticons and text styles, switching and closing chats. */
public class ChatTest {
    /**
     * Set once by signIn and shared by all tests.
     */
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        bob = new Peer("bob");
        Phone.await("bob online", new Phone.Condition() {
            public boolean holds() {
                // The canvas is repainted on each poll before the list is read, as in the other
                // conditions here that look at the buddy list.
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return Roshan.canvas.buddyList.size() == 5 && Roshan.canvas.buddyList.findItem(4).presence == 1;
            }
        });
    }

    /** The chat with bob, opened from his row: contact menu, Chat. */
    private static CachedEntry openChat() throws Exception {
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(237);
        Roshan.screen(6);
        // Returns the selected tab, since opening the chat leaves bob's conversation selected.
        return Roshan.canvas.conversationList.getEntry(Roshan.canvas.conversationList.selectedIndex);
    }

    /** The text of a chat's lines, pictures as "[]". */
    static String lines(CachedEntry chat) throws Exception {
        // The chat's lines live in a private field, so reflection is the only way to read them.
        Field f = CachedEntry.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer b = new StringBuffer();
        // Holds the entry's monitor while walking both vectors, so the walk does not interleave
        // with other code that synchronizes on the same entry.
        synchronized (chat) {
            Vector lines = (Vector) f.get(chat);
            for (int i = 0; i < lines.size(); i++) {
                // Each line is an Object[] whose slot 0 holds the Vector of its pieces, for
                // example "see " followed by a picture.
                Vector pieces = (Vector) ((Object[]) lines.elementAt(i))[0];
                for (int j = 0; j < pieces.size(); j++) {
                    // Any piece that is not a String becomes "[]", so "see " plus an emoticon
                    // picture reads as "see []".
                    b.append(pieces.elementAt(j) instanceof String ? pieces.elementAt(j) : "[]");
                }
                b.append('\n');
            }
        }
        return b.toString();
    }

    /**
     * Opens the message box with 342, waits for the TextBox to become current, and fills it in. It
     * does not send; the caller sends with 281.
     */
    static void write(String text) throws Exception {
        Roshan.command(342);
        Phone.await("the message box", new Phone.Condition() {
            public boolean holds() {
                return Roshan.midlet.display.getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        ((javax.microedition.lcdui.TextBox) Roshan.midlet.display.getCurrent()).setString(text);
    }

    @Test
    public void chatBothWays() throws Exception {
        final CachedEntry chat = openChat();
        assertEquals("bob", chat.getContactName());
        write("hello bob");
        Roshan.command(281);
        // Bob sees the sent text under key 4 of the 1002 he receives.
        assertEquals("hello bob", bob.await(1002).getStringValue((short) 4));
        // The text goes in at index 3, the same layout the other tests use for an incoming line.
        bob.send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "hi alice", null, new Integer(1), new Integer(-1)});
        Phone.await("bob's line", new Phone.Condition() {
            public boolean holds() throws Exception {
                return lines(chat).indexOf("hi alice") >= 0;
            }
        });
        // Comparing the two indexOf positions proves that alice's line is listed before bob's
        // reply.
        assertTrue(lines(chat), lines(chat).indexOf("hello bob") < lines(chat).indexOf("hi alice"));
        // the server's reply to the sent message opens no chat of its own
        assertEquals(3, Roshan.canvas.conversationList.entries.size());
        // Cancel comes from the phone's menu (the box has more than two commands): the chat again
        write("not sent");
        Roshan.command(29, new javax.microedition.lcdui.List("", javax.microedition.lcdui.List.IMPLICIT));
        Phone.await("the chat again", new Phone.Condition() {
            public boolean holds() {
                return Roshan.midlet.display.getCurrent() == Roshan.canvas;
            }
        });
    }

    @Test
    public void emoticonAndStyle() throws Exception {
        final CachedEntry chat = openChat();
        write("see ");
        Roshan.command(154);
        Roshan.screen(7);
        // the picker asks the server for the highlighted emoticon's picture
        Phone.await("the picture", new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                // Waits until the canvas holds an entry named by the highlighted emoticon's text,
                // meaning its picture has arrived.
                return Roshan.canvas.findEntry(Roshan.canvas.emoticonPicker.getSelectedText()) != null;
            }
        });
        // The name is read before 153, so the later asserts know which emoticon went into the
        // text.
        String emoticon = Roshan.canvas.emoticonPicker.getSelectedText();
        Roshan.command(153);
        Roshan.command(60);
        Roshan.screen(59);
        // Three RIGHT presses on screen 59 before 278. The assertion on key 7 below expects 3 in
        // the sent message.
        Roshan.press(Roshan.RIGHT);
        Roshan.press(Roshan.RIGHT);
        Roshan.press(Roshan.RIGHT);
        Roshan.command(278);
        Roshan.command(281);
        ChatItem m = bob.await(1002);
        assertEquals("see " + emoticon, m.getStringValue((short) 4));
        assertEquals(3, m.getInt((short) 7));
        // In the chat the emoticon's text is shown as a picture piece, so the line ends "see []".
        assertTrue(lines(chat), lines(chat).endsWith("see []\n"));
        // bob's emoticon is a picture too, also when he types its shortcut
        String shortcut = emoticon.equals("smile") ? ":)" : ";)";
        bob.send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "back " + emoticon + " " + shortcut, null, new Integer(1), new Integer(-1)});
        Phone.await("bob's emoticon", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Both the name and the shortcut become pictures, so the line ends "back [][]".
                return lines(chat).endsWith("back [][]\n");
            }
        });
    }

    @Test
    public void switchAndCloseChats() throws Exception {
        final ConversationList tabs = Roshan.canvas.conversationList;
        openChat();
        new Peer("carol").send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "hi", null, new Integer(1), new Integer(-1)});
        Phone.await("carol's chat", new Phone.Condition() {
            public boolean holds() {
                return tabs.indexOf("carol") >= 0;
            }
        });
        int bobTab = tabs.indexOf("bob");
        // Carol's incoming chat does not take the selection away from bob's tab.
        assertEquals(bobTab, tabs.selectedIndex);
        // Moves one step toward carol's tab: RIGHT if her index is higher than bob's, otherwise
        // LEFT.
        Roshan.press(tabs.indexOf("carol") > bobTab ? Roshan.RIGHT : Roshan.LEFT);
        assertEquals("carol", tabs.getEntry(tabs.selectedIndex).getContactName());
        // The pound key opens the list of open chats to pick one by name.
        Roshan.press(Canvas.KEY_POUND);
        Roshan.pick("bob");
        assertEquals(bobTab, tabs.selectedIndex);
        Roshan.press(Canvas.KEY_POUND);
        Roshan.pick("carol");
        // Counted before closing, so the check below shows that exactly one tab went away.
        int open = tabs.entries.size();
        Roshan.command(191);
        Roshan.pick(75);
        Phone.await("carol's chat closed", new Phone.Condition() {
            public boolean holds() {
                return tabs.indexOf("carol") < 0;
            }
        });
        assertEquals(open - 1, tabs.entries.size());
    }
}
