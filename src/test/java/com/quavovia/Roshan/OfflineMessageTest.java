package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;

/** Job 12: a note to a contact who is offline reaches him when he signs in. */
public class OfflineMessageTest {
    @Test
    public void noteToOfflineContact() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        Roshan.awaitRows("alice Home News Friends bob/99");
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(271);
        Roshan.type("call me");
        // the notice goes with the server's reply
        Phone.await("the reply", new Phone.Condition() {
            public boolean holds() {
                return Roshan.canvas.activePopup == null;
            }
        });
        assertNull(Roshan.canvas.lastItem());
        assertEquals("call me", new Peer("bob").await(1002).getStringValue((short) 4));
    }
}
