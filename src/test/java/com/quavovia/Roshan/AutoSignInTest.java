package com.quavovia.Roshan;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/** Job 2: a stored user with auto sign-in on is signed in at start, with no key pressed. */
public class AutoSignInTest {
    @Test
    public void storedUserIsSignedInAtStart() throws Exception {
        Roshan.autoSignIn = true;
        Roshan.storeUser("alice", "alice");
        Roshan.start();
        Phone.await("signed in", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && Roshan.canvas.buddyList.size() == 5 && MainCanvas.screenId == 10;
            }
        });
    }
}
