package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import calrarel.CalraRel;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.Menu;

/** Job 40: the login options, clearing the cache, the camera's sizes found again and the picture size. */
public class CameraAndCacheSettingsTest {
    private static void settings(int item) throws Exception {
        Roshan.await(10);
        while (Roshan.canvas.lastItem() != null) {
            Roshan.command(29);
        }
        Roshan.command(191);
        Roshan.pick(6);
        Roshan.pick(item);
    }

    @Test
    public void settingsOfAlice() throws Exception {
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        Roshan.start();
        Roshan.signIn("alice");

        // the login options: auto sign-in (key 5) off, sign in invisible (key 7) on, both stored
        settings(183);
        int auto = MainCanvas.userSettings.getIntegerValue((short) 5).intValue();
        Roshan.pick(27);
        Roshan.pick(184);
        assertEquals(1 - auto, MainCanvas.userSettings.getIntegerValue((short) 5).intValue());
        assertEquals(1, MainCanvas.userSettings.getIntegerValue((short) 7).intValue());

        // clear the cache: the stored resource entries ("e" stores) go
        RecordStore entry = CalraRel.openRecordStore("esmile", true, "com.quavovia.Roshan.g");
        entry.addRecord(new byte[] {1}, 0, 1);
        entry.closeRecordStore();
        settings(71);
        Roshan.fire();
        Phone.await("the cache cleared", new Phone.Condition() {
            public boolean holds() {
                return !Arrays.asList(CalraRel.listRecordStores("com.quavovia.Roshan.g")).contains("esmile");
            }
        });
        Roshan.await(10);
        // the wait notice's Cancel gives way to Options without another repaint asked for
        Phone.await("Options on the soft key", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Roshan.shownCommand(Roshan.canvas, UiUtils.getString(191)) != null;
            }
        });

        // the camera menu: its sizes found again (all 8 work with this camera) and shown, then
        // 320x240 chosen from the size menu
        settings(48);
        Roshan.pick(51);
        Phone.await("the sizes probed and shown", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.readSetting(9) == 1 && Roshan.canvas.lastItem() != null
                        && Roshan.canvas.lastItem().getItemCount() == 9;
            }
        });
        settings(48);
        Roshan.pick(50);
        Menu sizes = Roshan.canvas.lastItem();
        assertEquals(9, sizes.getItemCount());
        Roshan.pick("320x240");
        assertEquals(6, MainCanvas.readSetting(8));
        assertFalse(Roshan.canvas.lastItem() == sizes);
        assertTrue(MainCanvas.readSetting(9) == 1);
    }
}
