package com.quavovia.Roshan;

import org.junit.Test;
import org.microemu.MIDletBridge;

import testsupport.Phone;
import testsupport.Roshan;

/** Exit on the welcome screen and on the login form ends the program at once. */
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

    private static void exit() throws Exception {
        Roshan.command(121);
        Phone.await("the program's end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Roshan.midlet;
            }
        });
    }
}
