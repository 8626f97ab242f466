package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.BuddyList;
import unnamed.ChatItem;

/** Job 9: the contact list with its groups and presence, hiding and showing offline contacts. */
public class ContactListTest {
    private static String rows() {
        BuddyList list = Roshan.canvas.buddyList;
        StringBuffer b = new StringBuffer();
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                ChatItem r = list.findItem(i);
                b.append(r.rowKind == 0 ? r.groupName : r.displayName).append(r.rowKind == 1 ? "/" + r.presence : "").append(' ');
            }
        }
        return b.toString().trim();
    }

    private static void awaitRows(final String expected) throws Exception {
        Phone.await(expected, new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return rows().equals(expected);
            }
        });
    }

    @Test
    public void contactsGroupsPresenceAndOfflineFilter() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        awaitRows("alice Friends bob/99");
        Peer bob = new Peer("bob");
        awaitRows("alice Friends bob/1");
        bob.send(1003, new Object[] {new Integer(4), new Integer(1)});
        awaitRows("alice Friends bob/4");
        bob.send(300, new Object[0]);
        awaitRows("alice Friends bob/99");
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(359);
        awaitRows("alice Friends");
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(360);
        awaitRows("alice Friends bob/99");
        assertEquals(10, MainCanvas.screenId);
    }
}
