package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import testsupport.Phone;
import testsupport.Roshan;

/**
 * Jobs 41, 42 and 32: a language pack downloaded from the server's list and the built-in en-US
 * back; a help page of the server; About, and its terms link handed to the phone's browser.
 */
public class LanguageAndAboutTest {
    private static void language(String name, final String settings) throws Exception {
        Roshan.command(191);
        Roshan.pick(6);
        Roshan.pick(172);
        Roshan.pick(name);
        Roshan.command(222);
        Phone.await("the language " + name, new Phone.Condition() {
            public boolean holds() {
                return settings.equals(UiUtils.getString(6)) && Roshan.canvas.activePopup == null;
            }
        });
        Roshan.answered(1015);
    }

    @Test
    public void languagesAboutAndTerms() throws Exception {
        final Vector handed = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                handed.addElement(text);
            }
        });
        Roshan.start();
        // before sign-in, view 43 offers the languages: the server takes the choice without an error
        Roshan.screen(49);
        Roshan.press(Roshan.FIRE);
        Roshan.form(43);
        Roshan.push(56, 5);
        Roshan.pick("English");
        Roshan.command(222);
        Roshan.answered(1015);
        assertEquals(43, MainCanvas.screenId);
        assertTrue(Roshan.canvas.alertQueue.isEmpty());
        Roshan.signIn("alice");
        language("Deutsch", "Einstellungen");
        assertEquals("de-DE", MainCanvas.userSettings.getStringValue((short) 6));
        // a checkbox whose text wraps before its last word shows every word (add contact, view 57)
        Roshan.command(191);
        Roshan.pick(128);
        Roshan.pick(12);
        Roshan.pick(40);
        Roshan.form(57);
        String shown = "";
        for (int i = 0; i < Roshan.canvas.currentForm.getEntryCount(); i++) {
            shown += " " + Roshan.canvas.currentForm.getEntryTitle(i);
        }
        assertTrue(shown, shown.indexOf(UiUtils.getString(290)) > 0);
        Roshan.command(29);
        Roshan.screen(10);
        language("English", "Settings");

        // the server's help text of the call form, on screen 18, and back to the form
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(41);
        Roshan.form(17);
        Roshan.focus(Roshan.row(new Integer(145), 10));
        Roshan.press(Roshan.FIRE);
        Roshan.screen(18);
        assertTrue(Roshan.canvas.infoForm.getEntryTitle(0).startsWith("Calls:"));
        Roshan.command(74);
        Roshan.form(17);
        Roshan.canvas.conversationList.selectEntry(0);
        Roshan.screen(10);

        Roshan.command(191);
        Roshan.pick(6);
        Roshan.pick(3);
        Roshan.form(1);
        while (!UiUtils.getString(307).equals(Roshan.canvas.currentForm.getEntryTitle(Roshan.canvas.currentForm.getSelectedIndex()))) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.press(Roshan.FIRE);
        Phone.await("the terms handed to the phone", new Phone.Condition() {
            public boolean holds() {
                return handed.toString().indexOf("http://www.site.example/sites/index.php?c=help&v=wap&a=tc") >= 0;
            }
        });
    }
}
