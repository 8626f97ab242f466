package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.ChatServer;
import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;

/** Job 39: the external IM networks: auto sign-in after login, add, sign in and out, auto sign-in, remove. */
public class NetworksTest {
    private static void networks(int item) throws Exception {
        while (Roshan.canvas.lastItem() != null) {
            Roshan.command(29);
        }
        Roshan.await(10);
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(188);
        Roshan.pick(item);
    }

    private static void await(String what, Phone.Condition condition) throws Exception {
        Phone.await(what, condition);
    }

    @Test
    public void networksOfAlice() throws Exception {
        Roshan.start();
        final ChatServer.Account alice = Roshan.server.account("alice");
        // networks A (85, service 2; its auto sign-in on) and B (86, service 4; on while set up) are
        // set up: both sign in after login
        MainCanvas.readSetting(4);
        MainCanvas.saveSetting(4, 1);
        alice.settings = new ChatItem((short) 906);
        alice.settings.put(new ChatItem((short) 15, "alice.a"));
        alice.settings.put(new ChatItem((short) 16, "pa"));
        alice.settings.put(new ChatItem((short) 18, "alice.b"));
        alice.settings.put(new ChatItem((short) 19, "pb"));
        Roshan.signIn("alice");
        await("A and B signed in", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.networkASignedIn && MainCanvas.networkBSignedIn;
            }
        });
        assertEquals("[2, 4]", alice.networks.toString());

        // bob, signed in to network B as bob.b, is offered there by menu 25: a chat both ways
        Roshan.server.account("bob").settings = new ChatItem((short) 906);
        Roshan.server.account("bob").settings.put(new ChatItem((short) 18, "bob.b"));
        Peer bob = new Peer("bob");
        bob.send(206, new Object[] {new Integer(4)});
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(237);
        Roshan.pick(68);
        Roshan.screen(6);
        final unnamed.CachedEntry chat = Roshan.canvas.conversationList.getEntry(Roshan.canvas.conversationList.selectedIndex);
        ChatTest.write("hi on B");
        Roshan.command(281);
        ChatItem m = bob.await(1002);
        assertEquals(6, m.getInt((short) 1));
        assertEquals("alice.b", m.getStringValue((short) 2));
        bob.send(1002, new Object[] {new Integer(6), "alice.b", new Integer(-1), "back on B", null, new Integer(1), new Integer(-1)});
        await("bob's line in that chat", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ChatTest.lines(chat).indexOf("back on B") >= 0;
            }
        });
        Roshan.selectRow("alice");

        // network C (87, service 6) is added with the account form 22, then signed in from its menu 24
        networks(14);
        Roshan.pick(141);
        Roshan.await(22);
        Roshan.fill(new Integer(328), 0, "alice.c");
        Roshan.fill(new Integer(227), 1, "pc");
        Roshan.push(266, 5);
        Roshan.await(10);
        assertEquals("alice.c", alice.settings.getStringValue((short) 24));
        assertTrue(MainCanvas.hasNetworkC);
        networks(141);
        Roshan.pick(296);
        await("C signed in", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.networkCSignedIn;
            }
        });
        // its auto sign-in (setting 3, off at first) goes on
        networks(141);
        Roshan.pick(27);
        assertEquals(1, MainCanvas.readSetting(3));

        // all signed out, then A removed
        networks(295);
        await("all signed out", new Phone.Condition() {
            public boolean holds() {
                return !(MainCanvas.networkASignedIn || MainCanvas.networkBSignedIn || MainCanvas.networkCSignedIn);
            }
        });
        assertTrue(alice.networks.isEmpty());
        networks(206);
        Roshan.pick(255);
        Roshan.fire();
        await("A removed", new Phone.Condition() {
            public boolean holds() {
                return !MainCanvas.hasNetworkA;
            }
        });
        assertEquals("", alice.settings.getStringValue((short) 15));
        Roshan.await(10);
        assertEquals(0, Roshan.canvas.alertQueue.size());
    }
}
