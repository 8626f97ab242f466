package com.quavovia.Roshan;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import testsupport.Roshan;

/** Job 1: on the first start the welcome screen connects (request 2) and shows the start screen. */
public class FirstRunConnectTest {
    @Test
    public void welcomeScreenConnectsAndShowsTheStartScreen() throws Exception {
        Roshan.start();
        Roshan.screen(49);
        Roshan.command(88);
        Roshan.form(43);
        // the session the server gave is kept: the next start shows the login form
        assertNotNull(MainCanvas.loadString("25"));
    }
}
