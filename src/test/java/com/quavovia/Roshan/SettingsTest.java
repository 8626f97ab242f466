package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import testsupport.Roshan;

import unnamed.Menu;
import unnamed.ScrollableMenu;

/**
 * The Settings menu: its switches and About. Its entry (the menus' tail) is live only while
 * signed in, so the class signs in to the stand-in server first; the switches themselves stay on
 * the phone.
 */
public class SettingsTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Roshan.storeUser("alice", "alice");
        Roshan.start();
        ScrollableMenu form = LoginFormTest.form(15);
        LoginFormTest.moveTo(form, Roshan.row(new Integer(183), 5));
        Roshan.command(88);
        Phone.await("signed in", new Phone.Condition() {
            public boolean holds() {
                return Config.enabled && MainCanvas.screenId == 10;
            }
        });
    }

    @Test
    public void theSoundsSwitchIsStoredAndShown() throws Exception {
        openSettings();
        int before = MainCanvas.readSetting(2);
        pick(302);
        assertEquals(1 - before, MainCanvas.readSetting(2));
        assertEquals(UiUtils.getString(before == 1 ? 221 : 223), value(302));
    }

    @Test
    public void theDisplaySwitchesAreStored() throws Exception {
        openSettings();
        pick(151);
        pick(240);
        assertEquals(1, MainCanvas.readSetting(18));
        pick(112);
        assertEquals(0, MainCanvas.readSetting(11));
    }

    @Test
    public void rememberPasswordOffForgetsThePassword() throws Exception {
        openSettings();
        pick(183);
        pick(252);
        assertEquals(0, MainCanvas.userSettings.getIntegerValue((short) 8).intValue());
        assertEquals("", MainCanvas.userSettings.getStringValue((short) 2));
        assertEquals(UiUtils.getString(221), value(252));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        openSettings();
        pick(3);
        ScrollableMenu about = LoginFormTest.form(1);
        assertEquals("Ver: 1.0.0", about.getEntryTitle(0));
        Roshan.command(29);
        Roshan.screen(10);
    }

    /** Options on the contacts tab, then Settings in the menu it opens. */
    private static void openSettings() throws Exception {
        Roshan.screen(10);
        while (Roshan.canvas.lastItem() != null) {
            Roshan.command(29);
        }
        Roshan.command(191);
        pick(6);
    }

    /** Moves down the open menu to the item with the given text id's label and selects it. */
    private static void pick(int textId) throws Exception {
        Menu menu = Roshan.canvas.lastItem();
        String label = UiUtils.getString(textId);
        for (int i = 0; i < 30 && !label.equals(menu.getLabel(menu.selectedIndex)); i++) {
            Roshan.press(Roshan.canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(label, menu.getLabel(menu.selectedIndex));
        Roshan.command(278);
    }

    private static String value(int textId) {
        Menu menu = Roshan.canvas.lastItem();
        return menu.getValue(menu.selectedIndex);
    }
}
