package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/** Jobs 20, 38 and 37: an invitation by SMS, an SMS and a call, all through the server. */
public class PhoneTest {
    private static Object last(final java.util.Vector sent, final int size) throws Exception {
        Phone.await("the server's SMS or call", new Phone.Condition() {
            public boolean holds() {
                return sent.size() == size;
            }
        });
        return sent.lastElement();
    }

    @Test
    public void inviteSendAnSmsAndCall() throws Exception {
        MainCanvas c = Roshan.start();
        Roshan.signIn("alice");

        // job 20: the main menu's invitation, view 23
        Roshan.command(191);
        Roshan.pick(158);
        Roshan.await(23);
        Roshan.fill(new Integer(199), 9, "5550177");
        Roshan.push(156, 5);
        assertEquals("5550177 alice invites you to chat with them here. Sign up with your phone.", last(Roshan.server.texts, 1));
        Roshan.await(10);
        Roshan.fire();

        // job 38: bob's menu, the text (box 1), then the number (box 2)
        while (!"bob".equals(c.buddyList.findItem(c.buddyList.getSelectedIndex()).displayName)) {
            Roshan.press(c.getKeyCode(Canvas.DOWN));
        }
        Roshan.fire();
        Roshan.pick(299);
        Roshan.type("hello");
        Phone.await("the number box with bob's number", new Phone.Condition() {
            public boolean holds() {
                Object box = Roshan.midlet.display.getCurrent();
                return box instanceof javax.microedition.lcdui.TextBox
                        && "555-0102".equals(((javax.microedition.lcdui.TextBox) box).getString());
            }
        });
        Roshan.command(88);
        assertEquals("555-0102 alice: hello", last(Roshan.server.texts, 2));

        // job 37: bob's menu, the call form 17 filled with both numbers, Dial now
        Roshan.await(10);
        Roshan.fire();
        Roshan.pick(41);
        Roshan.await(17);
        Roshan.push(47, 5);
        assertEquals("555-0101 555-0102", last(Roshan.server.calls, 1));
        // or the server calls back (the form's second way, offered by this server)
        Roshan.await(17);
        Roshan.push(78, 10);
        assertEquals("555-0101 555-0102 (call back)", last(Roshan.server.calls, 2));
        // a contact picked as the number to call goes by name: the server calls the account's number
        Roshan.await(17);
        Roshan.push(200, 3);
        Roshan.pick(279);
        Roshan.pick("bob");
        Roshan.push(47, 5);
        assertEquals("555-0101 555-0102", last(Roshan.server.calls, 3));
        // a typed party that is no user and no number is refused, and the refusal is shown
        Roshan.await(17);
        Roshan.push(200, 3);
        Roshan.pick(119);
        Roshan.type("zed77");
        Roshan.push(47, 5);
        Roshan.await(17);
        assertEquals(43, c.currentMenuId);
        assertEquals(3, Roshan.server.calls.size());
    }
}
