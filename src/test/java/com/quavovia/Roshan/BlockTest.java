/*
 * Signs alice in once for the whole class and checks blocking through two simulated peers, bob and
 * carol. The first test blocks bob from his chat and reads bob's own stream to see alice turn
 * offline for him, then checks that a line he sends never lands in her chat tab. The second
 * answers carol's contact request on form 53 and reads carol's replies. Both tests share the one
 * session and peers, so whichever runs second starts from what the first left behind.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Peer;
import testsupport.Roshan;
import unnamed.ChatItem;
import unnamed.ConversationList;

/** Job 27 and the privacy of job 19: block a user from a chat; deny a contact request and block its sender. */
public class BlockTest {
    private static Peer bob;
    private static Peer carol;

    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        bob = new Peer("bob");
        carol = new Peer("carol");
        // Blocks until bob's row shows /1 rather than /99, so his peer is known to the app before
        // any test acts.
        Roshan.awaitRows("alice Home News Friends bob/1");
    }

    @Test
    public void blockUser() throws Exception {
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(237);
        Roshan.screen(6);
        Roshan.command(191);
        Roshan.pick(32);
        Roshan.command(88);
        // bob sees alice offline, and what he writes does not reach her
        for (ChatItem list = bob.await(2001); list.find((short) 5).getInt((short) 5) != 99; list = bob.await(2001)) {
        }
        bob.send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "let me in", null, new Integer(1), new Integer(-1)});
        // his presence change reaches her after the line would have
        bob.send(1003, new Object[] {new Integer(4), new Integer(1)});
        // Once /4 shows, the later 1003 has been handled. The earlier 1002 would therefore already
        // be in the chat if it had been let through, so its absence below means something.
        Roshan.awaitRows("alice Home News Friends bob/4");
        ConversationList tabs = Roshan.canvas.conversationList;
        String lines = ChatTest.lines(tabs.getEntry(tabs.indexOf("bob")));
        assertTrue(lines, lines.indexOf("let me in") < 0);
    }

    @Test
    public void denyContactRequestAndBlock() throws Exception {
        Roshan.selectRow("alice");
        // Carol's 1005 names alice as its target and brings up form 53 for alice to answer.
        carol.send(1005, new Object[] {null, null, "alice"});
        Roshan.form(53);
        Roshan.focus(Roshan.row(new Integer(23), 6));
        Roshan.press(Roshan.FIRE);
        Roshan.focus(Roshan.row(new Integer(249), 5));
        Roshan.press(Roshan.FIRE);
        // Carol's 2005 text confirms the decline. Her following 1012 invite then comes back with
        // the refusal under key 101, which shows the sender was blocked as well.
        assertEquals("alice declined your contact request", carol.await(2005).getStringValue((short) 4));
        assertEquals("Cannot invite alice", carol.send(1012, new Object[] {null, "alice", null}).getStringValue((short) 101));
    }
}
