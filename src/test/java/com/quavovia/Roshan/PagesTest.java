package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;

/**
 * Jobs 35, 31, 24 and 36: a friend's update leads to a page on the stand-in server's site, a
 * server page's form changes the password, a server notice is viewed or dismissed. Job 30: a
 * chat's profile, gift and report pages.
 */
public class PagesTest {
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        bob = new Peer("bob");
    }

    static void page(final String title, final String text) throws Exception {
        Phone.await("page " + title + " with " + text, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == 48 && title.equals(Roshan.canvas.chatSession.title)
                        && text().indexOf(text) >= 0;
            }
        });
    }

    /** The page's text and the labels of its elements. */
    private static String text() {
        StringBuffer b = new StringBuffer();
        java.util.Vector items = Roshan.canvas.chatSession.elements;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            b.append(o instanceof String[] ? ((String[]) o)[1] : o).append(' ');
        }
        return b.toString();
    }

    /** Waits for the notice's dialog, which paint makes on the contacts tab. */
    private static void notice() throws Exception {
        Phone.await("the notice", new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return !Roshan.canvas.alertQueue.isEmpty();
            }
        });
    }

    private static void contactsTab() throws Exception {
        Roshan.canvas.conversationList.selectEntry(0);
        Roshan.screen(10);
    }

    @Test
    public void updatesPagesFormsAndNotices() throws Exception {
        bob.send(1004, new Object[] {"At the beach", ""});

        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(324);
        Roshan.screen(50);
        Phone.await("an update", new Phone.Condition() {
            public boolean holds() {
                return Roshan.canvas.updatesList.selectedIndex >= 0;
            }
        });
        Roshan.press(Roshan.FIRE);
        page("bob", "At the beach");

        contactsTab();
        Roshan.command(191);
        Roshan.pick(6);
        Roshan.pick(183);
        Roshan.pick(59);
        page("Change password", "Save");
        Roshan.press(Roshan.FIRE);
        Roshan.type("s&cr+t 5%");
        Roshan.press(Roshan.DOWN);
        Roshan.press(Roshan.FIRE);
        page("Change password", "Saved.");
        assertEquals("s&cr+t 5%", Roshan.server.account("alice").password);
        // Cancel goes back to the page before, the form, whose links work
        Roshan.command(29);
        Phone.await("the form again", new Phone.Condition() {
            public boolean holds() {
                return !Roshan.canvas.chatSession.active && text().indexOf("Saved.") < 0 && !Roshan.canvas.chatSession.readOnly;
            }
        });

        // Close tab: the next page tab (the notice's) has no page before it
        Roshan.command(191);
        Roshan.pick(76);
        contactsTab();
        Roshan.server.announce("Rooms are open all night", null);
        notice();
        Roshan.command(348);
        page("News", "Rooms are open all night");
        assertEquals(1, Roshan.canvas.chatSession.history.size());
        contactsTab();
        Roshan.server.announce("Second notice", null);
        notice();
        // a third comes while the second shows: Reject dismisses the second, then the third shows
        Roshan.server.announce("Third notice", null);
        java.lang.reflect.Field queued = MainCanvas.class.getDeclaredField("noticeStack");
        queued.setAccessible(true);
        final java.util.Vector notices = (java.util.Vector) queued.get(Roshan.canvas);
        Phone.await("the third notice queued", new Phone.Condition() {
            public boolean holds() {
                return notices.size() == 2;
            }
        });
        Roshan.command(214);
        assertEquals(10, MainCanvas.screenId);
        notice();
        java.lang.reflect.Field message = unnamed.Menu.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Third notice", message.get(Roshan.canvas.alertQueue.lastElement()));
        Roshan.command(348);
        page("News", "Third notice");
        contactsTab();
    }

    private static void chat(String name) throws Exception {
        Roshan.press(Canvas.KEY_POUND);
        Roshan.pick(name);
        Roshan.screen(6);
        Roshan.command(191);
    }

    @Test
    public void profileGiftAndReportFromChats() throws Exception {
        bob.send(1002, new Object[] {new Integer(1), "alice", new Integer(-1), "hi", null, new Integer(1), new Integer(-1)});
        Phone.await("the chat with bob", new Phone.Condition() {
            public boolean holds() {
                return Roshan.canvas.conversationList.indexOf("bob") >= 0;
            }
        });
        chat("bob");
        Roshan.pick(133);
        page("Gifts", "A gift for bob");
        // bob is busy (4, as the program's presence menu names it)
        bob.send(1003, new Object[] {new Integer(4)});
        chat("bob");
        Roshan.pick(329);
        page("bob", "bob: Busy");

        bob.send(1021, new Object[] {"Lobby", new Integer(0)});
        Roshan.canvas.joinRoom("Lobby", false);
        Roshan.answered(1021);
        chat("Lobby");
        Roshan.pick(259);
        page("Report Lobby", "What happened in Lobby?");
        // a participant's profile: the participants first
        chat("Lobby");
        Roshan.pick(330);
        Roshan.pick("bob");
        page("bob", "Send a gift");
        contactsTab();
    }
}
