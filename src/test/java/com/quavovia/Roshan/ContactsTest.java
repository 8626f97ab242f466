/*
 * Signs alice in once and drives the contacts menus, forms and row menus to add, edit, move and
 * delete contacts and groups. Each change is confirmed by polling the canvas's row text until the
 * expected words show or a name is gone. Tests share one session, so contacts and groups made by
 * one test stay in the list for the others, and the waits only look for a fragment rather than the
 * whole list.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.CachedEntry;
import unnamed.ChatItem;

/** Jobs 13-18: add a contact by user name and by phone number, edit, delete, move it, create/rename/delete a group. */
public class ContactsTest {
    @BeforeClass
    public static void signIn() throws Exception {
        // The first awaited rows show bob with /99, because no peer is connected for him in this
        // class.
        Roshan.start();
        Roshan.signIn("alice");
        Roshan.awaitRows("alice Home News Friends bob/99");
    }

    /**
     * Appends a space to the rows and looks for the part plus a space, so the part must end on a
     * word boundary. For example, "bob/9" does not match "bob/99".
     */
    private static void awaitRows(final String part) throws Exception {
        Phone.await(part, new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return (Roshan.rows() + " ").indexOf(part + " ") >= 0;
            }
        });
    }

    /**
     * Matches any occurrence of the name, so awaitGone("Dad") also waits until "Dad Home" is gone.
     */
    private static void awaitGone(final String name) throws Exception {
        Phone.await(name + " gone", new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return Roshan.rows().indexOf(name) < 0;
            }
        });
    }

    /** Contacts menu (from the own row's options), then the item. */
    private static void contactsMenu(int item) throws Exception {
        Roshan.selectRow("alice");
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(item);
    }

    private static void newGroup(String name) throws Exception {
        contactsMenu(90);
        Roshan.type(name);
        awaitRows(name);
    }

    /** Picks a choice in the form's group drop-down. */
    private static void group(String label) throws Exception {
        // The group drop-down is found as the first form row whose entry type is 12.
        int row = 0;
        while (Roshan.canvas.currentForm.getEntryType(row) != 12) {
            row++;
        }
        Roshan.focus(row);
        Roshan.press(Roshan.FIRE);
        CachedEntry e = (CachedEntry) Roshan.canvas.currentForm.entries.elementAt(row);
        // Steps DOWN at most 10 times until the selected choice's label matches, then FIRE accepts
        // whatever is selected.
        for (int i = 0; i < 10 && !label.equals(((ChatItem) e.choices.elementAt(e.selectedIndex)).label); i++) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
    }

    /**
     * Focuses the row that Roshan.row matches for the given id with kind 5, and fires it.
     */
    private static void submit(int button) throws Exception {
        Roshan.focus(Roshan.row(new Integer(button), 5));
        Roshan.press(Roshan.FIRE);
    }

    /** FIRE on the contact's row: its menu. */
    private static void contactMenu(String name, int item) throws Exception {
        Roshan.selectRow(name);
        Roshan.press(Roshan.FIRE);
        Roshan.pick(item);
    }

    /**
     * Fills the name into field 212 and the number into field 199 of form 52, submits, and waits
     * until screen 10 is back.
     */
    private static void addPhoneContact(String name, String number) throws Exception {
        contactsMenu(12);
        Roshan.pick(15);
        Roshan.form(52);
        Roshan.fill(212, 0, name);
        Roshan.fill(199, 9, number);
        submit(10);
        Roshan.screen(10);
    }

    @Test
    public void addByUserName() throws Exception {
        newGroup("Work");
        contactsMenu(12);
        Roshan.pick(40);
        Roshan.form(57);
        Roshan.fill(328, 0, "carol");
        group("Work");
        submit(10);
        Roshan.screen(10);
        awaitRows("Work carol/99");
        // carol allows the request: alice sees her presence
        Peer carol = new Peer("carol");
        // Carol's peer receives the request as 2006 with the requester's name under key 1.
        assertEquals("alice", carol.await(2006).getStringValue((short) 1));
        // Carol answers with 1013 naming alice, after which the contact's presence turns to /1.
        carol.send(1013, new Object[] {"alice", new Integer(1), new Integer(0), new Integer(0)});
        awaitRows("Work carol/1");
    }

    @Test
    public void addByNumberEditMoveDelete() throws Exception {
        addPhoneContact("Dad", "5550199");
        // The new phone contact is listed after bob in Friends, still offline at /99.
        awaitRows("Friends bob/99 Dad/99");
        contactMenu("Dad", 107);
        Roshan.form(9);
        Roshan.fill(104, 0, "Dad Home");
        Roshan.fill(199, 0, "5550200");
        Roshan.fill(143, 0, "old number");
        submit(322);
        Roshan.screen(10);
        awaitRows("Friends bob/99 Dad Home/99");
        // After the edit the renamed contact stays selected, so the selected item carries the new
        // number.
        assertEquals("5550200", Roshan.canvas.buddyList.findItem(Roshan.canvas.buddyList.getSelectedIndex()).number);
        newGroup("Family");
        contactMenu("Dad Home", 205);
        Roshan.pick("Family");
        awaitRows("Family Dad Home/99");
        // "None" (group -1) puts the contact in the first group
        contactMenu("Dad Home", 205);
        Roshan.pick(218);
        awaitRows("Friends bob/99 Dad Home/99");
        contactMenu("Dad Home", 96);
        // he holds a note: the confirm says it goes too, in one sentence
        java.lang.reflect.Field message = unnamed.Menu.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Delete Dad Home? Its details are deleted too.", message.get(Roshan.canvas.alertQueue.lastElement()));
        // 88 confirms the delete.
        Roshan.command(88);
        awaitGone("Dad");
    }

    @Test
    public void renameAndDeleteGroup() throws Exception {
        // Works on a fresh group made here, so the other tests' groups stay in place.
        newGroup("Spare");
        Roshan.selectRow("Spare");
        Roshan.command(191);
        Roshan.pick(139);
        Roshan.type("Extra");
        awaitRows("Extra");
        Roshan.selectRow("Extra");
        Roshan.command(191);
        Roshan.pick(136);
        Roshan.command(88);
        awaitGone("Extra");
    }
}
