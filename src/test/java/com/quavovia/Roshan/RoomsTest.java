package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;

/** Jobs 33 and 34: the rooms directory, joining, acting on participants, a room into the user's rooms, leaving. */
public class RoomsTest {
    private static String rows() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < Roshan.canvas.roomDirectory.size(); i++) {
            ChatItem r = Roshan.canvas.roomDirectory.getItem(i);
            b.append(r.visible ? r.label + " " : "");
        }
        return b.toString().trim();
    }

    private static void awaitRows(final String expected) throws Exception {
        Phone.await(expected, new Phone.Condition() {
            public boolean holds() {
                return rows().equals(expected);
            }
        });
    }

    /** Menu 29's participant action on bob: the participants (707) come first, as menu 45. */
    private static void onBob(int action) throws Exception {
        Roshan.command(191);
        Roshan.pick(action);
        Roshan.pick("bob");
        Roshan.answered(706, 709, 710);
    }

    /** The next line of the Lobby for bob, and whether it removed him. */
    private static String line(Peer bob) throws Exception {
        ChatItem p = bob.await(2011);
        return p.getStringValue((short) 4) + (p.find((short) 5) != null ? " (out)" : "");
    }

    @Test
    public void browseJoinActOnParticipantsAndLeave() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        Peer bob = new Peer("bob");
        bob.send(1021, new Object[] {"Lobby", new Integer(0)});
        assertEquals("bob has entered", line(bob));
        Roshan.command(191);
        Roshan.pick(66);
        awaitRows("Public rooms Members' rooms");
        Roshan.press(Roshan.FIRE);
        awaitRows("Public rooms Lobby Music Sport More rooms Members' rooms");
        for (int i = 0; i < 4; i++) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
        awaitRows("Public rooms Lobby Music Sport Movies Travel Members' rooms");
        for (int i = 0; i < 3; i++) {
            Roshan.press(Roshan.UP);
        }
        Roshan.press(Roshan.FIRE);
        Roshan.screen(6);
        assertEquals("alice has entered", line(bob));
        Roshan.command(191);
        Roshan.pick(267);
        Roshan.answered(1027);
        // its reply lists alice's rooms again, above the directory's categories
        awaitRows("Lobby Public rooms Lobby Music Sport Movies Travel Members' rooms");

        onBob(32);
        assertEquals("bob was muted by alice", line(bob));
        assertEquals("You are muted in Lobby",
                bob.send(1022, new Object[] {new Integer(1), "Lobby", "hi", new Integer(3)}).getStringValue((short) 101));
        onBob(32);
        assertEquals("bob may speak again, says alice", line(bob));
        onBob(171);
        assertEquals("You were removed from Lobby by alice (out)", line(bob));
        bob.send(1021, new Object[] {"Lobby", new Integer(0)});
        assertEquals("bob has entered", line(bob));

        Roshan.command(191);
        Roshan.pick(75);
        assertEquals("alice has left", line(bob));
        // a line that was under way when the room was left does not open it again
        Roshan.lateLine("Lobby", 3);
        assertEquals(-1, Roshan.canvas.conversationList.indexOfEntry(5, "Lobby"));
        // a second room of her own: every row of the reply is listed, and the left key reloads them
        Roshan.screen(55);
        while (!"Music".equals(Roshan.canvas.roomDirectory.getItem(Roshan.canvas.roomDirectory.getCurrentIndex()).label)
                || Roshan.canvas.roomDirectory.getItem(Roshan.canvas.roomDirectory.getCurrentIndex()).inUserList) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
        Roshan.screen(6);
        Roshan.command(191);
        Roshan.pick(267);
        Roshan.answered(1027);
        Roshan.command(191);
        Roshan.pick(75);
        Roshan.screen(55);
        Roshan.command(244);
        awaitRows("Lobby Music Public rooms Lobby Music Sport More rooms Members' rooms");
    }
}
