/*
 * Acts as the application's main LCDUI canvas and command listener, keeping most UI state in
 * static fields that any screen can read or change, plus per-instance vectors of menus, commands
 * and cached entries. Most methods build option menus for entries, users, settings, account,
 * status, privacy, contacts and items. Each builder creates a Menu with a numeric type and a title
 * from UiUtils.getString, adds items with a state byte, may append a matching extras vector
 * through addItems, and calls build before returning. Built menus are either pushed onto menuStack
 * or queued on pendingMenus. A static helper trims cached record stores by age while holding the
 * recordStores table's lock.
 */
package com.quavovia.Roshan;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.BuddyList;
import unnamed.CachedEntry;
import unnamed.Carousel;
import unnamed.ChatItem;
import unnamed.ChatSession;
import unnamed.ContactList;
import unnamed.ConversationList;
import unnamed.DownloadTask;
import unnamed.ListItem;
import unnamed.ListScreen;
import unnamed.Menu;
import unnamed.ScrollableMenu;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static int idleTicks;
    private static int alertCount;
    private static String[] menuLabels;
    private static String pendingUrl;
    private static String lastStatus;
    private static String lastNotice;
    private static Vector pendingList;
    private static boolean requestPending;
    public static String currentUser;
    public static boolean expandEnabled;
    public static int fontHeight;
    public static String homeUrl;
    public static int headerHeight;
    public static boolean hasFile;
    public static byte colorMode;
    public static ChatItem activeChat;
    public static Font boldFont;
    public static Graphics drawContext;
    /**
     * Table of cached record stores; trimRecordStores locks on this object, reads a timestamp from
     * each value and removes the entries whose stores it deletes.
     */
    public static Hashtable recordStores;
    public static Image splashImage;
    public static boolean busy;
    public static String version;
    public static int canvasWidth;
    public static ChatItem activeItem;
    public static Font labelFont;
    public static int canvasHeight;
    public static String avatarUrl;
    public static boolean hasPhotos;
    public static ChatItem currentEntry;
    public static Font smallFont;
    public static String lastError;
    public static boolean hasNote;
    public static int barTop;
    public static String debugText;
    /**
     * Static form read by numeric id: the settings menu shows part of value 6, and the status menu
     * shows the int values of ids 5, 8 and 7 as on/off values.
     */
    public static ChatItem activeForm;
    public static boolean editing;
    public static int barLeft;
    public static String filterText;
    public static int gridCellWidth;
    public static boolean hasLocation;
    public static String defaultText;
    public static int gridCellHeight;
    public static boolean dirty;
    public static String defaultHost;
    public static int scrollSpeed;
    public static boolean hasGroups;
    public static String lastMessage;
    public static int keyCode;
    public static boolean autoScroll;
    public static boolean autoRefresh;
    public static int avatarSize;
    public static String currentTitle;
    public static int listIndex;
    public static boolean compactView;
    public static int maxItems;
    public static boolean keyboard;
    public static int flushCount;
    public static boolean premium;
    public static int currentMenuId;
    public static int contentWidth;
    public static int pendingRequest;
    /**
     * requestType and requestId are overwritten by every queueMenu call, so they describe only the
     * most recently queued menu, not each pending one.
     */
    public static int requestType;
    public static int columnCount;
    public static int tickCount;
    public static int requestId;
    private Command backCommand;
    private Command copyCommand;
    private int focusIndex;
    private int requestCount;
    private int scrollOffset;
    private Command closeCommand;
    private Main midlet;
    private ContactList contactSource;
    private DownloadTask downloadTask;
    private ListItem listItem;
    private Config config;
    private TextBox textBox;
    private Thread worker;
    /**
     * Needs at least two slots, because clearMenuCommands nulls indexes 0 and 1 without checking
     * the length.
     */
    private Command[] activeCommands;
    private Command deleteCommand;
    private Carousel cacheList;
    private Command clearCommand;
    private Command playCommand;
    private Command editCommand;
    private Command optionsCommand;
    private Command helpCommand;
    private Command menuCommand;
    private Command addCommand;
    private Command browserCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command acceptCommand;
    private String pendingText;
    private Command stopCommand;
    private Command sendCommand;
    private Vector historyStack;
    private Vector groupList;
    private Command saveCommand;
    private Vector searchResults;
    private Command cancelCommand;
    private Vector alertQueue;
    private Command selectCommand;
    private Command replyCommand;
    private boolean active;
    private Command inviteCommand;
    private boolean dragging;
    private Command yesCommand;
    private boolean isInverted;
    private boolean captureStep;
    public ChatItem pendingEntry;
    /**
     * userMenuExtras and the other extras vectors below are passed to addItems by their matching
     * builders: user, detail contact, item, settings, entry, group (kind 2) and room (kind 3).
     */
    public Vector userMenuExtras;
    public Vector detailMenuExtras;
    public long lastActivity;
    public Form debugForm;
    public FakeDisplay display;
    public Vector attachments;
    public ScrollableMenu contactList;
    public ListScreen friendsList;
    public Carousel chatView;
    public ChatSession chatSession;
    public BuddyList buddyList;
    public ConversationList conversationList;
    public Menu activeMenu;
    public Vector buddyItems;
    public Hashtable entryCache;
    public ScrollableMenu chatMenu;
    public Menu activePopup;
    public Vector groupItems;
    public Carousel avatarList;
    public Vector itemMenuExtras;
    public ChatItem activeEntry;
    public Vector settingsMenuExtras;
    public ChatItem selectedEntry;
    public Vector profileItems;
    public Vector entryMenuExtras;
    public Vector groupMenuExtras;
    public Vector roomMenuExtras;
    /**
     * Filled by pushMenu, which calls build on each menu before adding it, so every element here
     * is already built.
     */
    public Vector menuStack;
    /**
     * Filled by queueMenu; menus are only appended here, and the queueing code neither builds nor
     * shows them.
     */
    public Vector pendingMenus;
    public Vector archiveItems;
    public Vector alertItems;
    public boolean loaded = false;
    public boolean connected;
    public boolean muted;
    public boolean alertEnabled;
    public boolean autoJoin;
    public boolean refreshNeeded;
    public int pictureMode;
    public int selectedRow;
    public int lastSelectedIndex;
    /**
     * buildOptionsMenu chooses its flags, setting index and action code from this value when it is
     * 85 to 88.
     */
    public int currentScreen;
    public int scrollTop;

    static {
        // Registers the class with CalraRel under the same name later passed to deleteRecordStore,
        // before any static defaults are assigned. These statics are shared by every MainCanvas
        // instance, so each value here stays in force until some screen changes it; busy, for
        // example, starts true.
        CalraRel.classLoaded("com.quavovia.Roshan.g");
        busy = true;
        hasPhotos = false;
        hasNote = false;
        editing = false;
        expandEnabled = false;
        hasLocation = false;
        dirty = false;
        hasGroups = false;
        hasFile = false;
        splashImage = null;
        avatarUrl = null;
        autoScroll = false;
        flushCount = 12;
        contentWidth = 25;
        pendingRequest = 0;
        colorMode = (byte) 1;
        requestPending = false;
        filterText = "";
        defaultText = "";
        autoRefresh = false;
        defaultHost = null;
        homeUrl = null;
        lastMessage = null;
        pendingUrl = null;
        columnCount = 0;
        compactView = false;
        tickCount = 0;
        idleTicks = 0;
        keyboard = false;
        currentTitle = null;
        pendingList = null;
        premium = false;
        alertCount = 0;
        menuLabels = null;
        lastStatus = null;
        lastNotice = null;
        requestId = 0;
    }

    /**
     * Zeroes this canvas's request counter and clears the pending flag. The method locks this
     * instance, but requestPending is static and shared by all instances.
     */
    public final synchronized void resetRequests() {
        this.requestCount = 0;
        requestPending = false;
    }

    /**
     * Clears the BuddyList class-wide cache first, then this canvas's own buddy list, and finally
     * calls resetSession with true.
     */
    public final void clearSession() {
        BuddyList.clearCache();
        this.buddyList.reset();
        resetSession(true);
    }

    /**
     * Resets UiUtils, empties the buddy, conversation and chat views, then drops every
     * recordStores entry. Unlike trimRecordStores, this method makes no deleteRecordStore call.
     */
    public final void clearCaches() {
        UiUtils.reset();
        this.buddyList.clear();
        this.conversationList.clear();
        this.chatView.clear();
        recordStores.clear();
    }

    public final void refreshConversations() {
        this.conversationList.refresh();
    }

    private Menu getListMenu() {
        return this.conversationList.getSelectedMenu();
    }

    private void clearMenuCommands() {
        this.activeCommands[0] = null;
        this.activeCommands[1] = null;
    }

    public final void vibrate(int duration) {
        this.midlet.display.vibrate(500);
    }

    /**
     * Builds the menu before stacking it, so anything reading menuStack sees finished menus.
     */
    public final void pushMenu(Menu menu) {
        menu.build();
        this.menuStack.addElement(menu);
    }

    /**
     * type goes to the static requestType while menuType becomes the Menu's own type. The tag and
     * message are set on the new menu before it is appended.
     */
    public final void queueMenu(String text, int id, String title, int type, int menuType, int tag) {
        requestId = id;
        requestType = type;
        Menu menu = new Menu(menuType, title, false);
        menu.tag = tag;
        menu.setMessage(text);
        this.pendingMenus.addElement(menu);
    }

    public final void moveSelection(int row, int dir) {
        this.conversationList.select(row, dir);
    }

    // Sorts the cached record stores by timestamp and deletes the older half.
    private static void trimRecordStores() {
        // Builds a vector sorted by ascending timestamp through insertion. Each ListItem pairs the
        // key and value strings with readRecordLong of the value string.
        synchronized (recordStores) {
            Vector sorted = new Vector();
            Enumeration keys = recordStores.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                ListItem item = new ListItem(key.toString(), recordStores.get(key).toString(),
                        readRecordLong(recordStores.get(key).toString()));
                int high = sorted.size();
                int mid = 0;
                // An empty vector, or a timestamp older than the first element, inserts at index
                // 0. A timestamp newer than the last element appends. The search below runs only
                // when the new value lies between the first and last timestamps.
                if (high != 0) {
                    ListItem first = (ListItem) sorted.elementAt(0);
                    if (item.timestamp >= first.timestamp) {
                        ListItem last = (ListItem) sorted.elementAt(high - 1);
                        if (item.timestamp > last.timestamp) {
                            sorted.insertElementAt(item, high);
                            continue;
                        }
                        // Binary search for the insertion point.
                        int low;
                        // low always marks an element whose timestamp is no larger than the new
                        // one, and high marks one no smaller, or the end. The loop stops when they
                        // are adjacent. With 10,20,30,40 and a new 25: probing index 2 (30) sets
                        // high to 2; probing index 1 (20) finds a smaller value, so low becomes 1;
                        // high now equals low+1, and 25 goes in at index 2.
                        while (true) {
                            low = mid;
                            if (high <= low + 1) {
                                break;
                            }
                            mid = low + (high - low) / 2;
                            ListItem probe = (ListItem) sorted.elementAt(mid);
                            if (item.timestamp <= probe.timestamp) {
                                high = mid;
                                // Resetting mid to low keeps low where it was on the next pass.
                                // When the probe is smaller, mid is left alone and becomes the new
                                // low.
                                mid = low;
                            }
                        }
                        sorted.insertElementAt(item, low + 1);
                        continue;
                    }
                    sorted.insertElementAt(item, 0);
                    continue;
                }
                sorted.insertElementAt(item, 0);
            }
            // Deletes the first size/2 items, which have the smallest timestamps. With 5 stores 2
            // are deleted, and with a single store none are.
            int index = 0;
            while (index < sorted.size() / 2) {
                ListItem item = (ListItem) sorted.elementAt(index);
                // A failed delete is ignored, and the entry is still removed from the table
                // afterwards, so the table drops every name whose delete was attempted.
                try {
                    CalraRel.deleteRecordStore(item.storeName, "com.quavovia.Roshan.g");
                } catch (Exception ignored) {}
                index++;
                recordStores.remove(item.key);
            }
            // Saves the index after all removals, while the table lock is still held.
            UiUtils.saveRecordIndex();
        }
    }

    /**
     * Start menu of type 62 with two fixed items, both in state 1 whatever Config.enabled is.
     */
    private static Menu buildStartMenu() {
        Menu menu = new Menu(62, UiUtils.getString(48));
        menu.addItem(-1, UiUtils.getString(50), (byte) 1, (String) null, 0, false, (String) null);
        menu.addItem(-1, UiUtils.getString(51), (byte) 1, (String) null, 0, false, (String) null);
        menu.build();
        return menu;
    }

    private Menu buildEntryMenu() {
        // Items given this value get state 1 when Config.enabled is set and 2 otherwise. Items
        // passed a literal (byte) 1 ignore the setting; the other builders follow the same rule.
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(10, UiUtils.getString(66));
        Menu menu2 = this.conversationList.getSelectedMenu();
        // The per-entry items depend on the chat view's current entry and are left out when the
        // view is empty. State 1 adds one item labelled by muted; state 2 adds two items, plus a
        // third when hasExtra is set; any other state adds one item.
        if (this.chatView.size() > 0) {
            ChatItem entry = this.chatView.get(this.chatView.getIndex());
            if (entry.state == 1) {
                String label = entry.muted ? UiUtils.getString(123) : UiUtils.getString(77);
                menu.addItem(-1, label, level, (String) null, -1, false, (String) null, true);
            } else if (entry.state == 2) {
                if (entry.hasExtra) {
                    menu.addItem(-1, UiUtils.getString(169), level, (String) null, -1, false, (String) null);
                    menu.addItem(-1, UiUtils.getString(358), level, (String) null, -1, false, (String) null);
                    menu.addItem(-1, UiUtils.getString(256), level, (String) null, -1, false, (String) null, true);
                } else {
                    menu.addItem(-1, UiUtils.getString(169), level, (String) null, -1, false, (String) null);
                    menu.addItem(-1, UiUtils.getString(358), level, (String) null, -1, false, (String) null, true);
                }
            } else {
                menu.addItem(-1, UiUtils.getString(132), level, (String) null, -1, false, (String) null);
            }
        }
        // The item passed "#" appears only when the conversation list's selected menu already has
        // items.
        if (menu2.items.size() != 0) {
            menu.addItem(-1, UiUtils.getString(9), level, (String) null, -1, true, "#");
        }
        menu.addItem(-1, UiUtils.getString(270), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(91), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(76), level, (String) null, -1, false, (String) null);
        // Entry extras follow the fixed items. The Menu returned by addItems, not necessarily the
        // one passed in, is the one that gets built.
        Menu result = addItems(menu, this.entryMenuExtras);
        result.build();
        return result;
    }

    private Menu buildUserMenu(ChatItem entry) {
        byte level = Config.enabled ? (byte) 1 : 2;
        // Titled with the entry's label. The first item always has state 1 and its text depends on
        // blocked; settings commands and userMenuExtras come after the fixed items.
        Menu menu = new Menu(2, entry.label);
        String blockLabel = entry.blocked ? UiUtils.getString(123) : UiUtils.getString(77);
        menu.addItem(-1, blockLabel, (byte) 1, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(139), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(136), level, (String) null, -1, false, (String) null, true);
        addSettingsCommands(menu);
        Menu result = addItems(menu, this.userMenuExtras);
        result.build();
        return result;
    }

    private Menu buildSettingsMenu() {
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(54, UiUtils.getString(6));
        menu.addItem(-1, UiUtils.getString(235), level, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(183), (byte) 1, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(151), (byte) 1, (String) null, -1, true, (String) null);
        String label = UiUtils.getString(302);
        // readSetting(2) equal to 1 shows string 223 as the value; any other result shows string
        // 221. The status and options menus use the same pair.
        String soundValue = readSetting(2) == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, label, (byte) 1, soundValue, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(57), (byte) 1, (String) null, -1, false, (String) null);
        // Shows only the text after the last '-' of form value 6, so "a-b-c" gives "c". A value
        // with no '-' is shown whole because lastIndexOf returns -1.
        String server = activeForm.getValue((short) 6).substring(activeForm.getValue((short) 6).lastIndexOf('-') + 1);
        menu.addItem(-1, UiUtils.getString(172), (byte) 1, server, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(71), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(48), (byte) 1, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(3), (byte) 1, (String) null, -1, false, (String) null);
        Menu result = addItems(menu, this.settingsMenuExtras);
        result.build();
        return result;
    }

    /**
     * Unlike the entry, user and settings menus, this one takes no extras vector. The third label
     * follows buddyList.showOffline.
     */
    private Menu buildAccountMenu2() {
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(62, UiUtils.getString(128));
        menu.addItem(-1, UiUtils.getString(12), level, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(90), level, (String) null, -1, false, (String) null);
        String offlineLabel = this.buddyList.showOffline ? UiUtils.getString(359) : UiUtils.getString(360);
        menu.addItem(-1, offlineLabel, level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(324), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(188), level, (String) null, -1, true, (String) null);
        menu.build();
        return menu;
    }

    /**
     * Declared static; it reads only the static activeForm and Config. Each of ids 5, 8 and 7
     * shows string 223 when its int value is 1 and string 221 otherwise.
     */
    private static Menu buildStatusMenu() {
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(62, UiUtils.getString(183));
        String visLabel = UiUtils.getString(27);
        String visValue = activeForm.getIntValue((short) 5).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, visLabel, level, visValue, -1, false, (String) null);
        String searchLabel = UiUtils.getString(252);
        String searchValue = activeForm.getIntValue((short) 8).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, searchLabel, level, searchValue, -1, false, (String) null);
        String avatarLabel = UiUtils.getString(184);
        String avatarValue = activeForm.getIntValue((short) 7).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, avatarLabel, level, avatarValue, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(59), level, (String) null, -1, false, (String) null);
        menu.build();
        return menu;
    }

    private Menu buildPrivacyMenu() {
        Menu menu = new Menu(1, UiUtils.getString(191));
        String label = UiUtils.getString(242);
        // Here the first item's state comes from config.compactMode instead of Config.enabled: 2
        // when the flag is set, 1 when it is clear.
        byte state = this.config.compactMode ? (byte) 2 : 1;
        menu.addItem(-1, label, state, (String) null, -1, false, (String) null, true);
        menu.addItem(-1, UiUtils.getString(121), (byte) 1, (String) null, -1, false, (String) null);
        menu.build();
        return menu;
    }

    private Menu buildContactMenu() {
        Vector items = null;
        // Uses the conversation list's entry at its selected index, and its kind chooses the
        // title, the items and the extras. Kind 3 uses the entry name and roomMenuExtras, and kind
        // 2 uses string 135 and groupMenuExtras. Other kinds use detailMenuExtras when getDetail
        // is not null.
        CachedEntry entry = this.conversationList.getEntry(this.conversationList.selectedIndex);
        Menu menu = new Menu(29, UiUtils.getString(191));
        menu.addItem(-1, UiUtils.getString(342), (byte) 1, (String) null, -1, false, (String) null, true);
        if (entry.getKind() == 3) {
            menu.setTitle(entry.name);
            menu.addItem(-1, UiUtils.getString(330), (byte) 1, (String) null, 102, true, "*");
            menu.addItem(-1, UiUtils.getString(237), (byte) 1, (String) null, 101, true, (String) null);
            menu.addItem(-1, UiUtils.getString(157), (byte) 1, (String) null, 103, true, (String) null);
            menu.addItem(-1, UiUtils.getString(133), (byte) 1, (String) null, 100, true, (String) null);
            menu.addItem(-1, UiUtils.getString(171), (byte) 1, (String) null, 104, true, (String) null);
            menu.addItem(-1, UiUtils.getString(32), (byte) 1, (String) null, 105, true, (String) null);
            menu.addItem(-1, UiUtils.getString(259), (byte) 1, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(45), (byte) 1, (String) null, 106, true, (String) null);
            menu.addItem(-1, UiUtils.getString(267), (byte) 1, (String) null, -1, false, (String) null, true);
            items = this.roomMenuExtras;
        } else if (entry.getKind() == 2) {
            menu.setTitle(UiUtils.getString(135));
            menu.addItem(-1, UiUtils.getString(330), (byte) 1, (String) null, 102, true, "*");
            menu.addItem(-1, UiUtils.getString(16), (byte) 1, (String) null, -1, true, (String) null);
            menu.addItem(-1, UiUtils.getString(237), (byte) 1, (String) null, 101, true, (String) null);
            menu.addItem(-1, UiUtils.getString(157), (byte) 1, (String) null, 103, true, (String) null);
            menu.addItem(-1, UiUtils.getString(292), (byte) 1, (String) null, -1, true, (String) null);
            menu.addItem(-1, UiUtils.getString(133), (byte) 1, (String) null, 100, true, (String) null);
            menu.addItem(-1, UiUtils.getString(32), (byte) 1, (String) null, 105, true, (String) null);
            menu.addItem(-1, UiUtils.getString(259), (byte) 1, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(45), (byte) 1, (String) null, 106, true, (String) null, true);
            items = this.groupMenuExtras;
        } else {
            menu.setTitle(UiUtils.getString(237));
            // With no detail only one item is added and items stays null, so addItems later
            // receives null.
            if (entry.getDetail() != null) {
                menu.addItem(-1, UiUtils.getString(329), (byte) 1, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(16), (byte) 1, (String) null, -1, true, (String) null);
                menu.addItem(-1, UiUtils.getString(292), (byte) 1, (String) null, -1, true, (String) null);
                menu.addItem(-1, UiUtils.getString(133), (byte) 1, (String) null, 100, false, (String) null);
                menu.addItem(-1, UiUtils.getString(32), (byte) 1, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(45), (byte) 1, (String) null, -1, false, (String) null, true);
                items = this.detailMenuExtras;
            } else {
                menu.addItem(-1, UiUtils.getString(292), (byte) 1, (String) null, -1, true, (String) null, true);
            }
        }
        // Items common to every kind; the one after "#" is added only for kind 3.
        menu.addItem(-1, UiUtils.getString(9), (byte) 1, (String) null, -1, true, "#");
        if (entry.getKind() == 3) {
            menu.addItem(-1, UiUtils.getString(270), (byte) 1, (String) null, -1, false, (String) null);
        }
        menu.addItem(-1, UiUtils.getString(37), (byte) 1, (String) null, -1, false, (String) null, true);
        menu.addItem(-1, UiUtils.getString(75), (byte) 1, (String) null, -1, false, (String) null);
        Menu result = addItems(menu, items);
        result.build();
        return result;
    }

    private Menu buildItemMenu(ChatItem entry, boolean hasEntry, boolean isSettings) {
        String title;
        // The title falls back from entry.title to fallbackTitle and then to string 191, skipping
        // any value that UiUtils.isNullOrEmpty rejects.
        if (UiUtils.isNullOrEmpty(entry.title)) {
            if (UiUtils.isNullOrEmpty(entry.fallbackTitle)) {
                title = UiUtils.getString(191);
            } else {
                title = entry.fallbackTitle;
            }
        } else {
            title = entry.title;
        }
        Menu menu = new Menu(1, title);
        byte level = Config.enabled ? (byte) 1 : 2;
        // This block is skipped when isSettings is true. For kind 99 the first item changes: with
        // no fallbackTitle it is string 237 with state fixed at 2, otherwise string 271.
        if (!isSettings) {
            if (entry.kind == 99) {
                if (entry.fallbackTitle == null) {
                    menu.addItem(-1, UiUtils.getString(237), (byte) 2, (String) null, -1, false, (String) null);
                } else {
                    menu.addItem(-1, UiUtils.getString(271), level, (String) null, -1, false, (String) null);
                }
            } else {
                menu.addItem(-1, UiUtils.getString(237), level, (String) null, -1, false, (String) null);
            }
            menu.addItem(-1, UiUtils.getString(41), level, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(299), level, (String) null, -1, false, (String) null);
            if (entry.fallbackTitle != null) {
                menu.addItem(-1, UiUtils.getString(333), level, (String) null, -1, false, (String) null);
            }
        }
        Menu result;
        // Only when hasEntry and isSettings are both false does the menu get item 204, settings
        // commands and itemMenuExtras. Otherwise the fixed tail below is used and no extras are
        // added.
        if (!hasEntry && !isSettings) {
            menu.addItem(-1, UiUtils.getString(204), level, (String) null, -1, true, (String) null, true);
            addSettingsCommands(menu);
            result = addItems(menu, this.itemMenuExtras);
        } else {
            // The five-item block needs a fallbackTitle, and item 110 inside it is skipped for
            // kind 99.
            if (entry.fallbackTitle != null) {
                menu.addItem(-1, UiUtils.getString(133), level, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(185), level, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(38), level, (String) null, -1, false, (String) null);
                if (entry.kind != 99) {
                    menu.addItem(-1, UiUtils.getString(110), level, (String) null, -1, false, (String) null);
                }
                menu.addItem(-1, UiUtils.getString(334), level, (String) null, -1, false, (String) null);
            }
            menu.addItem(-1, UiUtils.getString(205), level, (String) null, -1, true, (String) null);
            menu.addItem(-1, UiUtils.getString(107), level, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(96), level, (String) null, -1, false, (String) null);
            result = menu;
        }
        result.build();
        return result;
    }

    // Options menu for the screens with ids 85 to 88.
    public final Menu buildOptionsMenu() {
        // Each screen supplies four values: a flag for the last item's state, a setting index for
        // the on/off value, a flag that changes the first label from 296 to 297, and an action
        // code. Screen 85 uses hasLocation, 4, hasPhotos and 2; 86 uses dirty, 5, hasNote and 4;
        // 87 uses hasFile, 3, expandEnabled and 6; 88 uses hasGroups, 7, editing and 3.
        boolean state7 = false;
        boolean state6 = false;
        String setLabel = UiUtils.getString(296);
        // Any other screen keeps the defaults: both flags false, label 296 and action code 0.
        int actionCode = 0;
        if (this.currentScreen != 85) {
            if (this.currentScreen != 86) {
                if (this.currentScreen != 87) {
                    if (this.currentScreen == 88) {
                        if (hasGroups) {
                            state7 = true;
                        } else {
                            state7 = false;
                        }
                        if (readSetting(7) == 1) {
                            state6 = true;
                        }
                        if (editing) {
                            setLabel = UiUtils.getString(297);
                        }
                        actionCode = 3;
                    }
                } else {
                    if (hasFile) {
                        state7 = true;
                    } else {
                        state7 = false;
                    }
                    if (readSetting(3) == 1) {
                        state6 = true;
                    }
                    if (expandEnabled) {
                        setLabel = UiUtils.getString(297);
                    }
                    actionCode = 6;
                }
            } else {
                if (dirty) {
                    state7 = true;
                } else {
                    state7 = false;
                }
                if (readSetting(5) == 1) {
                    state6 = true;
                }
                if (hasNote) {
                    setLabel = UiUtils.getString(297);
                }
                actionCode = 4;
            }
        } else {
            if (hasLocation) {
                state7 = true;
            } else {
                state7 = false;
            }
            if (readSetting(4) == 1) {
                state6 = true;
            }
            if (hasPhotos) {
                setLabel = UiUtils.getString(297);
            }
            actionCode = 2;
        }
        Menu menu = new Menu(24, getStatusText());
        // The action code is passed as the first item's int argument, the only item here not given
        // -1.
        menu.addItem(-1, setLabel, (byte) 1, (String) null, actionCode, false, (String) null);
        menu.addItem(-1, UiUtils.getString(108), (byte) 1, (String) null, -1, false, (String) null, true);
        String setValue = UiUtils.getString(27);
        // state6 picks string 223 or 221 as the value. state7 gives the last item state 1 when
        // true and 2 when false, so screen 87 with hasFile false gets 2.
        menu.addItem(-1, setValue, (byte) 1, state6 ? UiUtils.getString(223) : UiUtils.getString(221), -1, false, (String) null);
        byte state5 = state7 ? (byte) 1 : 2;
        menu.addItem(-1, UiUtils.getString(255), state5, (String) null, -1, false, (String) null);
        menu.build();
        return menu;
    }
}
