package com.quavovia.Roshan;

import static org.junit.Assert.assertFalse;

import chatserver.ChatServer;

import org.junit.Test;
import org.microemu.MIDletBridge;

import testsupport.Phone;
import testsupport.Roshan;

/**
 * Exit on the welcome screen and on the login form ends the program at once; Exit while
 * reconnecting ends it too, and it signs in no more.
 */
public class QuitTest {
    @Test
    public void exitOnTheWelcomeScreenQuits() throws Exception {
        Roshan.stored = null;
        Roshan.start();
        Roshan.screen(49);
        exit();
    }

    @Test
    public void exitOnTheLoginFormQuits() throws Exception {
        Roshan.storeUser("alice", "secret");
        Roshan.start();
        Roshan.screen(15);
        exit();
    }

    @Test
    public void exitWhileReconnectingStaysSignedOut() throws Exception {
        Roshan.stored = null;
        Roshan.start();
        Roshan.signIn("alice");
        int port = Roshan.server.getPort();
        Roshan.server.stop();
        Config engine = ReconnectTest.reconnectBox();
        Roshan.command(191);
        Roshan.pick(121);
        ended();
        Roshan.server = new ChatServer(port);
        Roshan.server.start();
        // past the engine's next try
        Thread.sleep(2 * engine.reconnectDelay + 1000);
        assertFalse(Config.enabled);
    }

    private static void exit() throws Exception {
        Roshan.command(121);
        ended();
    }

    private static void ended() throws Exception {
        Phone.await("the program's end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Roshan.midlet;
            }
        });
    }
}
