package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Roshan;

import unnamed.ScrollableMenu;

/** The program's first screen: welcome on a first start, the login form for a stored user. */
public class StartTest {
    @Test
    public void firstStartShowsTheWelcomeScreen() throws Exception {
        Roshan.stored = null;
        Roshan.start();
        Roshan.screen(49);
        assertEquals(UiUtils.getString(341), Roshan.canvas.infoForm.getEntryTitle(0));
    }

    @Test
    public void aStoredUserStartsOnTheLoginForm() throws Exception {
        Roshan.storeUser("alice", "secret");
        Roshan.start();
        Roshan.screen(15);
        // the remembered user and password fill the form
        int user = Roshan.row(new Integer(328), 0);
        ScrollableMenu form = Roshan.canvas.currentForm;
        assertEquals("alice", form.getEntryText(user));
        assertEquals("secret", form.getEntryText(Roshan.row(new Integer(227), 1)));
    }
}
