package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Roshan;

import unnamed.ScrollableMenu;

/** The login form and the connection form, edited with no server contact. */
public class LoginFormTest {
    @BeforeClass
    public static void start() throws Exception {
        Roshan.storeUser("alice", "secret");
        Roshan.start();
        Roshan.screen(15);
    }

    @Test
    public void theUserNameIsTypedInAndTheBoxesTicked() throws Exception {
        ScrollableMenu form = form(15);
        moveTo(form, Roshan.row(new Integer(328), 0));
        Roshan.command(106);
        Roshan.type("bob");
        assertEquals("bob", form.getEntryText(Roshan.row(new Integer(328), 0)));
        // remember password is ticked from the stored settings, auto sign-in is not
        int remember = Roshan.row(new Integer(252), 6);
        int auto = Roshan.row(new Integer(27), 6);
        moveTo(form, remember);
        Roshan.command(106);
        assertFalse(form.isEntryChecked(remember));
        moveTo(form, auto);
        Roshan.command(106);
        assertTrue(form.isEntryChecked(auto));
    }

    @Test
    public void theConnectionFormIsReachedAndEdited() throws Exception {
        ScrollableMenu login = form(15);
        moveTo(login, Roshan.row(new Integer(86), 10));
        Roshan.command(88);
        ScrollableMenu problems = form(54);
        moveTo(problems, Roshan.row(new Integer(189), 5));
        Roshan.command(88);
        ScrollableMenu form = form(13);
        moveTo(form, Roshan.row(new Integer(233), 0));
        Roshan.command(106);
        Roshan.type("8080");
        assertEquals("8080", form.getEntryText(Roshan.row(new Integer(233), 0)));
        // the two connection methods are a radio pair
        int socket = Roshan.row(new Integer(306), 6);
        int http = Roshan.row(new Integer(148), 6);
        moveTo(form, form.isEntryChecked(socket) ? http : socket);
        Roshan.command(106);
        assertTrue(form.isEntryChecked(socket) != form.isEntryChecked(http));
        // back, back: the login form again
        Roshan.command(29);
        Roshan.form(54);
        Roshan.command(29);
        Roshan.form(15);
    }

    /** Moves the form's focus with the DOWN and UP keys until the given row has it. */
    static void moveTo(ScrollableMenu form, int row) throws Exception {
        Roshan.focus(row);
        assertEquals(row, form.getSelectedIndex());
    }

    /** The form of the given screen, once the canvas has built it. */
    static ScrollableMenu form(int id) throws Exception {
        Roshan.form(id);
        return Roshan.canvas.currentForm;
    }
}
