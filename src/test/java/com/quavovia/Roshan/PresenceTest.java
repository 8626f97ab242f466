/*
 * Signs alice in once and opens a peer connection as bob, shared by both tests. One test picks
 * presence 3 from the menu and waits until a contact list sent to bob shows alice with it. The
 * other types a status message on alice's own row and waits for it to come back as the row's
 * label.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;

/** Jobs 21 and 22: alice changes her presence (bob sees it) and sets a status message. */
public class PresenceTest {
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        bob = new Peer("bob");
    }

    /** Waits for a contact list sent to bob in which alice has this presence. */
    private static void bobSeesAlice(int presence) throws Exception {
        // Reads each 2001 list bob receives, scanning rows 1, 2, … until find returns null, and
        // returns only once alice's row carries the wanted presence; lists sent earlier with her
        // old presence are skipped.
        for (;;) {
            ChatItem list = bob.await(2001);
            for (short i = 1; list.find(i) != null; i++) {
                ChatItem row = list.find(i);
                if ("alice".equals(row.getStringValue((short) 6)) && row.getInt((short) 5) == presence) {
                    return;
                }
            }
        }
    }

    @Test
    public void presenceMenuChangesWhatBobSees() throws Exception {
        Roshan.command(191);
        Roshan.pick(190);
        Roshan.pick(287);
        Roshan.pick(35);
        bobSeesAlice(3);
        assertEquals(3, Roshan.canvas.currentStatus);
    }

    @Test
    public void ownRowSetsTheStatusMessage() throws Exception {
        Roshan.screen(10);
        Roshan.press(Roshan.FIRE);
        Roshan.type("At lunch");
        Phone.await("the own row with the message from the server", new Phone.Condition() {
            public boolean holds() {
                // Repaints before each check of row 0, so its label shows the server's reply
                // before it is compared.
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return "At lunch".equals(Roshan.canvas.buddyList.findItem(0).label);
            }
        });
    }
}
