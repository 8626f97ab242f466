/*
 * Runs the app's main canvas: a background thread in run() loops forever and picks its work from
 * flags, in a fixed order. dirty2 triggers one-time startup, which loads the image-file map, reads
 * settings, builds the lists, commands and dispatcher, and may auto-submit the login form.
 * dragging steps through a camera snapshot-size probe. active triggers a cache reset, and the
 * busy2/autoRefresh pair drives timed blinking and animation repaints; with none of these set, the
 * thread idles. The other methods react to selected chat items, store downloaded resources, show
 * text boxes and popups, switch tabs and run actions encoded in links, sharing many static fields
 * with the other screens.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.Carousel;
import unnamed.ConversationList;
import unnamed.CachedEntry;
import unnamed.ContactList;
import unnamed.ChatItem;
import unnamed.Menu;
import unnamed.ChatSession;
import unnamed.BuddyList;
import unnamed.ScrollableMenu;
import unnamed.ListScreen;

/**
 * Also serves as its own Runnable and command listener, so run() is meant to execute on a separate
 * thread while command callbacks arrive from the UI.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Tick counter for the combined busy/auto-refresh animation in run(); it cycles 0, 1, 2 and is
     * reset to 0 whenever auto-refresh stops.
     */
    private static int pendingTaskArg;
    private static String[] textLines;
    private static Vector sharedItems;
    private static boolean busy2;
    public static String infoText;
    public static int bottomLimit;
    public static int itemIndex;
    public static byte stateFlag;
    public static ChatItem lastItem;
    public static Font primaryFont;
    /**
     * Image URL to file name map, filled at startup from a record store; run() locks it while
     * loading.
     */
    public static Hashtable imageCache;
    public static Image sharedImage;
    public static int spacing;
    public static ChatItem currentEntry;
    public static Font secondaryFont;
    public static int canvasWidth;
    public static String titleText;
    public static Font tertiaryFont;
    public static String promptText;
    public static int canvasHeight;
    public static String errorText;
    public static ChatItem activeForm;
    public static int bottomBarHeight;
    public static String labelText;
    public static String hintText;
    public static int viewOffset;
    public static String extraText;
    public static int rowHeight;
    public static String avatarUrl;
    public static int columnWidth;
    public static boolean autoRefresh;
    public static int scrollY;
    public static int contentWidth;
    public static int pageIndex;
    public static int screenId;
    public static int currentMenuId;
    private Command activeCommand;
    private Main midlet;
    private ContactList contactSource;
    public Carousel cacheList;
    private Carousel cardView;
    private Config dispatcher;
    private TextBox inputBox;
    public FakeDisplay display;
    private Command acceptCommand;
    private Command backCommand3;
    private Command clearCommand;
    private Command editCommand;
    private Command okCommand;
    private Command addCommand;
    private Command menuCommand;
    /**
     * Snapshot-size probe step, 0 to 8; run() advances it once per pass while dragging is set.
     */
    private int captureStep;
    private int focusIndex;
    private int selectedRow;
    private String draftText;
    /**
     * Items queued by queueItem(); callers lock it because it is shared across threads.
     */
    private Vector historyStack;
    public BuddyList buddyList;
    /**
     * Holds both resource names mapped to CachedEntry objects and alias strings mapped back to
     * their resource name; see storeResource().
     */
    public Hashtable entryCache;
    private boolean active;
    public Carousel chatList;
    public ListScreen friendsList;
    public ConversationList conversationList;
    public ScrollableMenu contactList;
    public ScrollableMenu chatSession;
    public ChatSession sessionScreen;
    private boolean dragging;
    /**
     * Startup-pending flag; run() checks it before every other flag and clears it only after
     * startup completes.
     */
    private boolean dirty2;
    public Menu activePopup;
    public Vector alertItems;
    public Vector messageQueue;
    public Vector favoriteIds;
    public boolean isInverted;
    public boolean connected;
    public boolean alertEnabled;
    public int maxItems2;
    public int pictureMode;

    public final void run() {
        // The loop never exits; each pass handles exactly one flag case, with startup (dirty2)
        // taking priority over the probe (dragging), which takes priority over the reset (active).
        for (;;) {
            if (!dirty2) {
                if (!dragging) {
                    if (!active) {
                        // Busy without auto-refresh: alertEnabled flips every 750 ms, giving a
                        // blink with a partial repaint each time.
                        if (busy2 && !autoRefresh) {
                            alertEnabled = !alertEnabled;
                            repaintWith(1);
                            try {
                                Thread.sleep(750);
                            } catch (Exception e1) {
                            }
                        } else if (!busy2 && autoRefresh) {
                            // Auto-refresh only animates on screen 6; on any other screen it is
                            // switched off and the tick counter reset.
                            if (screenId == 6) {
                                // The sleep happens while holding this object's monitor, so
                                // synchronized methods such as showProgress() wait until the 250
                                // ms tick ends.
                                synchronized (this) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e1) {
                                    }
                                }
                                repaintWith(2);
                            } else {
                                pendingTaskArg = 0;
                                autoRefresh = false;
                            }
                        } else if (busy2 && autoRefresh) {
                            // Busy plus auto-refresh: same screen-6 rule as above, but blinking is
                            // combined with the animation.
                            if (screenId != 6) {
                                pendingTaskArg = 0;
                                autoRefresh = false;
                            } else {
                                try {
                                    Thread.sleep(250);
                                } catch (Exception e1) {
                                }
                                // Each 250 ms tick either advances the counter with a partial
                                // repaint or, on the third tick, flips alertEnabled with a full
                                // repaint; for example counter 0 to 1 to 2, then toggle and back
                                // to 0, so the blink period is about 750 ms.
                                if (pendingTaskArg == 2) {
                                    alertEnabled = !alertEnabled;
                                    pendingTaskArg = 0;
                                    repaintWith(Integer.MAX_VALUE);
                                } else {
                                    pendingTaskArg++;
                                    repaintWith(2);
                                }
                            }
                        } else {
                            // Nothing to do: idle for up to 30 seconds, returning earlier only if
                            // this object is notified or the thread interrupted, then re-check the
                            // flags.
                            synchronized (this) {
                                try {
                                    wait(30000);
                                } catch (Exception e1) {
                                }
                            }
                        }
                    } else {
                        // The flag is cleared first so the reset runs once per request; the steps
                        // then drop in-memory and stored caches before rebuilding the cache list
                        // and reloading data.
                        active = false;
                        UiUtils.clearImageCache();
                        entryCache.clear();
                        purgeRecordStores();
                        cacheList = new Carousel(this, false);
                        rebuildCache();
                        clearItems();
                        popAlert();
                        reloadData();
                    }
                } else if (captureStep <= 8) {
                    // Probe one camera snapshot size per pass and record whether it worked
                    int i1 = captureStep;
                    VideoControl v = null;
                    String s1 = null;
                    Player p = null;
                    try {
                        try {
                            // Falls back to the video capture locator when the image locator is
                            // not supported.
                            p = Manager.createPlayer("capture://image");
                        } catch (Exception e1) {
                            p = Manager.createPlayer("capture://video");
                        }
                        p.realize();
                        v = (VideoControl) p.getControl("VideoControl");
                        v.initDisplayMode(0, null);
                        // Only when pageIndex is 1 is the viewfinder size set, with a
                        // device-specific smaller size chosen by a substring check on errorText.
                        if (pageIndex == 1) {
                            if (errorText.indexOf("EricssonW300c") < 0) {
                                v.setDisplaySize(120, 160);
                            } else {
                                v.setDisplaySize(116, 108);
                            }
                        }
                        p.start();
                        switch (i1) {
                        case 1:
                            s1 = "&width=120&height=160";
                            break;
                        case 2:
                            s1 = "&width=240&height=320";
                            break;
                        case 3:
                            s1 = "&width=288&height=352";
                            break;
                        case 4:
                            s1 = "&width=480&height=640";
                            break;
                        case 5:
                            s1 = "&width=160&height=120";
                            break;
                        case 6:
                            s1 = "&width=320&height=240";
                            break;
                        case 7:
                            s1 = "&width=352&height=288";
                            break;
                        case 8:
                            s1 = "&width=640&height=480";
                            break;
                        }
                        // A successful JPEG snapshot at this size stores 1 for the step and a
                        // failed one stores 0; if the player itself fails to open, the outer catch
                        // skips writing anything for this step.
                        try {
                            if (s1 != null) {
                                v.getSnapshot("encoding=jpeg" + s1);
                                writeCounter(i1, 1);
                            }
                        } catch (Exception e) {
                            writeCounter(i1, 0);
                        }
                    } catch (Exception e1) {
                    } finally {
                        if (p != null) {
                            try {
                                p.stop();
                            } catch (Exception e1) {
                            }
                            p.close();
                        }
                    }
                    // The step advances even when the probe failed, so the probe always terminates
                    // after step 8.
                    captureStep++;
                    synchronized (activePopup) {
                        // Progress is shown as step times 10 percent; after step 8 the text reads
                        // 90 percent, and the next pass takes the completion branch.
                        activePopup.setMessage(new StringBuffer().append(UiUtils.getString(238)).append(captureStep * 10).append('%').toString());
                    }
                } else {
                    // Probe finished: clearing dragging ends the probe loop, and record 9 is saved
                    // as 1.
                    dragging = false;
                    saveIntRecord(9, 1);
                    releasePending();
                    buildStartMenu();
                    repaintWith(Integer.MAX_VALUE);
                }
                // Every pass of the non-startup branches ends with a repaint.
                repaint();
            } else {
                // Startup begins by restoring the URL-to-file map; each record holds two UTF
                // strings, the image URL then the file name, read in that order.
                synchronized (imageCache) {
                    RecordStore rs = null;
                    try {
                        rs = CalraRel.openRecordStore(new StringBuffer().append(40).toString(), false, new StringBuffer().append("com.quavovia.").append("Roshan.").append('g').toString());
                        if (rs.getNumRecords() > 0) {
                            RecordEnumeration re = rs.enumerateRecords(null, null, false);
                            while (re.hasNextElement()) {
                                byte[] recordData = re.nextRecord();
                                ByteArrayInputStream in = new ByteArrayInputStream(recordData);
                                DataInputStream data = new DataInputStream(in);
                                String imageUrl = data.readUTF();
                                String fileName = data.readUTF();
                                imageCache.put(imageUrl, fileName);
                                data.close();
                                in.close();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        closeStore(rs);
                    }
                }
                // Stored settings: 11 sets maxItems2, 18 set to 1 enables inverted layout, 20 set
                // to 1 enables avatar loading.
                maxItems2 = readSetting(11);
                isInverted = readSetting(18) == 1;
                buddyList = new BuddyList(this);
                buddyList.start();
                // loadAvatars is assigned after the buddy list's start() has already been called.
                buddyList.loadAvatars = readSetting(20) == 1;
                chatList = new Carousel(this);
                conversationList = new ConversationList(this, buddyList);
                conversationList.start();
                friendsList = new ListScreen(this);
                friendsList.start();
                // Commands are created and the listener attached before the dispatcher starts, and
                // the dispatcher receives the buddy and conversation lists, so both must already
                // exist.
                createCommands();
                setCommandListener(this);
                dispatcher = new Config(this, midlet, buddyList, conversationList);
                dispatcher.start();
                // A non-empty form string 1 plus an existing record "25" selects the stored-login
                // path; otherwise the canvas opens screen 49 directly.
                if (activeForm.getStringValue((short) 1).length() > 0 && readFirstRecord("25") != null) {
                    initLoginForm();
                    if (activeForm.getIntegerValue((short) 5).intValue() == 1) {
                        // Auto-submit needs form integers 5 and 8 both equal to 1 and both form
                        // strings 1 and 2 non-empty; pictureMode becomes 1 unless form integer 7
                        // is 1.
                        if (activeForm.getIntegerValue((short) 8).intValue() == 1 && activeForm.getStringValue((short) 1).length() > 0 && activeForm.getStringValue((short) 2).length() > 0) {
                            if (activeForm.getIntegerValue((short) 7).intValue() != 1) {
                                pictureMode = 1;
                            }
                            switchLanguage(activeForm.getStringValue((short) 1), activeForm.getStringValue((short) 2));
                        }
                    }
                } else {
                    connected = true;
                    chatSession = new ScrollableMenu(UiUtils.getString(193), 49, null, null);
                    screenId = 49;
                }
                // These views are built after login handling, so a login started above runs before
                // they exist.
                cacheList = new Carousel(this, false);
                cardView = new Carousel(this, false);
                favoriteIds = new Vector();
                sessionScreen = new ChatSession(this, dispatcher);
                releasePending();
                // Clearing dirty2 last guarantees the startup block runs exactly once.
                dirty2 = false;
                repaintWith(Integer.MAX_VALUE);
            }
        }
    }

    private void processSelectedItem() {
        // Acts on the highlighted chat list item by its kind: 1 group, 2 message, 3 load-more or
        // link, 4 link.
        ChatItem item = chatList.getItem(chatList.getCurrentIndex());
        switch (item.kind) {
        case 1:
            // While the list is syncing and the client is online, selecting a group or load-more
            // item sends the contact list instead of changing the list.
            if (!chatList.syncing || !Config.online) {
                boolean flag2 = !chatList.getItem(chatList.getCurrentIndex()).expanded;
                chatList.setExpanded(flag2, chatList.getCurrentIndex());
                joinSelectedNames();
                // The first expansion of a pending group adds a hidden loading placeholder under
                // the group's id and asks the dispatcher for its children with mode 1; later
                // toggles only expand or collapse.
                if (item.pending) {
                    item.pending = false;
                    ChatItem statusItem = new ChatItem(UiUtils.getString(238), 3, item.id, 44, null, null);
                    statusItem.visible = false;
                    chatList.addItem(statusItem, false);
                    dispatcher.requestItem(item.id, (byte) 1);
                }
                repaintWith(2);
                break;
            } else {
                sendContactList();
                clearItems();
                repaintWith(Integer.MAX_VALUE);
            }
            break;
        case 2:
            showMessage(item.label, false);
            break;
        case 3:
            if (!chatList.syncing || !Config.online) {
                // A load-more item without a target removes its parent when marked removable,
                // turns itself into a hidden loading entry and requests the item with mode 0; the
                // list is locked so the removal and relabel happen together.
                if (item.target == null) {
                    synchronized (chatList) {
                        ChatItem parent = chatList.findItem(item.id);
                        if (parent.removable) {
                            chatList.removeItem(parent.id);
                        }
                        item.visible = false;
                        item.label = UiUtils.getString(238);
                        dispatcher.requestItem(item.id, (byte) 0);
                        repaintWith(2);
                    }
                } else {
                    connectToUrl(item.target, null, true, true);
                }
            } else {
                sendContactList();
                clearItems();
                repaintWith(Integer.MAX_VALUE);
            }
            break;
        case 4:
            connectToUrl(item.target, null, true, true);
            break;
        }
    }
    
    public final void queueItem(ChatItem entry) {
        // Locked because items may be queued from other threads.
        synchronized (historyStack) {
            historyStack.addElement(entry);
        }
    }

    public final void cacheImage(String imageUrl, Image image) {
        // Registers the image as a type-1 cached entry keyed by its URL and adds it to the cache
        // carousel under the same label, both under the entryCache lock.
        synchronized (entryCache) {
            entryCache.put(imageUrl, new CachedEntry(1, imageUrl, null, UiUtils.getString(218), image, null, null));
            cacheList.addEntry(UiUtils.getString(218), image, imageUrl);
        }
    }

    public static int getTextBaseline(Graphics g) {
        // Uses the font baseline when it exceeds 4 pixels, otherwise the full font height; for
        // example a baseline of 3 returns the height.
        if (g.getFont().getBaselinePosition() > 4) {
            return g.getFont().getBaselinePosition();
        }
        return g.getFont().getHeight();
    }

    public static String buildImageUrl(String imageName) {
        // Relative names get the form's string 9 as prefix plus a square size request; for example
        // "a.png" with contentWidth 100 yields prefix + "a.png?w=100&h=100&a=1&c=1". Names
        // starting with "http" are returned unchanged.
        if (!imageName.startsWith("http")) {
            return new StringBuffer().append(activeForm.getStringValue((short) 9)).append(imageName).append("?w=").append(contentWidth).append("&h=").append(contentWidth).append("&a=1&c=1").toString();
        }
        return imageName;
    }

    public static int indexOfKeyword(short kind, String message) {
        // Searches for the number followed by a space, so kind 12 in "x 12 y" returns 2; an empty
        // message returns -1.
        if (message.length() != 0) {
            return message.indexOf(new StringBuffer().append(kind).append(" ").toString());
        }
        return -1;
    }

    public final void dialNumber(String phone) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can
            // proceed, so the app destroys itself in that case only.
            boolean exiting = midlet.platformRequest("tel:" + phone);
            if (exiting) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            addNotification(UiUtils.getString(315), currentMenuId, UiUtils.getString(120), screenId, 21, -1);
        }
    }

    /**
     * Unlike dialNumber(), the app always exits after handing the URL to the platform; a failure
     * shows a notification that includes the exception message.
     */
    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            addNotification(new StringBuffer().append(UiUtils.getString(317)).append(e.getMessage()).toString(), currentMenuId, UiUtils.getString(120), screenId, 2, -1);
        }
    }

    public final void storeResource(int resourceType, String resourceName, String aliases, String imageUrl, byte[] data) {
        synchronized (entryCache) {
            Image mainImage = null;
            Image[] images = null;
            int start = 0;
            if (aliases != null) {
                aliases = aliases.trim();
            }
            // Resources already known by name are skipped entirely, so repeated downloads do not
            // duplicate entries.
            if (findEntry(resourceName) == null) {
                if (aliases != null) {
                    // Each space-separated alias points back to the resource name
                    int end;
                    // Aliases are split on single spaces; for example "a b" maps both "a" and "b"
                    // to resourceName, each saved as a type-0 entry.
                    for (; start < aliases.length(); start = end + 1) {
                        end = aliases.indexOf(" ", start);
                        if (end == -1) {
                            end = aliases.length();
                        }
                        String alias = aliases.substring(start, end);
                        entryCache.put(alias, resourceName);
                        // The first alias that fails to save stops the method before the resource
                        // itself is decoded or cached.
                        if (!UiUtils.saveEntry(0, resourceName, alias, null, null)) {
                            return;
                        }
                    }
                }
                // Types 0 to 2 decode one image, type 3 uses the first image of a parsed array,
                // and type 4 the first element of a parsed bundle; other types add no carousel
                // entry but are still cached with a null image.
                switch (resourceType) {
                case 0:
                case 1:
                case 2:
                    mainImage = Image.createImage(data, 0, data.length);
                    cacheList.addEntry(imageUrl, mainImage, resourceName);
                    break;
                case 3:
                    images = parseImageArray(data);
                    cacheList.addEntry(imageUrl, images[0], resourceName);
                    break;
                case 4:
                    mainImage = (Image) parseImageBundle(data)[0];
                    cacheList.addEntry(imageUrl, mainImage, resourceName);
                    break;
                }
                // The entry goes into memory before it is persisted, so it stays available even if
                // saving then fails.
                entryCache.put(resourceName, new CachedEntry(resourceType, resourceName, aliases, imageUrl, mainImage, images, data));
                if (!UiUtils.saveEntry(resourceType, resourceName, aliases, imageUrl, data)) {
                    return;
                }
            }
        }
    }

    private void showSearchBox() {
        // Menu slot 7 marks the search box, and editCommand becomes the active command.
        currentMenuId = 7;
        clearItems();
        clearMenuCommands();
        inputBox = new TextBox("", "", 320, 0);
        inputBox.addCommand(editCommand);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(addCommand);
        // The menu command appears only when there are favorites, and the clear command only when
        // the current conversation entry is of type 2 or 3.
        if (favoriteIds.size() > 0) {
            inputBox.addCommand(menuCommand);
        }
        if (conversationList.getEntry(conversationList.currentIndex).getType() == 2 || conversationList.getEntry(conversationList.currentIndex).getType() == 3) {
            inputBox.addCommand(clearCommand);
        }
        inputBox.setCommandListener(this);
        inputBox.setTitle(UiUtils.getString(343));
        display.setCurrent(inputBox);
        activeCommand = editCommand;
    }

    public final void showTextBox(String title, String message, int flags, int type, int slotId) {
        // The third argument is the TextBox's maximum size; a message of 320 or more characters is
        // left out and the box starts empty.
        if (message != null && message.length() >= 320) {
            inputBox = new TextBox(title, null, flags, type);
        } else {
            inputBox = new TextBox(title, message, flags, type);
        }
        inputBox.setCommandListener(this);
        clearMenuCommands();
        inputBox.removeCommand(acceptCommand);
        inputBox.removeCommand(editCommand);
        inputBox.removeCommand(addCommand);
        inputBox.removeCommand(clearCommand);
        inputBox.addCommand(backCommand3);
        inputBox.addCommand(okCommand);
        // slotId is stored so the command handler can tell which prompt the entered text belongs
        // to.
        currentMenuId = slotId;
        display.setCurrent(inputBox);
        activeCommand = backCommand3;
    }

    protected final void sizeChanged(int width, int height) {
        // Ignored before the first layout, when canvasWidth is still 0, and when only the height
        // changed.
        if (canvasWidth != 0 && canvasWidth != getWidth()) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            // Example: a 240x320 canvas with a 20-pixel bottom bar gives bottomLimit 300, list
            // area 236x296 and a chat field width of 232.
            bottomLimit = canvasHeight - bottomBarHeight;
            friendsList.listWidth = canvasWidth - 4;
            friendsList.listHeight = canvasHeight - bottomBarHeight - 4;
            ChatSession.fieldWidth = canvasWidth - 4 - 4;
            ChatSession.fieldHeight = canvasHeight - bottomBarHeight - 4;
            if (friendsList != null) {
                friendsList.layout(isInverted);
            }
            buddyList.viewHeight = bottomLimit - 4;
            buddyList.viewWidth = canvasWidth - 4;
            repaintWith(Integer.MAX_VALUE);
        }
    }

    private void toggleSecondaryTab() {
        // Opens tab type 8 if absent, otherwise selects it; creating it sends the contact list
        // when syncing online and stores setting 19 as 1.
        int i1 = conversationList.findIndex(8);
        if (i1 == -1) {
            conversationList.addEntry(8, null, true);
            if (chatList.syncing && Config.online) {
                sendContactList();
            }
            saveIntRecord(19, 1);
        } else {
            conversationList.selectEntry(i1);
        }
        clearItems();
        repaintWith(Integer.MAX_VALUE);
    }

    private void toggleTab() {
        // Opens tab type 2 if absent and requests an update; setting 17 is stored as 1 whether or
        // not the tab was new.
        int i1 = conversationList.findIndex(2);
        if (i1 == -1) {
            conversationList.addEntry(2, null, true);
            dispatcher.requestUpdate((byte) 1);
        } else {
            conversationList.selectEntry(i1);
        }
        saveIntRecord(17, 1);
        clearItems();
        repaintWith(Integer.MAX_VALUE);
    }

    /**
     * Synchronized on this canvas, so it waits out any 250 ms tick that run() holds; type-4 popups
     * trigger only a partial repaint.
     */
    private synchronized void showProgress(int flags, String message) {
        activePopup = new Menu(this, flags, message);
        display.setCurrent(this);
        if (flags != 4) {
            repaintWith(Integer.MAX_VALUE);
        } else {
            repaintWith(16);
        }
        activePopup.show();
    }

    private synchronized void showNotice(String message) {
        // Same as showProgress() with popup type 3 and a full repaint.
        activePopup = new Menu(this, 3, message);
        display.setCurrent(this);
        repaintWith(Integer.MAX_VALUE);
        activePopup.show();
    }

    private void openPrivateChat(String username) {
        // The username is stored as attribute 57 on the new conversation item, then the
        // conversation is added.
        ChatItem privateChat = new ChatItem(username, 1, 1, 0);
        privateChat.setAttribute(57, username);
        conversationList.addItem(privateChat, 1, 1);
        clearItems();
        repaintWith(Integer.MAX_VALUE);
    }

    private void openCallPrompt(String number, String notification) {
        ChatItem entry = new ChatItem(number, 1, 1, 0);
        // Attribute 57 is set only when a number is given; the call link passes null, so only the
        // notification text is attached.
        if (number != null) {
            entry.setAttribute(57, number);
        }
        entry.setAttribute(1, notification);
        clearItems();
        showMessageDetails(entry);
        repaintWith(Integer.MAX_VALUE);
    }

    private void showInviteForm(String category) {
        // Screen 57 lists the buddies for inviting into the given category.
        screenId = 57;
        contactList = new ScrollableMenu(UiUtils.getString(11), 57, category, buddyList.getItems());
        clearItems();
        repaintWith(Integer.MAX_VALUE);
    }

    private void showStatusForm() {
        // Screen 52 shows the buddy items under the status title.
        screenId = 52;
        contactList = new ScrollableMenu(UiUtils.getString(15), 52, null, buddyList.getItems());
        clearItems();
        repaintWith(Integer.MAX_VALUE);
    }

    // "mig33:" links call client actions as name(argument); other links open as pages
    private void handleMig33Command(String url) {
        // Parses "name(argument)": the name ends at the first "(" and the argument runs to the
        // last character, so "inviteFriend(abc)" gives command "inviteFriend" and param "abc"; a
        // prefixed link without "(" throws.
        clearItems();
        if (url.startsWith("mig33:")) {
            url = url.substring("mig33:".length());
            String command = url.substring(0, url.indexOf("("));
            String param = url.substring(url.indexOf("(") + 1, url.length() - 1);
            if (command.equals("sendScrapbookPhoto")) {
                synchronized (conversationList) {
                    // The target conversation is found from focusIndex and draftText; with no
                    // match nothing is sent.
                    int entryIndex = conversationList.indexOfEntry(focusIndex, draftText);
                    if (entryIndex != -1) {
                        CachedEntry entry = conversationList.getEntry(entryIndex);
                        entry.update(0, activeForm.getStringValue((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
                        // A server id selects sending by name and id; without one, the entry's
                        // image URL and type are used if present, otherwise the name with id -1.
                        if (entry.getServerId() == -1) {
                            if (entry.imageUrl == null) {
                                if (entry.getServerId() == -1 && entry.imageUrl == null) {
                                    dispatcher.sendMessage((short) entry.getChannel(), entry.getName(), entry.getServerId(), param, null, (short) 5, -1);
                                }
                            } else {
                                dispatcher.sendMessage((short) entry.getChannel(), entry.imageUrl, param, entry.getType(), null, (short) 5, -1);
                            }
                        } else {
                            dispatcher.sendMessage((short) entry.getChannel(), entry.getName(), entry.getServerId(), param, null, (short) 5, -1);
                        }
                        conversationList.commit();
                        // The entry is looked up again after commit() and reselected if still
                        // present; clearing the draft afterwards keeps a repeated link from
                        // resending.
                        entryIndex = conversationList.indexOfEntry(focusIndex, draftText);
                        if (entryIndex != -1) {
                            conversationList.selectEntry(entryIndex);
                        }
                        draftText = null;
                        focusIndex = -1;
                    }
                }
                return;
            } else if (command.equals("uploadPhotoToScrapbook")) {
                // Both picture actions queue a system menu in alertItems and fall through to the
                // final repaint.
                alertItems.addElement(buildSystemMenu(26));
            } else if (command.equals("invokeNativeBrowser")) {
                openUrl(param);
                return;
            } else if (command.startsWith("setDisplayPicture")) {
                alertItems.addElement(buildSystemMenu(55));
            } else if (command.equals("inviteFriend")) {
                showInviteForm(param);
                return;
            } else if (command.equals("privateChat")) {
                openPrivateChat(param);
                return;
            } else if (command.equals("call")) {
                openCallPrompt(null, param);
                return;
            } else if (command.equals("sms")) {
                showHome(param);
                return;
            } else if (command.equals("updateStatus")) {
                showDialog();
                return;
            } else if (command.equals("joinChatroom")) {
                showMessage(param, false);
                return;
            } else if (command.equals("closeTab")) {
                // A non-numeric argument throws; 0 to 3 select tab types 1, 2, 8 and 7, and any
                // other number leaves the selection unchanged.
                int aliasIndex = Integer.parseInt(param);
                conversationList.setCurrent(conversationList.currentIndex);
                int entryIndex = -1;
                switch (aliasIndex) {
                case 0:
                    entryIndex = conversationList.findIndex(1);
                    break;
                case 1:
                    entryIndex = conversationList.findIndex(2);
                    break;
                case 2:
                    entryIndex = conversationList.findIndex(8);
                    break;
                case 3:
                    entryIndex = conversationList.findIndex(7);
                    break;
                }
                if (entryIndex != -1) {
                    conversationList.selectEntry(entryIndex);
                }
            } else {
                // Unknown commands return without repainting.
                return;
            }
            repaintWith(Integer.MAX_VALUE);
        } else {
            // Links without the prefix are resolved against avatarUrl and opened as pages.
            connectToUrl(UiUtils.resolveUrl(url, avatarUrl), null, true, true);
        }
    }
}
