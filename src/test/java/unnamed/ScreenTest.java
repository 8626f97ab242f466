/*
 * Exercises screen pieces inside the group MIDlet: a TimedPopup's timing and key handling, the
 * repaints MainCanvas gets from its worker thread, and SMS sending together with the order in
 * which alert timers bring back the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;


import calrarel.FakeDisplay;
import testsupport.Phone;

public class ScreenTest {
    /**
     * Set by the handler's callback, so the test can see whether and when the popup closed.
     */
    private Popup closed;

    @Test
    public void popupClosesItselfAfterItsTimeAndAfterDismissOnAKey() throws Exception {
        GroupPhone.start();
        PopupHandler handler = new PopupHandler() {
            public void closePopup(Popup popup) {
                closed = popup;
            }
        };
        TimedPopup popup = new TimedPopup("New message", "Bob: hi", "icon", null, "x", handler);
        assertEquals("x", popup.getValue());
        // With 1500 ms, a paint at about 1000 ms leaves the popup open and one at about 2100 ms
        // closes it, so the close is noticed at paint time.
        popup.setDuration(1500);
        popup.layoutIcon();
        assertEquals(40, popup.contentHeight);
        Graphics g = Image.createImage(MainCanvas.getScreenWidth(), 100).getGraphics();
        popup.paint(g);
        // While shown, the popup takes the key without closing; after dismiss it refuses the key,
        // and the handler has already been called.
        assertTrue(popup.handleKey(53, 1));
        Thread.sleep(1000);
        popup.paint(g);
        assertNull(closed);
        Thread.sleep(1100);
        popup.paint(g);
        assertSame(popup, closed);

        closed = null;
        popup.dismiss(true);
        assertFalse(popup.handleKey(53, 1));
        assertSame(popup, closed);
    }

    @Test
    public void shownScreenRepaintsFromItsWorkerThread() throws Exception {
        GroupPhone.start();
        final int[] paints = new int[1];
        // The test never calls repaint, so five counted paints can only come from the screen's own
        // worker; the earlier screen is put back afterwards.
        MainCanvas screen = new MainCanvas() {
            protected void paint(Graphics g) {
                paints[0]++;
            }
        };
        FakeDisplay display = FakeDisplay.getDisplay(GroupPhone.start());
        Displayable before = display.getCurrent();
        display.setCurrent(screen);
        Phone.await("repaints", new Phone.Condition() {
            public boolean holds() {
                return paints[0] >= 5;
            }
        });
        display.setCurrent(before);
    }

    @Test
    public void smsGoesToTheDeviceWithTheDigitsAndTheSentAlertGoesAfterItsTime() throws Exception {
        final FakeDisplay display = FakeDisplay.getDisplay(GroupPhone.start());
        final Displayable before = display.getCurrent();
        new SmsSender("+31 6-1234 5678", "see you").send();
        Phone.await("sms", new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Alert;
            }
        });
        // Spaces and the dash are dropped from the number, leaving plus and digits, followed by a
        // space and the text.
        assertEquals("+31612345678 see you", Connection.SENT.lastElement());
        assertEquals(Engine.getMessage(71), ((Alert) display.getCurrent()).getString());
        // Run directly with a number that has no digits, the sender shows message 55 instead of
        // sending.
        new SmsSender("no number", "lost").run();
        Phone.await("not sent", new Phone.Condition() {
            public boolean holds() {
                return Engine.getMessage(55).equals(((Alert) display.getCurrent()).getString());
            }
        });

        // An older alert's timer leaves a newer alert; the newest one's timer brings back the screen.
        RetryTask older = new RetryTask(AlertManager.instance);
        // Showing an alert after the older task was made means that task's run must leave this
        // newer alert in place.
        AlertManager.showAlert("SMS", Engine.getMessage(55));
        older.run();
        Phone.await("newer alert", new Phone.Condition() {
            public boolean holds() {
                return Engine.getMessage(55).equals(((Alert) display.getCurrent()).getString());
            }
        });
        // A task made after the newest alert restores the screen that was current before the SMS.
        new RetryTask(AlertManager.instance).run();
        Phone.await("screen back", new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == before;
            }
        });
    }
}
