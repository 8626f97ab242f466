package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/** Job 7: when the link drops, the program shows the reconnect box and signs in again by itself. */
public class ReconnectTest {
    @Test
    public void droppedLinkSignsInAgain() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        Roshan.server.drop("alice");
        Phone.await("the reconnect box", new Phone.Condition() {
            public boolean holds() {
                return !Config.enabled && Roshan.canvas.activeMenu != null;
            }
        });
        Phone.await("signed in again", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && Roshan.canvas.activeMenu == null;
            }
        });
        assertEquals(10, MainCanvas.screenId);
    }
}
