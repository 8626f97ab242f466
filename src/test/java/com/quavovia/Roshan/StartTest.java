package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

import unnamed.ScrollableMenu;

/** The program's first screen: welcome on a first start, the login form for a stored user. */
public class StartTest {
    @Test
    public void firstStartShowsTheWelcomeScreen() throws Exception {
        Roshan.stored = null;
        Roshan.start();
        awaitScreen(49);
        assertEquals(UiUtils.getString(341), Roshan.canvas.chatSession2.getEntryTitle(0));
    }

    @Test
    public void aStoredUserStartsOnTheLoginForm() throws Exception {
        Roshan.storeUser("alice", "secret");
        Roshan.start();
        awaitScreen(15);
        // the remembered user and password fill the form
        ScrollableMenu form = Roshan.canvas.contactList;
        assertEquals("alice", form.getEntryText(row(form, 0, 328)));
        assertEquals("secret", form.getEntryText(row(form, 1, 227)));
    }

    static void awaitScreen(final int id) throws Exception {
        Phone.await("screen " + id, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == id;
            }
        });
    }

    /** Waits for the canvas to show the form of the given screen (built when it paints). */
    static ScrollableMenu awaitForm(final int id) throws Exception {
        awaitScreen(id);
        Phone.await("form " + id, new Phone.Condition() {
            public boolean holds() {
                if (Roshan.canvas.contactList.screenType == id) {
                    return true;
                }
                // a paint in progress may have cleared the request; ask again
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return false;
            }
        });
        return Roshan.canvas.contactList;
    }

    /** The form's row of the given type whose caption is the given text id's text. */
    static int row(ScrollableMenu form, int type, int textId) {
        for (int i = 0; i < form.getEntryCount(); i++) {
            if (form.getEntryType(i) == type && UiUtils.getString(textId).equals(form.getEntryTitle(i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + UiUtils.getString(textId));
    }
}
