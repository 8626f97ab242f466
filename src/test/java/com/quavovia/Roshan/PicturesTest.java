/*
 * Checks three ways pictures leave the phone: a camera snapshot and a file from the phone's file
 * system are sent into the chat with bob, a snapshot is uploaded to alice's online album, and the
 * display picture is set first from the camera and then from the album. Finally bob's album
 * picture is downloaded into alice's. Before start, the test sets system properties for a camera
 * and a file API and points user.home at a temporary folder holding c/photo.png. The helpers wait
 * on bob's received messages or on the screen id and page title, so each step goes on only once
 * the program has acted.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import testsupport.Peer;
import testsupport.Phone;
import testsupport.Roshan;
import unnamed.ChatItem;
import unnamed.ContactList;

/** Jobs 28, 29 and 23: pictures into a chat (camera, file), into the online album, as the display picture. */
public class PicturesTest {
    /**
     * Blocks until bob receives his next 1002 message and asserts that its field 6 is 2; callers
     * read the picture bytes from field 5.
     */
    private static ChatItem pictureTo(Peer bob) throws Exception {
        ChatItem m = bob.await(1002);
        assertEquals(2, m.getInt((short) 6));
        return m;
    }

    /** The camera view 47: Go takes the snapshot, Go again sends it. */
    private static void takePhoto() throws Exception {
        Roshan.pick(129);
        Roshan.await(47);
        Roshan.command(88);
        Roshan.command(88);
    }

    /** LEFT to the contacts tab. */
    private static void contacts() throws Exception {
        // At most five LEFT presses, stopping as soon as screen 10 shows, so the loop always ends;
        // the await then fails if the contacts tab never came.
        for (int i = 0; i < 5 && MainCanvas.screenId != 10; i++) {
            Roshan.press(Roshan.LEFT);
        }
        Roshan.await(10);
    }

    private static void page(final String title) throws Exception {
        Phone.await("page " + title, new Phone.Condition() {
            public boolean holds() {
                // A page counts as shown only when screen 48, the expected title and an inactive
                // chat session all hold at the same poll.
                return MainCanvas.screenId == 48 && title.equals(Roshan.canvas.chatSession.title) && !Roshan.canvas.chatSession.active;
            }
        });
    }

    @Test
    public void picturesOfAlice() throws Exception {
        // the phone has a camera and a file system (JSR-75) holding c/photo.png
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        // The file system root lives under user.home at .microemulator/filesystem, so c/ becomes
        // the folder the picker lists.
        File home = Files.createTempDirectory("home").toFile();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 black PNG; its bytes are kept in png so that the second picture bob receives
        // can be compared with them byte for byte.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(home, ".microemulator/filesystem/c/photo.png").toPath(), png.toByteArray());
        System.setProperty("user.home", home.getPath());
        MainCanvas c = Roshan.start();
        Peer bob = new Peer("bob");
        Roshan.signIn("alice");

        // job 28: the chat with bob, a photo from the camera
        while (!"bob".equals(c.buddyList.findItem(c.buddyList.getSelectedIndex()).displayName)) {
            Roshan.press(Roshan.DOWN);
        }
        Roshan.fire();
        Roshan.pick(237);
        Roshan.await(6);
        Roshan.command(191);
        Roshan.pick(292);
        takePhoto();
        byte[] jpeg = pictureTo(bob).getResourceBytes((short) 5);
        // A camera snapshot arrives as JPEG: its first two bytes are the JPEG start-of-image
        // marker FF D8.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // the second source (view 45): folder c/, the picture, Import, then Go sends it
        Roshan.command(191);
        Roshan.pick(292);
        Roshan.pick(130);
        Phone.await("the file list", new Phone.Condition() {
            public boolean holds() {
                return Roshan.midlet.display.getCurrent() instanceof Form;
            }
        });
        Field f = MainCanvas.class.getDeclaredField("filePicker");
        f.setAccessible(true);
        final ContactList files = (ContactList) f.get(c);
        final ChoiceGroup list = (ChoiceGroup) ((Form) Roshan.midlet.display.getCurrent()).get(0);
        // The folder is picked before the file, so photo.png is looked for only after c/ is
        // chosen. Setting the selection in code does not notify listeners, so itemStateChanged is
        // called by hand.
        for (final String name : new String[] {"c/", "photo.png"}) {
            Phone.await(name, new Phone.Condition() {
                public boolean holds() {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.getString(i).equals(name)) {
                            list.setSelectedIndex(i, true);
                            files.itemStateChanged(list);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        Roshan.command(53);
        Phone.await("the picture read", new Phone.Condition() {
            public boolean holds() {
                return files.stage == 2;
            }
        });
        Roshan.command(88);
        // A file picture is sent unchanged: the bytes bob gets equal the PNG written at setup.
        assertArrayEquals(png.toByteArray(), pictureTo(bob).getResourceBytes((short) 5));

        // job 29: my photos page, its upload element (action 3), a photo: it is in the album
        final ChatServer.Account alice = Roshan.server.account("alice");
        contacts();
        Roshan.command(191);
        Roshan.pick(190);
        Roshan.pick(209);
        page("Photos of alice");
        Roshan.fire();
        takePhoto();
        Roshan.await(48);
        assertEquals(1, alice.photos.size());

        // job 23: the display picture from the camera, then from the album
        contacts();
        Roshan.command(191);
        Roshan.pick(190);
        Roshan.pick(55);
        takePhoto();
        Roshan.await(10);
        // Setting the display picture from the camera also stores the snapshot as the album's
        // second photo; the account's picture and user setting 3 both name it.
        assertEquals(2, alice.photos.size());
        assertEquals(alice.photos.elementAt(1), alice.picture);
        assertEquals(alice.picture, MainCanvas.userSettings.getStringValue((short) 3));
        Roshan.command(191);
        Roshan.pick(190);
        Roshan.pick(55);
        Roshan.pick(131);
        page("Photos of alice");
        Roshan.fire();
        Phone.await("the album's picture", new Phone.Condition() {
            public boolean holds() {
                // Picking the album's first photo makes the account's picture end in /photo/
                // followed by that photo's id.
                return alice.picture.endsWith("/photo/" + alice.photos.elementAt(0));
            }
        });
        assertEquals(alice.picture, MainCanvas.userSettings.getStringValue((short) 3));

        // job 29: bob's album (his contact menu's Photos): a picture opens as its page, whose Download (244)
        // puts it into alice's album
        final String id = bob.send(1025, new Object[] {new Integer(1), jpeg, new Integer(1), new Integer(0)}).getStringValue((short) 1);
        Roshan.selectRow("bob");
        Roshan.press(Roshan.FIRE);
        Roshan.pick(334);
        page("Photos of bob");
        Roshan.fire();
        page("Photo " + id);
        Roshan.command(191);
        Roshan.pick(244);
        Phone.await("bob's picture in alice's album", new Phone.Condition() {
            public boolean holds() {
                return alice.photos.contains(id);
            }
        });
    }
}
