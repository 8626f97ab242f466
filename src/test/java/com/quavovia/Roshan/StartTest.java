package com.quavovia.Roshan;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

public class StartTest {
    @Test
    public void firstStartShowsTheWelcomeScreen() throws Exception {
        Roshan.start();
        Phone.await("welcome screen", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == 49;
            }
        });
    }
}
