/*
 * Signs in, has a second user watch from the server, chooses Exit through the menu, then waits for
 * the program to stop running as the emulator's current MIDlet.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;

/** Job 8: Exit while signed in sends request 300, and the reply ends the program. */
public class SignOutTest {
    @Test
    public void exitSignsOutThenQuits() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        Peer bob = new Peer("bob");
        Roshan.command(191);
        Roshan.pick(121);
        // Takes and drops each 2001 packet bob receives; the loop ends only on one whose child 5
        // holds 99, blocking in Peer.await between packets.
        for (boolean off = false; !off;) {
            ChatItem list = bob.await(2001);
            off = list.find((short) 5) != null && list.find((short) 5).getInt((short) 5) == 99;
        }
        Phone.await("the program ended", new Phone.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != Roshan.midlet;
            }
        });
        // Config.enabled is still expected off once the MIDlet has left.
        assertEquals(false, Config.enabled);
    }
}
