package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import chatserver.ChatServer;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/**
 * Job 7: when the link drops, the program shows the reconnect box and signs in again by itself;
 * Reconnect now tries at once, again after a try that failed.
 */
public class ReconnectTest {
    /** Waits for the reconnect box that a lost link brings up; returns the engine. */
    static Config reconnectBox() throws Exception {
        final Config engine = Roshan.engine();
        Phone.await("the reconnect box", new Phone.Condition() {
            public boolean holds() {
                return !Config.enabled && engine.busy;
            }
        });
        return engine;
    }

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

        int port = Roshan.server.getPort();
        Roshan.server.stop();
        final Config engine = reconnectBox();
        final long delay = engine.reconnectDelay;
        Roshan.command(191);
        Roshan.pick(242);
        Phone.await("the try failed", new Phone.Condition() {
            public boolean holds() {
                return engine.reconnectDelay > delay;
            }
        });
        assertFalse(engine.refreshing);
        Roshan.server = new ChatServer(port);
        Roshan.server.start();
        Roshan.command(191);
        Roshan.pick(242);
        Phone.await("signed in by Reconnect now", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled;
            }
        });
    }
}
