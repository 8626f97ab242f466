package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;

/**
 * Job 9: the contact list with its groups and presence, hiding and showing offline contacts; its
 * home and link rows.
 */
public class ContactListTest {
    @Test
    public void contactsGroupsPresenceAndOfflineFilter() throws Exception {
        Roshan.start();
        Roshan.signIn("alice");
        Roshan.awaitRows("alice Home News Friends bob/99");
        Peer bob = new Peer("bob");
        Roshan.awaitRows("alice Home News Friends bob/1");
        // the home row and the contact menu's 110 open the home page, the link row's menu its page
        Roshan.selectRow("Home");
        Roshan.press(Roshan.FIRE);
        PagesTest.page("alice", "Photos");
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(110);
        PagesTest.page("alice", "Photos");
        Roshan.selectRow("News");
        Roshan.command(191);
        Roshan.pick(332);
        PagesTest.page("News", "");
        Roshan.selectRow("alice");
        bob.send(1003, new Object[] {new Integer(4), new Integer(1)});
        Roshan.awaitRows("alice Home News Friends bob/4");
        // a group collapsed with FIRE stays so, and keeps the selection, when a new list comes
        Roshan.selectRow("Friends");
        Roshan.press(Roshan.FIRE);
        Roshan.awaitRows("alice Home News Friends");
        final ChatItem header = Roshan.canvas.buddyList.findItem(3);
        bob.send(300, new Object[0]);
        Phone.await("a new list", new Phone.Condition() {
            public boolean holds() {
                Roshan.canvas.repaintWithFlag(Integer.MAX_VALUE);
                return Roshan.canvas.buddyList.findItem(3) != header;
            }
        });
        assertEquals("alice Home News Friends", Roshan.rows());
        assertEquals(3, Roshan.canvas.buddyList.getSelectedIndex());
        Roshan.press(Roshan.FIRE);
        Roshan.awaitRows("alice Home News Friends bob/99");
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(359);
        Roshan.awaitRows("alice Home News Friends");
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(360);
        Roshan.awaitRows("alice Home News Friends bob/99");
        assertEquals(10, MainCanvas.screenId);
        // a name too wide for its row is cut so that it fits there with the dots
        Graphics g = Image.createImage(1, 1).getGraphics();
        g.setFont(MainCanvas.labelFont);
        String cut = UiUtils.truncateWithEllipsis("mwmwmwmwmwmwmwmwiiiiiiiiiiiiiiiiiiiiiiii", 100, g);
        assertTrue(cut, MainCanvas.labelFont.stringWidth(cut.substring(0, cut.length() - 3)) + MainCanvas.ellipsisWidth <= 100);
    }
}
