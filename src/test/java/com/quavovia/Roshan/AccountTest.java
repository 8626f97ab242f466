package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ScrollableMenu;

/** Jobs 4, 3 and 5: account help by number, a new account with its help page, the number verified by SMS code. */
public class AccountTest {
    private static String last(final String number) throws Exception {
        Phone.await("an SMS to " + number, new Phone.Condition() {
            public boolean holds() {
                return Roshan.server.texts.size() > 0 && ((String) Roshan.server.texts.lastElement()).startsWith(number + " ");
            }
        });
        return (String) Roshan.server.texts.lastElement();
    }

    @Test
    public void helpByNumberThenSignUpAndVerify() throws Exception {
        MainCanvas c = Roshan.start();
        Roshan.await(49);
        Roshan.fire();
        Roshan.await(43);
        Roshan.push(183, 5);
        Roshan.await(15);

        // job 4: the login form's help link, view 14: a number no account has is refused; the
        // details go to alice's phone by SMS
        Roshan.push(127, 10);
        Roshan.await(14);
        Roshan.fill(new Integer(199), 0, "555-0999");
        Roshan.push(88, 5);
        Roshan.await(14);
        assertEquals(43, c.currentMenuId);
        Roshan.fire();
        Roshan.fill(new Integer(199), 0, "555-0101");
        Roshan.push(88, 5);
        assertTrue(last("555-0101").endsWith("user name: alice, password: alice"));
        Roshan.await(15);
        assertEquals(43, c.currentMenuId);
        Roshan.fire();

        // job 3: sign up from the login form; the help page, then the form with the picture's code
        Roshan.push(247, 10);
        Roshan.await(30);
        Roshan.push(145, 10);
        Roshan.await(36);
        assertTrue(c.infoForm.getEntryCount() > 1);
        Roshan.command(74);
        Roshan.await(30);
        Roshan.fill(new Integer(328), 0, "dave");
        Roshan.fill(new Integer(227), 0, "secret");
        Roshan.fill(new Integer(199), 9, "5550104");
        // a wrong code is refused, the form stays for the right one
        String answer = (String) Roshan.server.codes.get(ScrollableMenu.signUpData.getStringValue((short) 2));
        Roshan.fill(new Integer(268), 16, answer + "1");
        Roshan.push(304, 5);
        Roshan.await(30);
        assertEquals(43, c.currentMenuId);
        Roshan.fire();
        Roshan.fill(new Integer(268), 16, answer);
        Roshan.push(304, 5);
        // signed in as the new user, whose number is not verified yet: view 41, its code sent by SMS
        Roshan.await(41);
        assertTrue(last("5550104").startsWith("5550104 Your code: "));
        assertEquals("secret", Roshan.server.account("dave").password);
        assertTrue(Config.enabled && !MainCanvas.numberVerified);
        // signed in visible, as the "Sign in invisible" setting is off
        assertEquals(1, c.currentStatus);

        // job 5: the code goes to the number of view 40, typed on view 41
        Roshan.push(262, 5);
        Roshan.await(40);
        Roshan.fill(new Integer(199), 0, "5550199");
        Roshan.push(88, 5);
        String code = last("5550199").substring("5550199 Your code: ".length());
        Roshan.await(41);
        Roshan.push(117, 5);
        Roshan.type(code + "1");
        Roshan.await(41);
        assertEquals(43, c.currentMenuId);
        assertFalse(MainCanvas.numberVerified);
        Roshan.fire();
        Roshan.push(117, 5);
        Roshan.type(code);
        Phone.await("verified", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.numberVerified;
            }
        });
        assertEquals("5550199", Roshan.server.account("dave").phone);
        Roshan.fire();
        Roshan.await(10);
    }
}
