package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

/**
 * Job 6: the first connect fails (nothing at the Chat-Server address); the connection screen (54)
 * leads to the settings (13): the socket through the host:port proxy connects, then HTTP through
 * the URL proxy signs in.
 */
public class ConnectionSettingsTest {
    /** Moves down the form to the row titled with the text id and selects it. */
    private static void select(int textId) throws Exception {
        String title = UiUtils.getString(textId);
        for (int i = 0; !title.equals(Roshan.canvas.currentForm.getEntryTitle(Roshan.canvas.currentForm.getSelectedIndex())); i++) {
            if (i == 20) {
                throw new AssertionError("no row " + title);
            }
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
    }

    @Test
    public void socketProxyThenUrlProxy() throws Exception {
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        Roshan.start("Chat-Server", "127.0.0.1:" + unused.getLocalPort());
        String port = "" + Roshan.server.getPort();
        Roshan.screen(49);
        Roshan.press(Roshan.FIRE);
        Roshan.form(54);
        select(189);
        Roshan.form(13);
        select(285);
        Roshan.type("127.0.0.1");
        select(233);
        Roshan.type(port);
        select(306);
        select(82);
        Roshan.form(43);
        assertEquals(2, MainCanvas.connectionType);

        Roshan.press(Roshan.FIRE);
        Roshan.form(15);
        select(86);
        Roshan.form(54);
        select(189);
        Roshan.form(13);
        select(285);
        Roshan.type("127.0.0.1:" + port);
        select(233);
        Roshan.type(port);
        select(148);
        select(82);
        Roshan.form(15);
        assertEquals(1, MainCanvas.connectionType);
        assertEquals("http://127.0.0.1:" + port + "/", Config.proxyUrl);
        Roshan.press(Roshan.FIRE);
        Roshan.type("alice");
        select(227);
        Roshan.type("alice");
        select(183);
        // the link first saved was the socket: dialog 20 says HTTP is in use, and its Go closes it
        Phone.await("dialog 20", new Phone.Condition() {
            public boolean holds() {
                return Roshan.canvas.currentMenuId == 20 && Roshan.canvas.alertQueue.size() == 1;
            }
        });
        Roshan.command(88);
        Phone.await("signed in over HTTP, the dialog closed", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && Roshan.canvas.buddyList.size() == 5 && Roshan.canvas.alertQueue.isEmpty();
            }
        });
    }
}
