package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/**
 * Job 2: sign in from the login form; a wrong password shows the login error dialog (12); the
 * server's notice missed while signed out shows after sign-in.
 */
public class SignInTest {
    @Test
    public void wrongPasswordShowsTheErrorThenTheRightOneSignsIn() throws Exception {
        Roshan.start();
        Roshan.screen(49);
        Roshan.press(Roshan.FIRE);
        Roshan.form(43);
        Roshan.press(Roshan.FIRE);
        Roshan.form(15);
        Roshan.press(Roshan.FIRE);
        Roshan.type("alice");
        Roshan.press(Roshan.DOWN);
        Roshan.press(Roshan.FIRE);
        Roshan.type("wrong");
        for (int i = 0; i < 4; i++) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
        Phone.await("the login error", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.currentMenuId == 12 && !Roshan.canvas.alertQueue.isEmpty();
            }
        });
        assertEquals(false, Config.enabled);
        // a server notice while alice is signed out: it shows after her sign-in (dialog 14), Go closes it
        Roshan.server.announce("Maintenance at ten", null);
        Roshan.press(Roshan.FIRE);
        Roshan.form(15);
        Roshan.press(Roshan.UP);
        Roshan.press(Roshan.UP);
        Roshan.press(Roshan.UP);
        Roshan.press(Roshan.UP);
        Roshan.press(Roshan.FIRE);
        Roshan.type("alice");
        for (int i = 0; i < 4; i++) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
        Phone.await("signed in", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && MainCanvas.currentMenuId == 14 && "Maintenance at ten".equals(MainCanvas.noticeText);
            }
        });
        Roshan.command(88);
        Phone.await("the notice closed", new Phone.Condition() {
            public boolean holds() {
                return Roshan.canvas.alertQueue.isEmpty() && MainCanvas.noticeText == null && Roshan.canvas.activeMenu == null;
            }
        });
        assertEquals(10, MainCanvas.screenId);
    }
}
