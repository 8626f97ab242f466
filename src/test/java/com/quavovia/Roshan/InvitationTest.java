/*
 * Signs alice in once with bob and carol connected as peers, then checks invitations and contact
 * requests both ways. Peers drive alice by sending 1012 invites and 1005 requests, and their
 * replies under 2005, 2008 and 2011 are read back from their streams. Chat tabs are found through
 * the shared conversation list, either by contact name or, for a group chat, by the name bob's
 * 2011 message reports. Tests share the session, so open chats and contacts from one test stay for
 * the next.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;
import unnamed.ConversationList;

/**
 * Jobs 19 and 26: answer an invitation and a contact request; invite a contact into a chat. Job 34:
 * an invitation into a chat makes a group chat, which is left.
 */
public class InvitationTest {
    private static Peer bob;
    private static Peer carol;
    /**
     * The conversation list, kept once for all tests and polled by awaitChat and the group chat
     * checks.
     */
    private static ConversationList tabs;

    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        bob = new Peer("bob");
        carol = new Peer("carol");
        tabs = Roshan.canvas.conversationList;
        Roshan.awaitRows("alice Home News Friends bob/1");
    }

    private static void awaitChat(final String name) throws Exception {
        Phone.await("a chat with " + name, new Phone.Condition() {
            public boolean holds() {
                // True as soon as a tab for that contact name exists in the list.
                return tabs.indexOf(name) >= 0;
            }
        });
    }

    @Test
    public void inviteIntoChat() throws Exception {
        // Carol's line opens her chat, which is then picked with pound so the invite goes out from
        // it.
        carol.send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "hi", null, new Integer(1), new Integer(-1)});
        awaitChat("carol");
        Roshan.press(Canvas.KEY_POUND);
        Roshan.pick("carol");
        Roshan.command(191);
        Roshan.pick(16);
        Roshan.pick("bob");
        assertEquals("alice invites you to chat", bob.await(2005).getStringValue((short) 4));
        String line = ChatTest.lines(tabs.getEntry(tabs.indexOf("carol")));
        // Carol's chat shows text 327 with its first placeholder filled with "bob".
        assertTrue(line, line.indexOf(UiUtils.fillFirstPlaceholder(UiUtils.getString(327), "bob")) >= 0);
    }

    @Test
    public void acceptAndRejectInvitations() throws Exception {
        Roshan.selectRow("alice");
        bob.send(1012, new Object[] {null, "alice", null});
        // 348 accepts bob's invite: bob gets 2008 with alice under key 1, and a chat with bob
        // opens.
        Roshan.command(348);
        assertEquals("alice", bob.await(2008).getStringValue((short) 1));
        awaitChat("bob");
        bob.send(1012, new Object[] {null, "alice", null});
        // 214 declines the second invite, and bob is told so in a 2005 text.
        Roshan.command(214);
        assertEquals("alice declined your invitation", bob.await(2005).getStringValue((short) 4));
    }

    @Test
    public void acceptContactRequestAndAddBack() throws Exception {
        Roshan.selectRow("alice");
        carol.send(1005, new Object[] {null, null, "alice"});
        Roshan.form(53);
        // FIRE on the row matched by 33 with kind 6, then on the row matched by 5 with id 4,
        // before the list returns.
        Roshan.focus(Roshan.row(new Integer(33), 6));
        Roshan.press(Roshan.FIRE);
        Roshan.focus(Roshan.row(new Integer(4), 5));
        Roshan.press(Roshan.FIRE);
        Roshan.screen(10);
        // Carol is then listed under Friends and shown online at /1.
        Roshan.awaitRows("alice Home News Friends bob/1 carol/1");
    }

    @Test
    public void groupChatLeft() throws Exception {
        // bob, in a chat with carol, invites alice into it: a group chat of the three
        Roshan.selectRow("alice");
        // Naming carol in the first slot makes the invite come from bob's chat with carol, which
        // is what turns it into a group chat.
        bob.send(1012, new Object[] {"carol", "alice", null});
        Roshan.command(348);
        ChatItem line = bob.await(2011);
        assertEquals("alice has entered", line.getStringValue((short) 4));
        // The group chat's name comes from key 1 of bob's 2011, and its tab is looked up by that
        // name in field 4.
        final String name = line.getStringValue((short) 1);
        Phone.await("the group chat", new Phone.Condition() {
            public boolean holds() {
                return tabs.indexOfEntry(4, name) >= 0;
            }
        });
        Roshan.press(Canvas.KEY_POUND);
        Roshan.pick(name);
        Roshan.command(191);
        Roshan.pick(75);
        assertEquals("alice has left", bob.await(2011).getStringValue((short) 4));
        // a line that was under way when it was left does not open it again
        Roshan.lateLine(name, 2);
        assertEquals(-1, tabs.indexOfEntry(4, name));
    }
}
