package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

import unnamed.ScrollableMenu;

/** The login form and the connection form, edited with no server contact. */
public class LoginFormTest {
    @BeforeClass
    public static void start() throws Exception {
        Roshan.storeUser("alice", "secret");
        Roshan.start();
        StartTest.awaitScreen(15);
    }

    @Test
    public void theUserNameIsTypedInAndTheBoxesTicked() throws Exception {
        ScrollableMenu form = StartTest.awaitForm(15);
        moveTo(form, StartTest.row(form, 0, 328));
        Roshan.command(106);
        type("bob");
        assertEquals("bob", form.getEntryText(StartTest.row(form, 0, 328)));
        // remember password is ticked from the stored settings, auto sign-in is not
        int remember = StartTest.row(form, 6, 252);
        int auto = StartTest.row(form, 6, 27);
        moveTo(form, remember);
        Roshan.command(106);
        assertFalse(form.isEntryChecked(remember));
        moveTo(form, auto);
        Roshan.command(106);
        assertTrue(form.isEntryChecked(auto));
    }

    @Test
    public void theConnectionFormIsReachedAndEdited() throws Exception {
        ScrollableMenu login = StartTest.awaitForm(15);
        moveTo(login, StartTest.row(login, 10, 86));
        Roshan.command(88);
        ScrollableMenu problems = StartTest.awaitForm(54);
        moveTo(problems, StartTest.row(problems, 5, 189));
        Roshan.command(88);
        ScrollableMenu form = StartTest.awaitForm(13);
        moveTo(form, StartTest.row(form, 0, 233));
        Roshan.command(106);
        type("8080");
        assertEquals("8080", form.getEntryText(StartTest.row(form, 0, 233)));
        // the two connection methods are a radio pair
        int socket = StartTest.row(form, 6, 306);
        int http = StartTest.row(form, 6, 148);
        moveTo(form, form.isEntryChecked(socket) ? http : socket);
        Roshan.command(106);
        assertTrue(form.isEntryChecked(socket) != form.isEntryChecked(http));
        // back, back: the login form again
        Roshan.command(29);
        StartTest.awaitForm(54);
        Roshan.command(29);
        StartTest.awaitForm(15);
    }

    /** Types into the text box the canvas opened, and confirms it. */
    static void type(String text) throws Exception {
        Phone.await("a text box", new Phone.Condition() {
            public boolean holds() {
                return Roshan.midlet.display.getCurrent() instanceof TextBox;
            }
        });
        ((TextBox) Roshan.midlet.display.getCurrent()).setString(text);
        Roshan.command(88);
    }

    /** Moves the form's focus with the DOWN and UP keys until the given row has it. */
    static void moveTo(ScrollableMenu form, int row) throws Exception {
        for (int i = 0; i < 30 && form.getSelectedIndex() != row; i++) {
            Roshan.press(Roshan.canvas.getKeyCode(form.getSelectedIndex() < row ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(row, form.getSelectedIndex());
    }
}
