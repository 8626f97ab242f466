/*
 * Acts as the application's main LCDUI canvas and command listener, keeping most UI state in
 * static fields that any screen can read or change, plus per-instance vectors of menus, commands
 * and cached entries. Most methods build option menus for entries, users, settings, account,
 * status, privacy, contacts and items. Each builder creates a Menu with a numeric type and a title
 * from UiUtils.getString, adds items with a state byte, may append a matching extras vector
 * through addItems, and calls layout before returning. Built menus are either pushed onto alertItems
 * or queued on alertQueue. A static helper trims cached record stores by age while holding the
 * imageCache table's lock.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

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
    
    /**
     * Both static routines set these private statics back to zero, false or null, so their values
     * never carry across either call.
     */
    /**
     * Bitmask that grows by OR in repaintWithFlag; paintRequest sets it back to 0 when it has drawn.
     */
  // Bit flags telling paint() which parts to redraw; Integer.MAX_VALUE redraws everything.
    private static int repaintFlags = 0;
    
    /**
     * Tick counter for the combined busy/auto-refresh animation in run(); it cycles 0, 1, 2 and is
     * reset to 0 whenever auto-refresh stops.
     */
    private static int animationStep = 0;
    
    /**
     * Filled from chatSession.getAction() in the screenId 48 confirm branch. Element 0 is an
     * action code string ("0", "1", "2", "4" or other) and element 1 its target; the accept and
     * reject commands later open element 1 when screenId is 48 and currentMenuId is 32.
     */
    private static String[] pageAction = null;
    
    /**
     * Name passed to the outstanding request; while it is non-null setPending refuses new
     * requests.
     */
  // Last text passed on from the screen 7 view.
  private static String pendingName = null;
    
    /**
     * Holds the form value of row 1 (and, with callerNumber, the other number-like row). It is set
     * by the picker in menu 41, by text box screen 6 and by the validation loop, and is passed
     * second to dispatcher.placeCall in the screenId 17 submit.
     */
    private static String calledNumber = null;
    
    /**
     * Counterpart of calledNumber for rows other than 1. It is passed as the first argument of
     * dispatcher.placeCall, so both must be set before a screenId 17 submit.
     */
    private static String callerNumber = null;
    
    /**
     * Rebuilt as a fresh Vector each time the picker for label 279 is built; only numbers of
     * kind-1 buddies with a non-empty number are added.
     */
    private static Vector buddyNumbers = null;
    

    /**
     * True from the first beginPaint until endPaint brings paintDepth back to zero or below; it
     * makes sure only the first nested begin calls notify.
     */
    private static boolean painting = false;
    
    /**
     * staticSuperCleaningRoutine resets every public static below, while staticClinitSuperClone
     * sets only some of them. Fields it omits, such as screenId, canvasWidth and the fonts, keep
     * their last value until the cleaning routine runs.
     */
    /**
     * At back level 2, handleBackLevel acts only if noticeText or noticePage is non-null;
     * showSmsBox stores its destination in savedText.
     */
    public static String noticeText;
    
    /**
     * Each network has a pair of flags, hasNetworkN and networkNSignedIn. Menu 27 sends a toggle
     * request for network N only when hasNetworkN is set and networkNSignedIn is the opposite of
     * the state being requested.
     */
    public static boolean networkCSignedIn;
    public static int contentAreaHeight;
    
    /**
     * Opened as a page by the labels 110 and 225.
     */
    public static String homeUrl;
    public static int boldEllipsisWidth;
    public static boolean hasNetworkC;
     
    /**
     * When this is 1, handleBackLevel shows a notification at back level 2 instead of connecting
     * to noticePage.
     */
    public static byte noticeShownAsText;
    public static ChatItem themePack;
    public static Font labelFont;
    public static Graphics drawContext;
    /**
     * Table of cached record stores; trimRecordStores locks on this object, reads a timestamp from
     * each value and removes the entries whose stores it deletes.
     */
    /**
     * Image URL to file name map, filled at startup from a record store; run() locks it while
     * loading.
     */
    public static Hashtable imageCache;
    public static Image splashImage;
    

  /**
   * When set, showCallForm builds the screen 17 form; otherwise it only posts a
   * notification.
   */
  public static boolean numberVerified;
    public static String appVersion;
    
    /**
     * Set to 1 when a login form picks a URL proxy and to 2 for a host and port proxy; it is left
     * untouched when neither checkbox is ticked.
     */
    public static int connectionType;
    public static ChatItem currentEntry;
    public static Font boldFont;
    
  // Canvas Properties.
  public static int canvasWidth;
    public static String currentTitle;
    public static boolean networkASignedIn;
    
    /**
     * Replaced by loadLanguage(true) when the built-in "en-US" entry is chosen in the language
     * picker.
     */
    public static ChatItem languagePack;
    public static Font largeFont;
    public static String accountNumber;
    public static boolean networkBSignedIn;
    public static int canvasHeight;
    public static String platformName;
    /**
     * Static form read by numeric id: the settings menu shows part of value 6, and the status menu
     * shows the int values of ids 5, 8 and 7 as on/off values.
     */
    /**
     * In userSettings, key 1 holds the user name, which is also written to store "37". Key 2 holds
     * the password, key 8 the remember flag, and saveLanguage adds key 6.
     */
    /**
     * Keyed settings record that is persisted with saveUserSettings after each change. Keys seen here:
     * 1 is the own user name used as the sender of local lines, 2 is cleared when key 8 is
     * switched off, 3 is the display picture, 4 the status message, 5, 7 and 8 are on/off toggles
     * stored as 1 or 0, and 6 the language.
     */
    public static ChatItem userSettings;
    
    /**
     * Shared static flags. buildNetworksMenu adds an entry only while hasNetworkA, hasNetworkB, hasNetworkC
     * or hasNetworkD is false, and buildContactMenu needs networkASignedIn, networkBSignedIn, networkCSignedIn or
     * networkDSignedIn to be true for its matching entry.
     */
    public static boolean networkDSignedIn;
    

  /**
   * Top edge of the content area; the overlay panel in paint covers from here down to
   * canvasHeight.
   */
  public static int contentTop;
    
    /**
     * Carries text between chained text boxes: screen 1 stores the first entry before screen 2
     * sends, screen 4 before screen 5, and screen 44 keeps the trimmed typed text before the
     * picked word is appended. Screens 28 and 29 reuse it later.
     */
    public static String savedText;
    public static int viewHeight;
    public static boolean hasNetworkA;
    public static String currentUser;
    public static int viewWidth;
    public static boolean hasNetworkB;
    public static String noticePage;
    public static int ellipsisWidth;
    public static boolean hasNetworkD;
    public static String avatarUrl;
    public static int boldCountWidth;
    
    /**
     * Set to true just before each login request (request 2).
     */
    public static boolean loginRequested;
    public static boolean isFirstRun;
    public static int spaceWidth;
    
    /**
     * Passed as the first argument of dispatcher.answerContactRequest in the screenId 53 submit.
     */
    public static String requesterName;
    public static int textBaseline;
    public static boolean callBackEnabled;
    

    public static int lineHeight;
    
    /**
     * Cleared, together with noticeText, when the screen 14 dialog is confirmed.
     */
    public static boolean noticeQueued;
    public static int flushCount;
    public static boolean autoRefresh;
    public static int listTop;
    public static int imageSize;
    public static int pageIndex;
    /**
     * screenId is set to 15 by showLoginForm and to 41 by handleBackLevel. currentMenuId 33 adds
     * an extra first entry in buildListMenu, and handleBackLevel sets it to 14 before connecting.
     */
    /**
     * screenId and currentMenuId are overwritten by every queueMenu call, so they describe only the
     * most recently queued menu, not each pending one.
     */
  /**
   * Chooses which screen paint draws and which soft keys it binds; 10, 6, 50, 55 and 48 all draw
   * the conversation list and its selected item.
   */
    /**
     * Main view state. Back, cancel, select, accept and confirm all switch on it, and handlers
     * move between views by assigning it, for example 6 for the conversation view and 10 for the
     * buddy list.
     */
    /**
     * Chooses which component receives arrow, FIRE and digit keys when no popup or menu is open.
     * For example, 10 routes to buddyList, 48 to chatSession, 7 to emoticonPicker, 59 to stylePicker and
     * 47 to captureTask.
     */
    public static int screenId;
    public static int scrollSpeed;
    public static int tickCount;
    
    /**
     * Identifies the live dialog or text box. Handlers pass it, or a fixed value, as the last
     * argument of showTextBox and the second of queueMenu, and the confirm branch switches on it
     * to interpret the text box content; -1 means no special screen.
     */
    /**
     * Checked on FIRE while inputBox is on screen: only the value 7 triggers sendTextCommand.
     */
    public static int currentMenuId;
    
    /**
     * These commands are fired from key handlers as well as from soft keys. activeCommand is the
     * FIRE action on alert menus and on screens that have no FIRE handling of their own.
     */
  // Command bound to the left soft key on the last redraw.
  private Command activeCommand;
    private Command goCommand;
    
    /**
     * Chat type of the conversation current when a photo send started. Used with photoChatName in
     * the screenId 48 "2" action to find that conversation again, since the user may have
     * switched tabs while the page was open.
     */
    private int photoChatType;
    
    /**
     * Nesting count for beginPaint and endPaint, read and written only under the canvas lock.
     */
    private int paintDepth;

    /** The thread that paints, and the repaint requests made by the others. */
    private Thread painter;
    private int otherRequests;
    
    /**
     * Snapshot-size probe step, 0 to 8; run() advances it once per pass while probing is set.
     */
    /**
     * Progress step of the capture worker. Set to 1 when capture starts (shown as 1 * 10 = 10
     * percent) and to 9 when the pending dialog with selectedIndex 40 is cancelled.
     */
    private int captureStep;
    private Command backCommand;
    

  // Reference to the main midlet.
  private Main midlet;
    
    /**
     * Capture task used while screenId is 47. state 0 means no capture has been taken yet, so
     * the next confirm calls capture(), and the confirm after that sends data; cancel resets
     * state, data and status so the user can retry.
     */
    private DownloadTask captureTask;
    
    /**
     * Worker bound to the file form while screenId is 45. importCommand sets mode 1 and starts
     * it; back switches the display to the canvas first, then stops it and drops it, and its data
     * is sent as the attachment on confirm.
     */
    private ContactList filePicker;
    private ListItem soundPlayer;
    
    /**
     * All network requests in this method go through this object, and it also holds the leftRooms
     * and leftGroupChats lists and the busy and refreshing flags read here.
     */
    /**
     * Used by the '*' key on screen 6: awaitsReply guards a notice and sendCommand sends the
     * request with the entry's room name.
     */
    private Config dispatcher;
    
  // Textbox used to collect input from a user.
    /**
     * Single shared TextBox. Whether it is the current displayable decides the meaning of cancel
     * and confirm, and currentMenuId tells what its text is for.
     */
    /**
     * Compared with display.getCurrent() in FIRE's default case to tell whether the text box is
     * showing.
     */
    private TextBox inputBox;
    private Thread worker;
    
    /**
     * Needs at least two slots, because clearMenuCommands nulls indexes 0 and 1 without checking
     * the length.
     */
    /**
     * Slots 0 and 1 hold the pair last passed to setCommands, compared by reference to skip
     * needless command swaps.
     */
    private Command[] activeCommands;
    private Command menuCommand;
    
    /**
     * Picker shown with screenId 59; its selected index becomes the style of the current
     * conversation, and -1 means nothing is selected and is ignored.
     */
    private Carousel stylePicker;
    private Command cancelCommand;
    private Command selectCommand;
    private Command sendTextCommand;
    private Command changeCommand;
    private Command exitCommand;
    private Command refreshCommand;
    private Command importCommand;
    private Command acceptCommand;
    private Command rejectCommand;
    private Command choiceCommand;
    private Command declineCommand;
    private String photoChatName;
    private Command closeCommand;
    private Command insertCommand;
    private Vector audioTypes;
    
    /**
     * Words from the first list of setWordLists, in input order; matchWords and rebuildEmoticons lock
     * and read it.
     */
    private Vector emoticonNames;
    private Command emoticonsCommand;
    
    /**
     * Words from the second list of setWordLists, tried by matchWords only where no word of
     * emoticonNames matched.
     */
    private Vector emoticonAliases;
    private Command stylesCommand;
    
    /**
     * popNotice locks the canvas but peekNotice locks this vector, so the two calls do not
     * exclude each other.
     */
  /**
   * Entries read through peekNotice under a lock; field 4 of the top entry becomes a notification
   * title in paint.
   */
    /**
     * Items queued by queueNotice(); callers lock it because it is shared across threads.
     */
    private Vector noticeStack;
    private Command participantsCommand;
    private Command pageBackCommand;
    
    /**
     * Startup-pending flag; run() checks it before every other flag and clears it only after
     * startup completes.
     */
    private boolean startupPending;
    private Command writeCommand;
    
    /**
     * True while a capture started from labels 50 or 51 is running; cleared when the pending
     * dialog with selectedIndex 40 is cancelled.
     */
    private boolean probing;
    private Command enterRoomCommand;
    
    /**
     * Set just before the worker waiting on this object is notified from the screen 61 dialog.
     */
    private boolean cacheResetPending;
    
    /**
     * When set, the next confirm of label 298 or of screen 18 skips handleBackLevel and only clears the
     * flag.
     */
    private boolean verifyNoticeShown;
    
    /**
     * Settings record with id 906 that stores per-service credentials as key triples: 15, 16, 17
     * for serviceId 85; 18, 19, 20 for 86; 24, 25, 26 for 87; 21, 22, 23 for 88. It is null until
     * fetched; handlers that need it send request 905 and stop instead.
     */
    public ChatItem networkSettings;
    /**
     * contactGroupMenuExtras and the other extras vectors below are passed to addItems by their matching
     * builders: contact group, detail contact, item, settings, entry, group (kind 2) and room (kind 3).
     */
    public Vector contactGroupMenuExtras;
    public Vector detailMenuExtras;
    public long lastActivity;
    public Form fileForm;
    public FakeDisplay display;
    public Vector ownRowMenuExtras;
    
  /**
   * Menu for most list screens; paint rebuilds it whenever its screenType no longer matches
   * screenId.
   */
    /**
     * Form currently being edited. Its rows have a type, label, value, key and checked state, and
     * getSelectedIndex() is the focused row; handlers replace it with a new ScrollableMenu whose id
     * matches the screenId they set.
     */
    public ScrollableMenu currentForm;
    public ListScreen updatesList;
    public Carousel roomDirectory;
    public ChatSession chatSession;
    public BuddyList buddyList;
    public ConversationList conversationList;
    
  /**
   * Popup drawn above every other layer; while it is set, the soft keys become OK alone unless its
   * kind is 4.
   */
    /**
     * When not null, cancel closes it and cancels the outstanding request before anything else is
     * considered.
     */
    /**
     * While non-null, __keyPressed ignores arrows and FIRE, and __keyRepeated drops all repeats.
     */
    public Menu activePopup;
    public Vector homeMenuExtras;
    
    /**
     * Holds two kinds of values: a CachedEntry under its own name, and a String holding that name
     * under each alias.
     */
    /**
     * Holds both resource names mapped to CachedEntry objects and alias strings mapped back to
     * their resource name; see storeResource().
     */
    public Hashtable entryCache;
    
  /**
   * Menu painted for screens 18, 36 and 49, but paint builds it only for screen 49.
   */
  public ScrollableMenu infoForm;
    
  /**
   * Menu drawn over the screen after the overlays; its height also pushes the stacked alerts down.
   */
  public Menu activeMenu;
    public Vector linkMenuExtras;
    public Carousel emoticonPicker;
    public Vector itemMenuExtras;
    public ChatItem pendingEntry;
    public Vector settingsMenuExtras;
    public ChatItem selectedGroup;
    public Vector updatesMenuExtras;
    public Vector entryMenuExtras;
    public Vector groupMenuExtras;
    public Vector roomMenuExtras;
    
    /**
     * Filled by pushMenu, which calls layout on each menu before adding it, so every element here
     * is already built.
     */
    /**
     * Menus in order of addition, newest last, which is the one lastItem and setItemValue use.
     */
  /**
   * Alerts drawn as a stack, each one 10 pixels right of the one before. Only the last is redrawn
   * on a partial repaint, and bit 4 of repaintFlags selects them.
   */
    /**
     * Stack of open menus. Handlers push with addElement, lastItem() is the live one, and menu 45
     * reads the element below the top as its parent to learn which action was chosen.
     */
    
    /**
     * alertItems is a stack of menus pushed by key handlers (item, status and list menus). While
     * alertQueue is non-empty, LEFT, RIGHT and digit handling are blocked. If either vector holds
     * anything, FIRE runs activeCommand instead of the screen's own action.
     */
    public Vector alertItems;
    
    /**
     * Filled by queueMenu; menus are only appended here, and the queueing code neither builds nor
     * shows them.
     */
  /**
   * Queued alerts of which paint draws only the last element; bit 8 of repaintFlags redraws it
   * alone.
   */
    /**
     * Receives the error menu built by form validation; only invalid submits add to it.
     */
    public Vector alertQueue;
    
  /**
   * Notices held back while overlays are open; paint turns the first one into a notification once
   * nothing covers screens 10, 6 or 50.
   */
    /**
     * Queue of incoming items waiting for an answer. Element 0 is always the one accepted or
     * rejected and is removed right after dispatcher.respondToAlert.
     */
    public Vector incomingAlerts;
    public Vector styleIds;
    
    /**
     * Persisted as record 18 (1 or 0) and pushed to updatesList whenever label 240 flips it.
     */
    public boolean isInverted = false;
    public boolean connected;
    public boolean paused;
    public boolean blinkOn;
    public boolean refreshPending;
    public boolean disconnected;
    
    /**
     * Flipped between 0 and 1 by label 112 and persisted as record 11.
     */
    public int showAvatars;
    
    /**
     * Status value last sent; passed with the new value to changeStatus so the request carries
     * both old and new.
     */
    public int currentStatus;
    
    /**
     * Set to 99 when the key-7 checkbox is ticked in a form submit and to 1 when it is not.
     */
    public int signInStatus;
    
    /**
     * buildNetworkOptionsMenu chooses its flags, setting index and action code from this value when it is
     * 85 to 88.
     */
    /**
     * Current alert stage, 85 to 88, read by signInNextNetwork and getNetworkName.
     */
    /**
     * Service id picked in menu 27, one of 85, 86, 87 or 88. The credential forms, settings keys
     * and clear dialogs all branch on it, and serviceStep records the step (2, 3 or 4) of that flow.
     */
    public int serviceId;
    public int serviceStep;

    static {
        // Registers the class with CalraRel under the same name later passed to deleteRecordStore,
        // before any static defaults are assigned. These statics are shared by every MainCanvas
        // instance, so each value here stays in force until some screen changes it; numberVerified, for
        // example, starts true.
        CalraRel.classLoaded("com.quavovia.Roshan.g");
        numberVerified = true;
        networkASignedIn = false;
        networkBSignedIn = false;
        networkDSignedIn = false;
        networkCSignedIn = false;
        hasNetworkA = false;
        hasNetworkB = false;
        hasNetworkD = false;
        hasNetworkC = false;
        splashImage = null;
        currentTitle = null;
        loginRequested = false;
        flushCount = 12;
        imageSize = 25;
        pageIndex = 0;
        noticeShownAsText = (byte) 1;
        painting = false;
        savedText = "";
        currentUser = "";
        isFirstRun = false;
        noticePage = null;
        homeUrl = null;
        avatarUrl = null;
        pendingName = null;
        scrollSpeed = 0;
        callBackEnabled = false;
        tickCount = 0;
        repaintFlags = 0;
        noticeQueued = false;
        requesterName = null;
        buddyNumbers = null;
        autoRefresh = false;
        animationStep = 0;
        pageAction = null;
        calledNumber = null;
        callerNumber = null;
        currentMenuId = 0;
    }

    /**
     * Zeroes this canvas's paint nesting count and clears the painting flag. The method locks this
     * instance, but painting is static and shared by all instances.
     */
    public final synchronized void resetPaintState() {
        this.paintDepth = 0;
        painting = false;
    }

    /**
     * Clears the BuddyList class-wide cache first, then this canvas's own buddy list, and finally
     * calls resetSession with true.
     */
    public final void clearSession() {
        BuddyList.deleteStoredList();
        this.buddyList.reset();
        resetSession(true);
    }

    /**
     * Resets UiUtils, empties the buddy, conversation and room directory views, then drops every
     * imageCache entry. Unlike trimRecordStores, this method makes no deleteRecordStore call.
     */
    public final void clearCaches() {
        UiUtils.releaseImages();
        this.buddyList.clear();
        this.conversationList.clear();
        this.roomDirectory.clear();
        imageCache.clear();
    }

    /** The MIDlet is destroyed: the engine stops reconnecting and drops its link. */
    final void releaseDispatcher() {
        if (dispatcher != null) {
            dispatcher.release();
        }
    }

    public final void refreshConversations() {
        this.conversationList.refresh();
    }

    private Menu getTabMenu() {
        return this.conversationList.getTabMenu();
    }

    private void clearMenuCommands() {
        this.activeCommands[0] = null;
        this.activeCommands[1] = null;
    }

    public final void vibrate(int duration) {
        this.midlet.display.vibrate(duration);
    }

    /**
     * Builds the menu before stacking it, so anything reading alertItems sees finished menus.
     */
    public final void pushMenu(Menu menu) {
        menu.layout();
        this.alertItems.addElement(menu);
    }

    /**
     * screen goes to the static screenId while menuType becomes the Menu's own type. The tag and
     * message are set on the new menu before it is appended.
     */
    public final void queueMenu(String text, int menuId, String title, int screen, int menuType, int tag) {
        currentMenuId = menuId;
        screenId = screen;
        Menu menu = new Menu(menuType, title, false);
        menu.tag = tag;
        menu.setMessage(text);
        this.alertQueue.addElement(menu);
    }

    public final void moveSelection(int row, int dir) {
        this.conversationList.select(row, dir);
    }

    // Sorts the cached record stores by timestamp and deletes the older half.
    private static void trimRecordStores() {
        // Builds a vector sorted by ascending timestamp through insertion. Each ListItem pairs the
        // key and value strings with readRecordLong of the value string.
        synchronized (imageCache) {
            Vector sorted = new Vector();
            Enumeration keys = imageCache.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                ListItem item = new ListItem(key.toString(), imageCache.get(key).toString(),
                        readRecordLong(imageCache.get(key).toString()));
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
                imageCache.remove(item.key);
            }
            // Saves the index after all removals, while the table lock is still held.
            UiUtils.saveRecordIndex();
        }
    }

    /**
     * Start menu of type 62 with two fixed items, both in state 1 whatever Config.enabled is.
     */
    private static Menu buildCameraMenu() {
        Menu menu = new Menu(62, UiUtils.getString(48));
        menu.addItem(-1, UiUtils.getString(50), (byte) 1, (String) null, 0, false, (String) null);
        menu.addItem(-1, UiUtils.getString(51), (byte) 1, (String) null, 0, false, (String) null);
        menu.layout();
        return menu;
    }

    private Menu buildRoomsMenu() {
        // Items given this value get state 1 when Config.enabled is set and 2 otherwise. Items
        // passed a literal (byte) 1 ignore the setting; the other builders follow the same rule.
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(10, UiUtils.getString(66));
        Menu selectedMenu = this.conversationList.getTabMenu();
        // The per-entry items depend on the room directory's current entry and are left out when the
        // view is empty. State 1 adds one item labelled by muted; state 2 adds two items, plus a
        // third when inUserList is set; any other state adds one item.
        if (this.roomDirectory.size() > 0) {
            ChatItem entry = this.roomDirectory.getItem(this.roomDirectory.getCurrentIndex());
            if (entry.state == 1) {
                String label = entry.expanded ? UiUtils.getString(123) : UiUtils.getString(77);
                menu.addItem(-1, label, level, (String) null, -1, false, (String) null, true);
            } else if (entry.state == 2) {
                if (entry.inUserList) {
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
        if (selectedMenu.items.size() != 0) {
            menu.addItem(-1, UiUtils.getString(9), level, (String) null, -1, true, "#");
        }
        menu.addItem(-1, UiUtils.getString(270), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(91), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(76), level, (String) null, -1, false, (String) null);
        // Entry extras follow the fixed items. The Menu returned by addItems, not necessarily the
        // one passed in, is the one that gets built.
        Menu result = addItems(menu, this.entryMenuExtras);
        result.layout();
        return result;
    }

    private Menu buildContactGroupMenu(ChatItem entry) {
        byte level = Config.enabled ? (byte) 1 : 2;
        // Titled with the entry's label. The first item always has state 1 and its text depends on
        // expanded; settings commands and contactGroupMenuExtras come after the fixed items.
        Menu menu = new Menu(2, entry.label);
        String expandLabel = entry.expanded ? UiUtils.getString(123) : UiUtils.getString(77);
        menu.addItem(-1, expandLabel, (byte) 1, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(139), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(136), level, (String) null, -1, false, (String) null, true);
        addDefaultItems(menu);
        Menu result = addItems(menu, this.contactGroupMenuExtras);
        result.layout();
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
        String server = userSettings.getStringValue((short) 6).substring(userSettings.getStringValue((short) 6).lastIndexOf('-') + 1);
        menu.addItem(-1, UiUtils.getString(172), (byte) 1, server, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(71), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(48), (byte) 1, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(3), (byte) 1, (String) null, -1, false, (String) null);
        Menu result = addItems(menu, this.settingsMenuExtras);
        result.layout();
        return result;
    }

    /**
     * Unlike the entry, user and settings menus, this one takes no extras vector. The third label
     * follows buddyList.showOffline.
     */
    private Menu buildContactListMenu() {
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(62, UiUtils.getString(128));
        menu.addItem(-1, UiUtils.getString(12), level, (String) null, -1, true, (String) null);
        menu.addItem(-1, UiUtils.getString(90), level, (String) null, -1, false, (String) null);
        String offlineLabel = this.buddyList.showOffline ? UiUtils.getString(359) : UiUtils.getString(360);
        menu.addItem(-1, offlineLabel, level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(324), level, (String) null, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(188), level, (String) null, -1, true, (String) null);
        menu.layout();
        return menu;
    }

    /**
     * Declared static; it reads only the static userSettings and Config. Each of ids 5, 8 and 7
     * shows string 223 when its int value is 1 and string 221 otherwise.
     */
    private static Menu buildSignInMenu() {
        byte level = Config.enabled ? (byte) 1 : 2;
        Menu menu = new Menu(62, UiUtils.getString(183));
        String autoSignInLabel = UiUtils.getString(27);
        String autoSignInValue = userSettings.getIntegerValue((short) 5).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, autoSignInLabel, level, autoSignInValue, -1, false, (String) null);
        String rememberLabel = UiUtils.getString(252);
        String rememberValue = userSettings.getIntegerValue((short) 8).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, rememberLabel, level, rememberValue, -1, false, (String) null);
        String invisibleLabel = UiUtils.getString(184);
        String invisibleValue = userSettings.getIntegerValue((short) 7).intValue() == 1 ? UiUtils.getString(223) : UiUtils.getString(221);
        menu.addItem(-1, invisibleLabel, level, invisibleValue, -1, false, (String) null);
        menu.addItem(-1, UiUtils.getString(59), level, (String) null, -1, false, (String) null);
        menu.layout();
        return menu;
    }

    private Menu buildReconnectMenu() {
        Menu menu = new Menu(1, UiUtils.getString(191));
        String label = UiUtils.getString(242);
        // Here the first item's state comes from config.refreshing instead of Config.enabled: 2
        // when the flag is set, 1 when it is clear.
        byte state = this.dispatcher.refreshing ? (byte) 2 : 1;
        menu.addItem(-1, label, state, (String) null, -1, false, (String) null, true);
        menu.addItem(-1, UiUtils.getString(121), (byte) 1, (String) null, -1, false, (String) null);
        menu.layout();
        return menu;
    }

    private Menu buildConversationMenu() {
        Vector items = null;
        // Uses the conversation list's entry at its selected index, and its kind chooses the
        // title, the items and the extras. Kind 3 uses the entry name and roomMenuExtras, and kind
        // 2 uses string 135 and groupMenuExtras. Other kinds use detailMenuExtras when getContact
        // is not null.
        CachedEntry entry = this.conversationList.getEntry(this.conversationList.selectedIndex);
        Menu menu = new Menu(29, UiUtils.getString(191));
        menu.addItem(-1, UiUtils.getString(342), (byte) 1, (String) null, -1, false, (String) null, true);
        if (entry.getKind() == 3) {
            menu.setTitle(entry.roomName);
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
            if (entry.getContact() != null) {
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
        result.layout();
        return result;
    }

    private Menu buildItemMenu(ChatItem entry, boolean hasEntry, boolean isSettings) {
        String title;
        // The title falls back from entry.displayName to userName and then to string 191, skipping
        // any value that UiUtils.isNullOrEmpty rejects.
        if (UiUtils.isNullOrEmpty(entry.displayName)) {
            if (UiUtils.isNullOrEmpty(entry.userName)) {
                title = UiUtils.getString(191);
            } else {
                title = entry.userName;
            }
        } else {
            title = entry.displayName;
        }
        Menu menu = new Menu(1, title);
        byte level = Config.enabled ? (byte) 1 : 2;
        // This block is skipped when isSettings is true. For presence 99 the first item changes: with
        // no userName it is string 237 with state fixed at 2, otherwise string 271.
        if (!isSettings) {
            if (entry.presence == 99) {
                if (entry.userName == null) {
                    menu.addItem(-1, UiUtils.getString(237), (byte) 2, (String) null, -1, false, (String) null);
                } else {
                    menu.addItem(-1, UiUtils.getString(271), level, (String) null, -1, false, (String) null);
                }
            } else {
                menu.addItem(-1, UiUtils.getString(237), level, (String) null, -1, false, (String) null);
            }
            menu.addItem(-1, UiUtils.getString(41), level, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(299), level, (String) null, -1, false, (String) null);
            if (entry.userName != null) {
                menu.addItem(-1, UiUtils.getString(333), level, (String) null, -1, false, (String) null);
            }
        }
        Menu result;
        // Only when hasEntry and isSettings are both false does the menu get item 204, settings
        // commands and itemMenuExtras. Otherwise the fixed tail below is used and no extras are
        // added.
        if (!hasEntry && !isSettings) {
            menu.addItem(-1, UiUtils.getString(204), level, (String) null, -1, true, (String) null, true);
            addDefaultItems(menu);
            result = addItems(menu, this.itemMenuExtras);
        } else {
            // The five-item block needs a userName, and item 110 inside it is skipped for
            // presence 99.
            if (entry.userName != null) {
                menu.addItem(-1, UiUtils.getString(133), level, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(185), level, (String) null, -1, false, (String) null);
                menu.addItem(-1, UiUtils.getString(38), level, (String) null, -1, false, (String) null);
                if (entry.presence != 99) {
                    menu.addItem(-1, UiUtils.getString(110), level, (String) null, -1, false, (String) null);
                }
                menu.addItem(-1, UiUtils.getString(334), level, (String) null, -1, false, (String) null);
            }
            menu.addItem(-1, UiUtils.getString(205), level, (String) null, -1, true, (String) null);
            menu.addItem(-1, UiUtils.getString(107), level, (String) null, -1, false, (String) null);
            menu.addItem(-1, UiUtils.getString(96), level, (String) null, -1, false, (String) null);
            result = menu;
        }
        result.layout();
        return result;
    }

    // Options menu for the screens with ids 85 to 88.
    public final Menu buildNetworkOptionsMenu() {
        // Each screen supplies four values: a flag for the last item's state, a setting index for
        // the on/off value, a flag that changes the first label from 296 to 297, and an action
        // code. Screen 85 uses hasNetworkA, 4, networkASignedIn and 2; 86 uses hasNetworkB, 5, networkBSignedIn and 4;
        // 87 uses hasNetworkC, 3, networkCSignedIn and 6; 88 uses hasNetworkD, 7, networkDSignedIn and 3.
        boolean lastItemEnabled = false;
        boolean settingOn = false;
        String signInLabel = UiUtils.getString(296);
        // Any other screen keeps the defaults: both flags false, label 296 and action code 0.
        int actionCode = 0;
        if (this.serviceId != 85) {
            if (this.serviceId != 86) {
                if (this.serviceId != 87) {
                    if (this.serviceId == 88) {
                        if (hasNetworkD) {
                            lastItemEnabled = true;
                        } else {
                            lastItemEnabled = false;
                        }
                        if (readSetting(7) == 1) {
                            settingOn = true;
                        }
                        if (networkDSignedIn) {
                            signInLabel = UiUtils.getString(297);
                        }
                        actionCode = 3;
                    }
                } else {
                    if (hasNetworkC) {
                        lastItemEnabled = true;
                    } else {
                        lastItemEnabled = false;
                    }
                    if (readSetting(3) == 1) {
                        settingOn = true;
                    }
                    if (networkCSignedIn) {
                        signInLabel = UiUtils.getString(297);
                    }
                    actionCode = 6;
                }
            } else {
                if (hasNetworkB) {
                    lastItemEnabled = true;
                } else {
                    lastItemEnabled = false;
                }
                if (readSetting(5) == 1) {
                    settingOn = true;
                }
                if (networkBSignedIn) {
                    signInLabel = UiUtils.getString(297);
                }
                actionCode = 4;
            }
        } else {
            if (hasNetworkA) {
                lastItemEnabled = true;
            } else {
                lastItemEnabled = false;
            }
            if (readSetting(4) == 1) {
                settingOn = true;
            }
            if (networkASignedIn) {
                signInLabel = UiUtils.getString(297);
            }
            actionCode = 2;
        }
        Menu menu = new Menu(24, getNetworkName());
        // The action code is passed as the first item's int argument, the only item here not given
        // -1.
        menu.addItem(-1, signInLabel, (byte) 1, (String) null, actionCode, false, (String) null);
        menu.addItem(-1, UiUtils.getString(108), (byte) 1, (String) null, -1, false, (String) null, true);
        String setValue = UiUtils.getString(27);
        // settingOn picks string 223 or 221 as the value. lastItemEnabled gives the last item state 1 when
        // true and 2 when false, so screen 87 with hasNetworkC false gets 2.
        menu.addItem(-1, setValue, (byte) 1, settingOn ? UiUtils.getString(223) : UiUtils.getString(221), -1, false, (String) null);
        byte lastItemState = lastItemEnabled ? (byte) 1 : 2;
        menu.addItem(-1, UiUtils.getString(255), lastItemState, (String) null, -1, false, (String) null);
        menu.layout();
        return menu;
    }

    /*
     * Builds the popup menus for the chat client's screens and persists small integer settings and
     * counters in record stores. Each builder creates a Menu with a numeric id and a localized title
     * from UiUtils, appends items, and calls layout before returning it. Menu contents depend on
     * shared static flags and on instance lists and selections that other code sets beforehand.
     * Settings and counters are each stored as a decimal string in record 1 of a store opened through
     * CalraRel, and a missing record is created on first read. readSetting supplies the stored choice,
     * and readCounter decides whether each size in the resolution menu is shown as type 1 or 2.
     */

	private static Menu buildImNetworksMenu() {
		Menu networksMenu = new Menu(27, UiUtils.getString(188));
		// The lead-in item is added only when at least one of the four feature flags is set, and
		// its label depends on the second group of flags. For example, with only hasNetworkA true
		// and networkASignedIn, networkBSignedIn, networkCSignedIn and networkDSignedIn all false, the menu holds string 294,
		// the item with value 85, and string 14.
		if (hasNetworkA || hasNetworkB || hasNetworkC || hasNetworkD) {
			if (networkASignedIn || networkBSignedIn || networkCSignedIn || networkDSignedIn) {
				networksMenu.addItem(-1, UiUtils.getString(295), (byte) 1, null, -1, false, null);
			} else {
				networksMenu.addItem(-1, UiUtils.getString(294), (byte) 1, null, -1, false, null);
			}
		}

		if (hasNetworkA) {
			networksMenu.addItem(-1, UiUtils.getString(206), (byte) 1, null, 85, true, null);
		}

		if (hasNetworkB) {
			networksMenu.addItem(-1, UiUtils.getString(344), (byte) 1, null, 86, true, null);
		}

		if (hasNetworkC) {
			networksMenu.addItem(-1, UiUtils.getString(141), (byte) 1, null, 87, true, null);
		}

		if (hasNetworkD) {
			networksMenu.addItem(-1, UiUtils.getString(18), (byte) 1, null, 88, true, null);
		}

		// String 14 is appended unless all four flags are true, so a menu with every feature item
		// never ends with it.
		if (!hasNetworkA || !hasNetworkB || !hasNetworkC || !hasNetworkD) {
			networksMenu.addItem(-1, UiUtils.getString(14), (byte) 1, null, -1, true, null);
		}

		networksMenu.layout();
		return networksMenu;
	}

	private static Menu buildAddMenu() {
		String imContactLabel = UiUtils.getString(40);
		String inviteLabel = UiUtils.getString(39);
		String phoneContactLabel = UiUtils.getString(15);
		Menu addMenu = new Menu(62, UiUtils.getString(12));
		// Item type is 1 when Config.enabled is true and 2 otherwise, and the same rule is used by
		// most builders below.
		addMenu.addItem(-1, imContactLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		addMenu.addItem(-1, inviteLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		addMenu.addItem(-1, phoneContactLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		// Uses the same all-four-flags test as the main menu, so both menus gain or lose their
		// string 14 entry together.
		if (!hasNetworkA || !hasNetworkB || !hasNetworkC || !hasNetworkD) {
			addMenu.addItem(-1, UiUtils.getString(14), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		}

		addMenu.layout();
		return addMenu;
	}

	private static Menu buildServicesMenu() {
		String portalLabel = UiUtils.getString(195);
		String storeLabel = UiUtils.getString(194);
		String merchantLabel;
		// Only the third item's label changes with loginRequested; the menu always has four items.
		if (loginRequested) {
			merchantLabel = UiUtils.getString(192);
		} else {
			merchantLabel = UiUtils.getString(31);
		}

		Menu servicesMenu = new Menu(59, UiUtils.getString(203));
		servicesMenu.addItem(-1, portalLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		servicesMenu.addItem(-1, storeLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		servicesMenu.addItem(-1, merchantLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		servicesMenu.addItem(-1, UiUtils.getString(146), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		servicesMenu.layout();
		return servicesMenu;
	}

	private Menu buildHomeMenu() {
		Menu homeMenu = new Menu(39, UiUtils.getString(110));
		homeMenu.addItem(-1, UiUtils.getString(225), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		// The eight-argument addItem overload passes an extra true for this item only.
		homeMenu.addItem(-1, UiUtils.getString(79), (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addDefaultItems(homeMenu);
		// addItems may return a different Menu from the one passed in, so layout is called on the
		// returned menu and that menu is returned.
		Menu menu = addItems(homeMenu, homeMenuExtras);
		menu.layout();
		return menu;
	}

	private Menu buildLinkMenu() {
		Menu linkMenu = new Menu(62, UiUtils.getString(220));
		linkMenu.addItem(-1, UiUtils.getString(332), (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addDefaultItems(linkMenu);
		Menu menu = addItems(linkMenu, linkMenuExtras);
		menu.layout();
		return menu;
	}

	private Menu buildOwnRowMenu() {
		String statusLabel = UiUtils.getString(323);
		// userSettings must be set before this is called; field 1 supplies the title, and string 190
		// is used when that field is null.
		String ownName = userSettings.getStringValue((short) 1) != null ? userSettings.getStringValue((short) 1) : UiUtils.getString(190);
		Menu ownRowMenu = new Menu(51, ownName);
		ownRowMenu.addItem(-1, statusLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addDefaultItems(ownRowMenu);
		// The ownRowMenuExtras vector supplies the extra items for this menu, where the home and link
		// menus use homeMenuExtras and linkMenuExtras.
		Menu menu = addItems(ownRowMenu, ownRowMenuExtras);
		menu.layout();
		return menu;
	}

	private static Menu buildProfileMenu() {
		String soundsLabel = UiUtils.getString(287);
		Menu profileMenu = new Menu(62, UiUtils.getString(190));
		profileMenu.addItem(-1, soundsLabel, (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.addItem(-1, UiUtils.getString(55), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.addItem(-1, UiUtils.getString(210), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, UiUtils.getString(209), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, UiUtils.getString(54), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, UiUtils.getString(92), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.layout();
		return profileMenu;
	}

	private static Menu buildPrivacyMenu() {
		String profilePrivacyLabel = UiUtils.getString(239);
		Menu privacyMenu = new Menu(62, UiUtils.getString(235));
		privacyMenu.addItem(-1, profilePrivacyLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		privacyMenu.addItem(-1, UiUtils.getString(211), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		privacyMenu.addItem(-1, UiUtils.getString(43), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		privacyMenu.addItem(-1, UiUtils.getString(237), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		privacyMenu.addItem(-1, UiUtils.getString(187), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		privacyMenu.layout();
		return privacyMenu;
	}

	private static Menu buildAccountMenu() {
		Menu accountMenu = new Menu(62, UiUtils.getString(92));
		accountMenu.addItem(-1, UiUtils.getString(69), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, UiUtils.getString(5), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, UiUtils.getString(36), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, UiUtils.getString(313), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.layout();
		return accountMenu;
	}

	private static Menu buildCallMenu() {
		Menu callMenu = new Menu(61, UiUtils.getString(44));
		callMenu.addItem(-1, UiUtils.getString(41), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		callMenu.addItem(-1, UiUtils.getString(299), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		callMenu.layout();
		return callMenu;
	}

	private Menu buildUpdatesMenu(boolean includeFirstItem) {
		Menu updatesMenu = new Menu(46, UiUtils.getString(191));
		// When includeFirstItem is false the menu starts directly with string 288; the
		// updatesMenuExtras are appended after the fixed items in either case.
		if (includeFirstItem) {
			updatesMenu.addItem(-1, UiUtils.getString(73), (byte) 1, null, -1, false, null, true);
		}

		updatesMenu.addItem(-1, UiUtils.getString(288), (byte) 1, null, -1, false, null);
		updatesMenu.addItem(-1, UiUtils.getString(76), (byte) 1, null, -1, false, null);
		Menu menu = addItems(updatesMenu, updatesMenuExtras);
		menu.layout();
		return menu;
	}

	private Menu buildNumberMenu() {
		Menu numberMenu = new Menu(43, UiUtils.getString(70));
		numberMenu.addItem(-1, UiUtils.getString(118), (byte) 1, null, -1, false, null);
		numberMenu.addItem(-1, UiUtils.getString(119), (byte) 1, null, -1, false, null);
		// currentForm must exist and have a selection, because the title of the selected entry
		// decides whether string 279 is added. It is added only when that title exactly equals
		// string 200.
		if (currentForm.getEntryTitle(currentForm.getSelectedIndex()).equals(UiUtils.getString(200))) {
			numberMenu.addItem(-1, UiUtils.getString(279), (byte) 1, null, -1, false, null);
		}

		numberMenu.addItem(-1, UiUtils.getString(243), (byte) 1, null, -1, false, null);
		numberMenu.layout();
		return numberMenu;
	}

	private static Menu buildPictureMenu(int menuId) {
		// The 55 is overwritten a few lines later, so callers always see currentMenuId equal to
		// menuId after this returns.
		currentMenuId = 55;
		Menu pictureMenu;
		if (menuId == 26) {
			pictureMenu = new Menu(28, UiUtils.getString(326));
		} else {
			pictureMenu = new Menu(28, UiUtils.getString(292));
		}

		currentMenuId = menuId;

		String fileLabel = UiUtils.getString(130);
		// The first two item types follow UiUtils.isFileConnectionSupported and isVideoCaptureSupported
		// instead of Config.enabled.
		int fileType = UiUtils.isFileConnectionSupported() ? 1 : 2;
		String cameraLabel = UiUtils.getString(129);
		int cameraType = UiUtils.isVideoCaptureSupported() ? 1 : 2;
		String extraLabel;
		pictureMenu.addItem(-1, fileLabel, (byte) fileType, null, -1, false, null);
		pictureMenu.addItem(-1, cameraLabel, (byte) cameraType, null, -1, false, null);
		// Id 26 gets string 326 as its title and only two items, while every other id gets string
		// 292 and a third item.
		if (menuId != 26) {
			extraLabel = UiUtils.getString(131);
			pictureMenu.addItem(-1, extraLabel, (byte) 1, null, -1, false, null);
		}

		pictureMenu.layout();
		return pictureMenu;
	}

	private Menu buildStatusMenu() {
		Menu result = new Menu(9, UiUtils.getString(234));
		// Each item's value (1, 4, 3, 99) is compared with currentStatus to place the "*"
		// mark. If currentStatus holds none of these values, no item is marked.
		result.addItem(8, UiUtils.getString(224), (byte) 1, currentStatus == 1 ? "*" : null, 1, false, null);
		result.addItem(9, UiUtils.getString(28), (byte) 1, currentStatus == 4 ? "*" : null, 4, false, null);
		result.addItem(10, UiUtils.getString(35), (byte) 1, currentStatus == 3 ? "*" : null, 3, false, null);
		result.addItem(11, UiUtils.getString(26), (byte) 1, currentStatus == 99 ? "*" : null, 99, false, null);
		result.layout();
		return result;
	}

	private Menu buildDisplayMenu() {
		Menu displayMenu = new Menu(62, UiUtils.getString(151));
		// The right-hand text is string 147 when isInverted is true and string 293 when it is
		// false. The next item reverses that pairing, showing 293 only when showAvatars equals 1.
		displayMenu.addItem(-1, UiUtils.getString(240), (byte) 1, isInverted ? UiUtils.getString(147) : UiUtils.getString(293), -1, false, null);
		displayMenu.addItem(-1, UiUtils.getString(112), (byte) 1, showAvatars == 1 ? UiUtils.getString(293) : UiUtils.getString(147), -1, false, null);
		displayMenu.layout();
		return displayMenu;
	}

	// Marks the stored choice with "*"; sizes whose counter is zero are shown with item type 2.
	private static Menu buildResolutionMenu() {
		// Setting 8 defaults to 0 on first read, so on a fresh store the first entry carries the
		// mark.
		int i = readSetting(8);
		Menu sizeMenu = new Menu(36, UiUtils.getString(50));
		String label = UiUtils.getString(49);
		String mark = i == 0 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) 1, mark, 0, false, null);
		// readCounter creates a missing counter with value 0, so on a fresh store every size entry
		// gets type 2. For example, if readSetting(8) returns 3 and readCounter(3) returns 0,
		// "288x352" is marked "*" but shown as type 2.
		int type = readCounter(1) != 0 ? 1 : 2;
		label = "120x160";
		mark = i == 1 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 1, false, null);
		type = readCounter(2) != 0 ? 1 : 2;
		label = "240x320";
		mark = i == 2 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 2, false, null);
		type = readCounter(3) != 0 ? 1 : 2;
		label = "288x352";
		mark = i == 3 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 3, false, null);
		type = readCounter(4) != 0 ? 1 : 2;
		label = "480x640";
		mark = i == 4 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 4, false, null);
		type = readCounter(5) != 0 ? 1 : 2;
		label = "160x120";
		mark = i == 5 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 5, false, null);
		type = readCounter(6) != 0 ? 1 : 2;
		label = "320x240";
		mark = i == 6 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 6, false, null);
		type = readCounter(7) != 0 ? 1 : 2;
		label = "352x288";
		mark = i == 7 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 7, false, null);
		type = readCounter(8) != 0 ? 1 : 2;
		label = "640x480";
		mark = i == 8 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 8, false, null);
		sizeMenu.layout();
		return sizeMenu;
	}

	// Each setting lives in its own record store; a missing record is created with the setting's default.
	public static int readSetting(int settingId) {
		// The starting value 1 is also the result for settings 2, 11, 19 and 20 when their record
		// is missing, and for any failure before a default is chosen.
		int result = 1;
		RecordStore rs = null;

		try {
			// Store names follow the setting id except for 17, 18, 19 and 20, which map to stores
			// "43", "14", "44" and "6". Any change here must keep matching whatever else writes
			// these stores.
			switch (settingId) {
			case 2:
				rs = CalraRel.openRecordStore("2", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("3", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("4", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("5", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("7", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("8", true, "com.quavovia.Roshan.g");
				break;
			case 9:
				rs = CalraRel.openRecordStore("9", true, "com.quavovia.Roshan.g");
				break;
			case 10:
				rs = CalraRel.openRecordStore("10", true, "com.quavovia.Roshan.g");
				break;
			case 11:
				rs = CalraRel.openRecordStore("11", true, "com.quavovia.Roshan.g");
				break;
			case 12:
				rs = CalraRel.openRecordStore("12", true, "com.quavovia.Roshan.g");
				break;
			case 15:
				rs = CalraRel.openRecordStore("15", true, "com.quavovia.Roshan.g");
				break;
			case 17:
				rs = CalraRel.openRecordStore("43", true, "com.quavovia.Roshan.g");
				break;
			case 18:
				rs = CalraRel.openRecordStore("14", true, "com.quavovia.Roshan.g");
				break;
			case 19:
				rs = CalraRel.openRecordStore("44", true, "com.quavovia.Roshan.g");
				break;
			case 20:
				rs = CalraRel.openRecordStore("6", true, "com.quavovia.Roshan.g");
				break;
			// Ids without a case leave rs null, so the getNumRecords call throws, the catch takes
			// over, and the method returns 1.
			default:
				rs = null;
			}

			// Defaults when the record is missing are 0 for settings 3, 4, 7, 8, 9, 17 and 18; 12
			// for setting 12; 2 for setting 15; and 1 otherwise. Setting 5 instead depends on the
			// static hasNetworkB flag, giving 1 if it is true and 0 if it is false.
			if (rs.getNumRecords() == 0) {
				if (settingId != 5) {
					if (settingId != 7 && settingId != 8 && settingId != 9 && settingId != 3 && settingId != 4 && settingId != 17
							&& settingId != 18) {
						if (settingId == 10) {
							// Setting 10 returns -1 without writing a record, so each read keeps
							// returning -1 until a record is stored. The finally block still
							// closes the store on this early return.
							return -1;
						}

						if (settingId != 12) {
							if (settingId == 15) {
								result = 2;
							}
						} else {
							result = 12;
						}
					} else {
						result = 0;
					}
				} else if (hasNetworkB) {
					result = 1;
				} else {
					result = 0;
				}

				// The default is written back as a decimal string so the next read takes the parse
				// branch and gets the same value.
				byte[] valueData = (result + "").getBytes();
				rs.addRecord(valueData, 0, valueData.length);
			} else {
				// Only record 1 is read. A non-numeric record makes parseInt throw before result
				// is reassigned, so the method returns 1.
				result = Integer.parseInt(new String(rs.getRecord(1)));
			}
		} catch (Exception ex) {
			// on failure the default computed so far is returned
		} finally {
			// Runs on every path, including the early return and exceptions, so each call opens
			// and closes its store exactly once.
			closeStore(rs);
		}

		return result;
	}

	private static int readCounter(int counter) {
		// Counters 1 to 8 map to stores "17" through "24". The resolution menu passes size values
		// 1 to 8 directly as counter numbers.
		int cntr = 0;
		RecordStore rs = null;

		try {
			switch (counter) {
			case 1:
				rs = CalraRel.openRecordStore("17", true, "com.quavovia.Roshan.g");
				break;
			case 2:
				rs = CalraRel.openRecordStore("18", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("19", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("20", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("21", true, "com.quavovia.Roshan.g");
				break;
			case 6:
				rs = CalraRel.openRecordStore("22", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("23", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("24", true, "com.quavovia.Roshan.g");
				break;
			default:
				rs = null;
			}

			// A missing counter is stored as "0" and 0 is returned.
			if (rs.getNumRecords() == 0) {
				byte[] cntrData = (cntr + "").getBytes();
				rs.addRecord(cntrData, 0, cntrData.length);
			} else {
				cntr = Integer.parseInt(new String(rs.getRecord(1)));
			}
		} catch (Exception ex) {
			// Any failure, including an unknown counter number that leaves rs null, yields 0. The
			// resolution menu then shows that size as type 2.
			return 0;
		} finally {
			closeStore(rs);
		}

		return cntr;
	}

	private static void writeCounter(int counter, int val) {
		RecordStore rs = null;

		try {
			// Uses the same store names as readCounter, so a value written here for counter n is
			// the value readCounter(n) returns.
			switch (counter) {
			case 1:
				rs = CalraRel.openRecordStore("17", true, "com.quavovia.Roshan.g");
				break;
			case 2:
				rs = CalraRel.openRecordStore("18", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("19", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("20", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("21", true, "com.quavovia.Roshan.g");
				break;
			case 6:
				rs = CalraRel.openRecordStore("22", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("23", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("24", true, "com.quavovia.Roshan.g");
				break;
			default:
				rs = null;
			}

			byte[] valData = (val + "").getBytes();
			// Record 1 is overwritten when it exists, so the store never holds more than the one
			// record that readCounter reads.
			if (rs.getNumRecords() != 0) {
				rs.setRecord(1, valData, 0, valData.length);
			} else {
				rs.addRecord(valData, 0, valData.length);
			}
		} catch (Exception ex) {
			// Failures are discarded without notice, so the caller cannot tell whether the value
			// was stored.
			return;
		} finally {
			closeStore(rs);
		}
	}

    /*
     * Persists settings, login data, the profile and an int/long pair in named record stores through
     * CalraRel. It also parses length-prefixed image blobs, builds menus from static feature flags, and
     * routes navigation such as back-level handling and opening a URL in the chat session. Shared
     * static state, chiefly userSettings, screenId and the boolean flags, is read by the menu builders
     * and updated by the login and profile savers. beginPaint and endPaint must be called in pairs:
     * under the canvas lock they keep a nesting count and a busy flag, and the first begin wakes a
     * thread waiting on the canvas. The history, alert-item and alert-queue vectors are trimmed from
     * their last element under locks.
     */

    /**
     * Saves an integer setting into the record store that belongs to the given key
     */
    public static void saveSetting(int key, int value) 
    {
        RecordStore store = null;
        try 
        {
            String name;
            // Maps a setting key to its store name. Most keys use their own number, but 17, 18, 19
            // and 20 map to other names, and any unlisted key (such as 1, 6 or 13) gives null.
            switch (key) 
            {
                case 2: name = "2"; break;
                case 3: name = "3"; break;
                case 4: name = "4"; break;
                case 5: name = "5"; break;
                case 7: name = "7"; break;
                case 8: name = "8"; break;
                case 9: name = "9"; break;
                case 10: name = "10"; break;
                case 11: name = "11"; break;
                case 12: name = "12"; break;
                case 15: name = "15"; break;
                case 17: name = "43"; break;
                case 18: name = "14"; break;
                case 19: name = "44"; break;
                case 20: name = "6"; break;
                default: name = null; break;
            }
            if (name != null) store = CalraRel.openRecordStore(name, true, "com.quavovia.Roshan.g");
            
            // The value is stored as decimal text, so 42 becomes the two bytes of "42".
            byte[] bytes = ("" + value).getBytes();
            // Only key 10 adds a record when its store is empty. Every other key overwrites record
            // 1, so that record must already exist; otherwise setRecord throws and the catch drops
            // the value.
            if (key == 10 && store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
            else store.setRecord(1, bytes, 0, bytes.length);
        } 
        catch (Exception e) 
        {
            return;
        } 
        finally 
        {
            // The finally block runs even after the early return in the catch, so the store is
            // always passed to closeStore.
            closeStore(store);
        }
    }

    /**
     * Appends an int and a long as two records of store "32"
     */
    public static boolean saveRecordPair(int first, long second) 
    {
        RecordStore store = null;
        // deleteStore runs first so that the two adds below start a new pair rather than
        // extending an old one.
        deleteStore();
        try 
        {
            store = CalraRel.openRecordStore("32", true, "com.quavovia.Roshan.g");
            byte[] bytes = String.valueOf(first).getBytes();
            // The int is added before the long, so readPairRecord(1) and readPairRecord(2) return
            // them in that order as text.
            store.addRecord(bytes, 0, bytes.length);
            byte[] secondBytes = String.valueOf(second).getBytes();
            store.addRecord(secondBytes, 0, secondBytes.length);
        } 
        catch (Exception e) 
        {
            // On any failure the partly written pair is cleared again and the caller gets false.
            deleteStore();
            return false;
        } 
        finally 
        {
            closeStore(store);
        }
        return true;
    }

    /**
     * Creates the named store on demand. The first save adds record 1 and later saves overwrite
     * it; loadString reads it back. Failures are ignored without notice.
     */
    public static void saveString(String name, String value) 
    {
        RecordStore store = null;
        try 
        {
            store = CalraRel.openRecordStore(name, true, "com.quavovia.Roshan.g");
            byte[] bytes = value.getBytes();
            if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
            else store.setRecord(1, bytes, 0, bytes.length);
        } 
        catch (Exception e) {} 
        finally 
        {
            closeStore(store);
        }
    }

    /**
     * Replaces store "33" with the given data and store "37" with the current user name
     */
    public static void saveTheme(ChatItem data) 
    {
        RecordStore store = null;
        try 
        {
            // Both stores are deleted first so that each holds exactly one record after its
            // addRecord. A failed delete, such as a missing store, is ignored and the writes still
            // go ahead.
            CalraRel.deleteRecordStore("33", "com.quavovia.Roshan.g");
            CalraRel.deleteRecordStore("37", "com.quavovia.Roshan.g");
        } 
        catch (Exception e) {}
        
        try 
        {
            byte[] bs = data.toBytes();
            store = CalraRel.openRecordStore("33", true, "com.quavovia.Roshan.g");
            store.addRecord(bs, 0, bs.length);
        } 
        catch (Exception e) {} 
        finally 
        {
            closeStore(store);
        }
        
        try 
        {
            store = CalraRel.openRecordStore("37", true, "com.quavovia.Roshan.g");
            // The current user name is saved separately so that isSameUser can later compare it
            // with userSettings key 1.
            byte[] user = userSettings.getStringValue((short) 1).getBytes();
            store.addRecord(user, 0, user.length);
        } 
        catch (Exception e) {} 
        finally 
        {
            closeStore(store);
        }
    }

    public final boolean saveLanguage(ChatItem language) 
    {
        RecordStore store = null;
        boolean saved = true;
        try 
        {
            // Deleting the store first leaves the new language as its only record.
            CalraRel.deleteRecordStore("45", "com.quavovia.Roshan.g");
        } 
        catch (Exception e) {}
        
        try 
        {
            byte[] bs = language.toBytes();
            store = CalraRel.openRecordStore("45", true, "com.quavovia.Roshan.g");
            store.addRecord(bs, 0, bs.length);
        } 
        catch (Exception e) 
        {
            saved = false;
        } 
        finally 
        {
            closeStore(store);
        }
        
        // The in-memory language and userSettings key 6 are updated only after the store write
        // succeeds, and the settings are then persisted to store "46".
        if (saved) 
        {
            languagePack = language;
            userSettings.put(new ChatItem((short) 6, language.getStringValue((short) 1)));
            saveUserSettings();
        }
        return saved;
    }
    
    /**
     * Expects an int length, that many image bytes, then a second int length and its bytes. It
     * returns the decoded Image and a stream over the second block, or null if any step fails.
     */
    public static Object[] parseImageBundle(byte[] imageData) {
        InputStream inputStream = null;
        DataInputStream dis = null;
        Object[] bundle = new Object[2];
        
        try {
        
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            inputStream = bais;
            dis = new DataInputStream(bais);
            
            int sourceLength = dis.readInt();
            // A length that is negative or larger than the bytes left throws; for example, 500
            // with 300 bytes remaining goes to the catch.
            checkBlockLength(sourceLength, dis);
            
            /* Create the destination so we can create the Image object */
            byte[] blockData = new byte[sourceLength];
            // Because the length was checked against available(), a ByteArrayInputStream fills the
            // whole buffer in this single read.
            dis.read(blockData, 0 , sourceLength);
            
            /* Create the image object from blockData */
            bundle[0] = Image.createImage(blockData, 0, blockData.length);
            
            // Read the second block
            sourceLength = dis.readInt();
            checkBlockLength(sourceLength, dis);
            
            blockData = new byte[sourceLength];
            dis.read(blockData, 0 , sourceLength);
            
            /* Wrap the second block as a stream */
            bundle[1] = new ByteArrayInputStream(blockData);
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (dis != null) dis.close();
            } catch (Exception e) {}
        }
        return bundle;
    }
    
    /**
     * Expects an int count followed by that many length-prefixed image blocks. It returns the
     * decoded images in order, or null on any failure.
     */
    public static Image[] parseImageArray(byte[] imageData) {
        InputStream inputStream = null;
        DataInputStream dis = null;
        
        try {
        
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            inputStream = bais;
            dis = new DataInputStream(bais);
            
            int read = dis.readInt();
            // Each entry needs at least its 4-byte length, so the count is capped at
            // available()/4; with 20 bytes left, at most 5 images are accepted.
            if (read < 0 || read > dis.available() / 4) throw new IOException();
            
            Image[] images = new Image[read];
            
            for (int c = 0; c <read; c++) 
            {
                int sourceLength = dis.readInt();
                checkBlockLength(sourceLength, dis);
                
                /* Create the destination so we can create the Image object */
                byte[] blockData = new byte[sourceLength];
                dis.read(blockData, 0 , sourceLength);
                
                /* Create the image object from blockData */
                images[c] = Image.createImage(blockData, 0, blockData.length);
            }
            
            return images;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (dis != null) dis.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Shared bound check: the block length must lie between zero and the bytes remaining in the
     * stream.
     */
    private static void checkBlockLength(int length, DataInputStream dis) throws IOException 
    {
        if (length < 0 || length > dis.available()) throw new IOException();
    }

    /**
     * Reads the packaged resource "/" + name into a new ChatItem and returns null if opening or
     * parsing fails.
     */
    private static ChatItem loadResource(String name) 
    {
        InputStream stream = null;
        ChatItem item = new ChatItem();
        try 
        {
            stream = CalraRel.getResourceAsStream(new Object().getClass(), "/" + name, "com.quavovia.Roshan.g");
            item.read(stream);
        } 
        catch (Exception e) 
        {
            return null;
        } 
        finally 
        {
            try 
            {
                if (stream != null) stream.close();
            } 
            catch (Exception e) {}
        }
        return item;
    }
    
    private static Menu buildNetworksMenu(boolean home, String title) 
    {
    	// Each entry, with ids 85 to 88, is shown only while its matching flag is false, so the
    	// menu can be empty.
    	Menu form = new Menu(27, title);
        if (!hasNetworkA)
            form.addItem(-1, UiUtils.getString(206), (byte) 1, null, 85, false, null);
        
        if (!hasNetworkB)
            form.addItem(-1, UiUtils.getString(344), (byte) 1, null, 86, false, null);
        
        if (!hasNetworkC)
            form.addItem(-1, UiUtils.getString(141), (byte) 1, null, 87, false, null);
        
        if (!hasNetworkD)
            form.addItem(-1, UiUtils.getString(18), (byte) 1, null, 88, false, null);
            
        form.layout();
        
        return form;
    }

    private static Menu addDefaultItems(Menu form) 
    {
        int style;
        // Config.enabled picks style 1, otherwise style 2. The last item always uses style
        // 1.
        if (Config.enabled) style = 1;
        else style = 2;
        
        form.addItem(-1, UiUtils.getString(190), (byte) style, null, -1, true, null);
        form.addItem(-1, UiUtils.getString(128), (byte) style, null, -1, true, null);
        form.addItem(-1, UiUtils.getString(158), (byte) style, null, -1, false, null);
        form.addItem(-1, UiUtils.getString(66), (byte) style, null, -1, false, null);
        form.addItem(-1, UiUtils.getString(140), (byte) style, null, -1, false, null);
        form.addItem(-1, UiUtils.getString(44), (byte) style, null, -1, true, null);
        form.addItem(-1, UiUtils.getString(203), (byte) style, null, -1, true, null);
        form.addItem(-1, UiUtils.getString(6), (byte) style, null, -1, true, null);
        form.addItem(-1, UiUtils.getString(121), (byte) 1, null, -1, false, null);
        return form;
    }

	public final void showLoginForm() 
	{
		// screenId is set before the form is built because the constructor receives it.
		screenId = 15;
		this.currentForm = new ScrollableMenu(UiUtils.getString(183), screenId, null, null);
		
		// Prefill the saved credentials only when they are to be remembered
		boolean remembered = userSettings.getIntegerValue((short) 8).intValue() == 1;
		ScrollableMenu form = this.currentForm;
		String user = remembered ? userSettings.getStringValue((short) 1) : null;
		String password = remembered ? userSettings.getStringValue((short) 2) : null;
		form.refreshValues(user, password);
	}

    /**
     * Checks that the user name saved in store "37" matches the current one
     */
    public static boolean isSameUser() 
    {
        RecordStore store = null;
        String saved;
        try 
        {
            store = CalraRel.openRecordStore("37", false, "com.quavovia.Roshan.g");
            saved = new String(store.getRecord(1));
        } 
        catch (Exception e) 
        {
            saved = null;
        } 
        finally 
        {
            closeStore(store);
        }
        
        if (saved != null && (userSettings.getStringValue((short) 1) == null || 
                !userSettings.getStringValue((short) 1).equals(saved))) return false;
        return true;
    }

    public static String loadString(String name) 
    {
        RecordStore store = null;
        try 
        {
            // Opening with create set to true leaves an empty store behind for an unknown name,
            // and an empty store returns null.
            store = CalraRel.openRecordStore(name, true, "com.quavovia.Roshan.g");
            if (store.getNumRecords() == 0) return null;
            return new String(store.getRecord(1));
        } 
        catch (Exception e) 
        {
            return null;
        } 
        finally 
        {
            closeStore(store);
        }
    }

    /**
     * Record 1 holds the int and record 2 the long, both as decimal text; an empty store gives
     * null.
     */
    public static final String readPairRecord(int recordId) 
    {
        RecordStore store = null;
        try 
        {
            store = CalraRel.openRecordStore("32", true, "com.quavovia.Roshan.g");
            if (store.getNumRecords() == 0) return null;
            return new String(store.getRecord(recordId));
        } 
        catch (Exception e) 
        {
            return null;
        } 
        finally 
        {
            closeStore(store);
        }
    }

    public static void saveUserSettings() 
    {
        RecordStore store = null;
        try 
        {
            byte[] bs = userSettings.toBytes();
            store = CalraRel.openRecordStore("46", true, "com.quavovia.Roshan.g");
            // The first save adds record 1 and later saves overwrite it, so the store keeps a
            // single serialized copy of userSettings.
            if (store.getNumRecords() <= 0) store.addRecord(bs, 0, bs.length);
            else store.setRecord(1, bs, 0, bs.length);
        } 
        catch (Exception e) {} 
        finally 
        {
            closeStore(store);
        }
    }
	
	public final void notifyWaiters() 
    {
    	// notify must be called while holding the canvas monitor, hence the synchronized block; it
    	// wakes one thread waiting on this canvas.
    	synchronized (this) 
		{
    		try{notify();} catch (Exception ex){}
    	} 
    }

    public final void beginPaint() 
    {
    	synchronized (this) 
    	{
            // Every call is counted, even when painting is already set, so each must be matched by
            // one endPaint.
            paintDepth++;
            if (painting) return;

            // Only the first request wakes a waiting thread
            painting = true;                
            try{notify();} catch(Exception ex) {}
        }
     }

    /**
     * Clears the in-memory entry cache, then deletes every store in the suite whose name starts
     * with "e". A failed single delete is skipped; false comes only when the listing step throws.
     */
    public final boolean purgeRecordStores() 
    {
    	synchronized(entryCache) 
    	{
	    	entryCache.clear();
	    	
	        // Delete the stored entries as well
	        try 
	        {
	            String[] lines = CalraRel.listRecordStores("com.quavovia.Roshan.g");
	            for (int counter= 0; counter <lines.length; counter++) 
	            {
	            	if (lines[counter].startsWith("e")) 
	            	{
	            		try 
	            		{
	            			CalraRel.deleteRecordStore(lines[counter].toString(), "com.quavovia.Roshan.g");
	            		} 
	            		catch (Exception e){}
	            	}
	            }
		        return true;
		        
			} 
	        catch (Exception e) 
	        {
				return false;
			}
    	}
    }

    public final void handleBackLevel(int backLevel) 
    {
    	synchronized (this) 
    	{
    		// Back level 0 stops here with a notification only when setting 10 is 2 and
    		// connectionType is 1; otherwise level 0 falls through to the next check.
    		if (backLevel == 0 && readSetting(10) == 2 && connectionType == 1) 
    		{
                queueMenu(UiUtils.getString(354), 20, UiUtils.getString(152), screenId, 1, -1);
                return;
            }
    		
    		// Levels 0 and 1 while not numberVerified switch to screen 41 and reset verifyNoticeShown.
    		if (backLevel <= 1 && !numberVerified) 
    		{
                screenId = 41;
                verifyNoticeShown = false;
            } 
    		else if (backLevel <= 2 && (noticeText != null || noticePage != null)) 
    		{
    			if (noticeShownAsText == 1) {
	                queueMenu(noticeText, 14, UiUtils.getString(21), screenId, 1, -1);    
	                noticeQueued = true;
	                return;
    			}
                // The menu id is set before connectToUrl, which repaints using the current state.
                currentMenuId = 14;
    			connectToUrl(noticePage, null, false, true);
            } 
    		else if (backLevel <= 3) 
    		{
    	        clearItems();
    	        serviceStep = 1;
    	        serviceId = 85; 
    	        signInNextNetwork();
            }
    	}
    }

    private void showSmsBox(String dest) 
    {
		// When numberVerified, the current buddy becomes pendingEntry and a text box is opened, with dest kept
		// in savedText for later use. Otherwise a notification is shown and a full repaint is
		// requested.
		if (numberVerified) 
		{
			pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
            selectedGroup = null;
            
            clearItems();
			showTextBox(UiUtils.getString(301), "", 160, TextField.ANY, 1);
			savedText = dest;
		} 
		else 
		{
			queueMenu(UiUtils.getString(7), 23, UiUtils.getString(152), screenId, 3, -1);
			repaintWithFlag(Integer.MAX_VALUE);
		}
	}
	
    public final void connectToUrl(String url, String uuid, boolean closeExisting, boolean processLinks) 
    {
        CalraRel.out.println("URL:" + url);
        // URLs not starting with "P" have their spaces encoded before use.
        if (!url.startsWith("P")) url = UiUtils.encodeSpaces(url);
        
        // An index of -1 means no matching conversation yet, so one is added with type 7, and the
        // method returns early if that fails. The page tab, new or existing, is selected only when
        // closeExisting is set.
        int tabIndex = conversationList.indexOfType(7);
    	if (tabIndex == -1) 
        {
            if (!conversationList.addEntry(7, null, closeExisting)) return;
            chatSession.history.removeAllElements();
    		conversationList.indexOfType(7);
    	} 
        else if (closeExisting) conversationList.selectEntry(tabIndex);
 
    	chatSession.openPage(url, uuid, false, processLinks);
        
        clearItems();
       
        repaintWithFlag(Integer.MAX_VALUE);
    }
    
    /**
     * Joins the names of the expanded room directory items, each followed by a space; for example, two
     * expanded items give "ann bob ". With nothing expanded, an empty string is saved.
     */
    public final void saveExpandedNames() 
    {
        String saved = "";
        
        Vector labels = roomDirectory.getItems();
        for (int counter=0; counter<labels.size(); counter++)
        {
            ChatItem container = ((ChatItem)labels.elementAt(counter));
            if (container.expanded) 
            {
                if (saved.length() > 0) saved += container.label + " ";
                else saved = container.label + " ";
            }
        }
        UiUtils.saveStoredString(saved);
    }
    
    private Menu buildListMenu(String text, boolean presence) 
    {
    	Menu form = new Menu(8, text);
        // Menu 33 gets an extra first entry ahead of the buddies.
        if (currentMenuId == 33)
            form.addItem(-1, UiUtils.getString(218), (byte) 1, null, -1, false, null);

        Vector items = buddyList.getContactGroups();
        for (int c = 0; c<items.size(); c++)
            form.addItem(-1, ((ChatItem)items.elementAt(c)).label, (byte) 1, null, ((ChatItem)items.elementAt(c)).itemId, false, null);

        form.layout();
        return form;
    }
    
    private static Menu buildContactMenu(ChatItem contact) 
    {
    	Menu form = new Menu(25, UiUtils.getString(237));
        
        // Each media entry needs the field to be present and its type to be other than 99. All but
        // the first also need a feature flag; the entry ids are 1, 4, 6, 8 and 5.
        if (contact.appAddress != null && contact.appPresence != 99)
            form.addItem(-1, UiUtils.getString(63), (byte) 1, null, 1, false, null);
        
        if (networkASignedIn && contact.addressA != null && contact.presenceA != 99)
            form.addItem(-1, UiUtils.getString(64), (byte) 1, null, 4, false, null);
        
        if (networkBSignedIn && contact.addressB != null && contact.presenceB != 99)
            form.addItem(-1, UiUtils.getString(68), (byte) 1, null, 6, false, null);
        
        if (networkCSignedIn && contact.addressC != null && contact.presenceC != 99)
            form.addItem(-1, UiUtils.getString(62), (byte) 1, null, 8, false, null);
        
        if (networkDSignedIn && contact.addressD != null && contact.presenceD != 99)
            form.addItem(-1, UiUtils.getString(61), (byte) 1, null, 5, false, null);
            
        form.layout();
        return form;
    }

    public final void endPaint() 
    {
        synchronized (this) 
        {
        	// With two begins followed by two ends, the count goes 1, 2, 1, 0, and painting is
        	// cleared only at 0.
        	paintDepth--;
	        if (paintDepth <= 0) painting = false;
        }
    }

    /**
	 * Remove the top entry of the history stack
	 */
	private void popNotice() 
	{
		synchronized (this) 
		{
			// The stack must not be empty; removeElementAt(-1) throws
			// ArrayIndexOutOfBoundsException.
			noticeStack.removeElementAt(noticeStack.size() - 1);
		}
	}

	private ChatItem peekNotice() 
	{
		synchronized (noticeStack) 
		{
			// Returns the top entry without removing it, or null when the stack is empty.
			if (noticeStack.size() > 0) return (ChatItem) noticeStack.elementAt(noticeStack.size() - 1);
			return null;
		}
	}

	private void removeLastAlertItem() 
	{
		synchronized (alertItems) 
		{
			// Does nothing when the vector is empty; locking the vector keeps the size check and
			// the removal together.
			if (!alertItems.isEmpty()) alertItems.removeElementAt(alertItems.size() - 1);
		}
	}

	public final void removeLastQueued() 
	{
		synchronized (alertQueue) 
		{
			// Same rule for the queue: nothing is removed when it is empty, and the lock keeps the
			// size check and the removal together.
			if (!alertQueue.isEmpty()) alertQueue.removeElementAt(alertQueue.size() - 1);
		}
	}

    /*
     * Holds the main canvas's shared state and helpers: the two active soft commands, vectors of Menu
     * alerts, a cache of named entries with aliases, two space-separated word lists, and record-store
     * routines. Words set by setWordLists feed both matchWords and rebuildEmoticons, which resolves each
     * word through findEntry into the emoticonPicker carousel. Outgoing traffic goes through the connection
     * field, and setPending allows one outstanding request until clearPending runs. signInNextNetwork
     * advances serviceId through the alert stages, and getNetworkName names the current stage. Each
     * record-store helper opens a store, works on it and closes it in finally, turning any failure
     * into an empty or zero result.
     */

    private Menu lastPending() {
        // Both the emptiness check and the read happen under the lock, so another thread cannot
        // empty the vector between them; an empty queue gives null.
        synchronized (alertQueue) {
            if (alertQueue.isEmpty()) {
                return null;
            }
            return (Menu) alertQueue.lastElement();
        }
    }

    public final Menu lastItem() {
        synchronized (alertItems) {
            if (alertItems.isEmpty()) {
                return null;
            }
            return (Menu) alertItems.lastElement();
        }
    }

    public final void clearItems() {
        synchronized (alertItems) {
            alertItems.removeAllElements();
        }
    }

    public final void releaseCurrent() {
        // The null check is made before locking on the menu itself, and the field is cleared
        // inside that lock after release.
        if (activeMenu != null) {
            synchronized (activeMenu) {
                activeMenu.release();
                activeMenu = null;
            }
        }
    }

    public final void releasePending() {
        if (activePopup != null) {
            synchronized (activePopup) {
                activePopup.release();
                activePopup = null;
            }
        }
    }

    private void showInviteFriendsForm() {
        screenId = 23;
        currentForm = new ScrollableMenu(UiUtils.getString(158), 23, null, null);
        clearItems();
        // Integer.MAX_VALUE sets every flag bit except the sign bit, so the whole screen is marked
        // for repaint.
        repaintWithFlag(Integer.MAX_VALUE);
    }

    private void showStatusBox() {
        showTextBox(UiUtils.getString(323), UiUtils.getString(162), 320, TextField.ANY, 54);
    }

    /**
     * Leaves sendTextCommand, emoticonsCommand, stylesCommand and participantsCommand attached; only
     * createCommands removes those.
     */
    private void removeCommands() {
        removeCommand(selectCommand);
        removeCommand(menuCommand);
        removeCommand(backCommand);
        removeCommand(changeCommand);
        removeCommand(goCommand);
        removeCommand(exitCommand);
        removeCommand(cancelCommand);
        removeCommand(importCommand);
        removeCommand(acceptCommand);
        removeCommand(rejectCommand);
        removeCommand(insertCommand);
        removeCommand(closeCommand);
        removeCommand(choiceCommand);
        removeCommand(declineCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(enterRoomCommand);
        removeCommand(refreshCommand);
        clearMenuCommands();
    }

    public final void createCommands() {
        // The old instances must come off first, because the new Command objects are different
        // references and a still-attached old one would stay on screen next to its replacement.
        removeCommand(sendTextCommand);
        removeCommand(menuCommand);
        removeCommand(selectCommand);
        removeCommand(changeCommand);
        removeCommand(goCommand);
        removeCommand(importCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(acceptCommand);
        removeCommand(rejectCommand);
        removeCommand(insertCommand);
        removeCommand(emoticonsCommand);
        removeCommand(stylesCommand);
        removeCommand(participantsCommand);
        removeCommand(closeCommand);
        removeCommand(choiceCommand);
        removeCommand(declineCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(enterRoomCommand);
        removeCommand(refreshCommand);
        // OK-type commands and BACK-type commands all get priority 1, so the device decides their
        // order within each type.
        sendTextCommand = new Command(UiUtils.getString(281), Command.OK, 1);
        menuCommand = new Command(UiUtils.getString(191), Command.OK, 1);
        selectCommand = new Command(UiUtils.getString(278), Command.OK, 1);
        changeCommand = new Command(UiUtils.getString(106), Command.OK, 1);
        goCommand = new Command(UiUtils.getString(88), Command.OK, 1);
        importCommand = new Command(UiUtils.getString(53), Command.OK, 1);
        backCommand = new Command(UiUtils.getString(74), Command.BACK, 1);
        cancelCommand = new Command(UiUtils.getString(29), Command.BACK, 1);
        exitCommand = new Command(UiUtils.getString(121), Command.BACK, 1);
        acceptCommand = new Command(UiUtils.getString(348), Command.OK, 1);
        rejectCommand = new Command(UiUtils.getString(214), Command.BACK, 1);
        insertCommand = new Command(UiUtils.getString(153), Command.OK, 1);
        emoticonsCommand = new Command(UiUtils.getString(154), Command.OK, 1);
        stylesCommand = new Command(UiUtils.getString(60), Command.OK, 1);
        participantsCommand = new Command(UiUtils.getString(155), Command.OK, 1);
        closeCommand = new Command(UiUtils.getString(103), Command.OK, 1);
        choiceCommand = new Command(UiUtils.getString(222), Command.OK, 1);
        declineCommand = new Command(UiUtils.getString(52), Command.BACK, 1);
        pageBackCommand = new Command(UiUtils.getString(29), Command.BACK, 1);
        writeCommand = new Command(UiUtils.getString(342), Command.BACK, 1);
        enterRoomCommand = new Command(UiUtils.getString(251), Command.OK, 1);
        refreshCommand = new Command(UiUtils.getString(244), Command.BACK, 1);
    }

    // Steps through the alert stages 85..88, raising the next one whose setting and flag are on
    public final synchronized void signInNextNetwork() {
        // Only one event is raised per call, since each branch returns. Stage 85 keeps serviceId
        // unchanged, and the <= tests let a later stage take over from an earlier one. For
        // example, with serviceId 85, setting 5 off and setting 3 on with hasNetworkC set, serviceId jumps
        // to 87 and event 6 is raised.
        if (readSetting(4) == 1 && serviceId == 85 && hasNetworkA) {
            dispatcher.toggleService((short) 206, 2, 1, false);
            return;
        }
        if (readSetting(5) == 1 && serviceId <= 86 && hasNetworkB) {
            serviceId = 86;
            dispatcher.toggleService((short) 206, 4, 1, false);
            return;
        }
        if (readSetting(3) == 1 && serviceId <= 87 && hasNetworkC) {
            serviceId = 87;
            dispatcher.toggleService((short) 206, 6, 1, false);
            return;
        }
        if (readSetting(7) == 1 && serviceId <= 88 && hasNetworkD) {
            serviceId = 88;
            dispatcher.toggleService((short) 206, 3, 1, false);
            return;
        }
        // Reached when no stage applies; serviceId keeps its last value.
        serviceStep = 4;
    }

    private String getNetworkName() {
        // Maps stage 85 to string 206, 86 to 344, 87 to 141 and 88 to 18; any other value gives
        // null.
        if (serviceId == 85) {
            return UiUtils.getString(206);
        }
        if (serviceId != 86) {
            if (serviceId == 87) {
                return UiUtils.getString(141);
            }
            if (serviceId == 88) {
                return UiUtils.getString(18);
            }
            return null;
        }
        return UiUtils.getString(344);
    }

    public final void refreshRooms() {
        // The two commands go first, then one requestRoomPage per carousel item, in carousel order and
        // always with flag 1.
        dispatcher.sendRequest((short) 713);
        dispatcher.sendRequest((short) 716);
        Vector items = roomDirectory.getItems();
        for (int i = 0; i < items.size(); i++) {
            dispatcher.requestRoomPage(((ChatItem) items.elementAt(i)).id, (byte) 1);
        }
    }

    public final void loadAudioTypes() {
        // A null protocol asks for the content types of every protocol. Any type containing
        // "audio" anywhere is kept, so "audio/amr" stays and "video/3gpp" is dropped. The vector
        // is replaced on each call.
        String[] types = Manager.getSupportedContentTypes(null);
        audioTypes = new Vector();
        for (int i = 0; i < types.length; i++) {
            if (types[i].indexOf("audio") >= 0) {
                audioTypes.addElement(types[i]);
            }
        }
    }

    public final void rebuildStyles() {
        stylePicker.clear();
        for (int i = 0; i < styleIds.size(); i++) {
            // styleIds must hold Integer objects; any other element fails this cast.
            int id = ((Integer) styleIds.elementAt(i)).intValue();
            stylePicker.add(new ListItem(id));
        }
    }

    private void rebuildEmoticons() {
        emoticonPicker.clear();
        // Keeps the order of emoticonNames, read under its lock. A found entry with data uses that
        // data; without data it uses its first frame. If it has neither, the word is skipped. A
        // word with no entry still gets an item that carries only the word.
        synchronized (emoticonNames) {
            for (int i = 0; i < emoticonNames.size(); i++) {
                CachedEntry entry = findEntry(emoticonNames.elementAt(i).toString());
                if (entry != null) {
                    if (entry.image == null) {
                        if (entry.dataFrames != null) {
                            emoticonPicker.add(new ListItem(entry.source, entry.name, entry.dataFrames[0]));
                        }
                    } else {
                        emoticonPicker.add(new ListItem(entry.source, entry.name, entry.image));
                    }
                } else {
                    emoticonPicker.add(new ListItem(null, emoticonNames.elementAt(i).toString(), null));
                }
            }
        }
    }

    public final void joinRoom(String room, boolean urgent) {
        // A non-urgent call shows the notice first; the message is sent in both cases.
        if (!urgent) {
            showNotice(UiUtils.getString(170));
        }
        dispatcher.joinRoom(room, false);
    }

    // Replaces the two soft commands only when they change
    private void setCommands(Command first, Command second) {
        // removeCommands strips the whole set, so any command added by other code also disappears
        // when the pair changes.
        if (activeCommands[0] != first || activeCommands[1] != second) {
            removeCommands();
            if (first != null) {
                addCommand(first);
            }
            if (second != null) {
                addCommand(second);
            }
        }
        activeCommands[0] = first;
        activeCommands[1] = second;
    }

    public final void playSound(byte[] data, String type) {
        // Only one ListItem runs at a time; data arriving while the previous item is not done is
        // dropped, not queued.
        if (soundPlayer == null || soundPlayer.isDone()) {
            soundPlayer = new ListItem(data);
            soundPlayer.start();
        }
    }

    public final void repaintWithFlag(int flag) {
        // Counted before the flag is set, so that a paint running meanwhile sees it (see paint).
        if (Thread.currentThread() != painter) {
            otherRequests++;
        }
        // An open popup or menu adds bit 0x10 to the request. For example, flag 1 with a popup
        // open turns into 0x11.
        if (activePopup != null || activeMenu != null) {
            repaintFlags |= 0x10;
        }
        repaintFlags |= flag;
        repaint();
    }

    public final void sendText(String text) {
        // Text is dropped, not queued, while request 922 is still pending on the connection.
        if (!dispatcher.awaitsReply((short) 922)) {
            dispatcher.sendText(text);
        }
    }

    public final synchronized void setPending(String name, int timeout) {
        // Both this method and clearPending are synchronized on the canvas, so checking and
        // setting pendingName cannot interleave with its reset. Nothing is requested while
        // Config.enabled is false.
        if (pendingName == null && Config.enabled) {
            pendingName = name;
            dispatcher.requestResource(name, timeout);
        }
    }

    private boolean hasInputText() {
        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
            return true;
        }
        return false;
    }

    private void trimNullChar() {
        // Only for phone-number input, and only one trailing '\0' is cut, so "123\0" becomes "123"
        // while "12\0\0" becomes "12\0".
        if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
                && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    private void setItemValue(String key, String value) {
        // Works on the newest menu in alertItems, which must hold at least one; only the first
        // item with a matching key is changed.
        Menu menu = (Menu) alertItems.elementAt(alertItems.size() - 1);
        for (int i = 0; i < menu.items.size(); i++) {
            if (((ChatItem) menu.items.elementAt(i)).key.equals(key)) {
                ((ChatItem) menu.items.elementAt(i)).value = value;
                break;
            }
        }
    }

    // Inserts each item at its own position, or at the end when that position is past the end
    private static Menu addItems(Menu menu, Vector items) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ChatItem item = (ChatItem) items.elementAt(i);
                // Items are inserted in vector order, so earlier insertions shift the positions
                // later items land at. For example, with a three-item menu, position 7 is clamped
                // to index 3 and position 1 goes to index 1.
                if (menu.items.size() != 0) {
                    if (item.position > menu.items.size() - 1) {
                        menu.insertItem(-1, menu.items.size(), item.key, (byte) 1, null, item.title, false, null, false);
                    } else {
                        menu.insertItem(-1, item.position, item.key, (byte) 1, null, item.title, false, null, false);
                    }
                } else {
                    menu.insertItem(-1, 0, item.key, (byte) 1, null, item.title, false, null, false);
                }
            }
        }
        return menu;
    }

    private static long readRecordLong(String recordName) {
        RecordStore store = null;
        try {
            // The store is opened without create. A missing store, a missing record 2 or
            // non-numeric text all end in the catch and give 0.
            store = CalraRel.openRecordStore(recordName, false, "com.quavovia.Roshan.g");
            return Long.parseLong(new String(store.getRecord(2)));
        } catch (Exception e) {
            return 0L;
        } finally {
            closeStore(store);
        }
    }

    public static final void deleteStore() {
        // A failure, such as the store not existing, is ignored.
        try {
            CalraRel.deleteRecordStore("32", "com.quavovia.Roshan.g");
        } catch (Exception e) {
        }
    }

    private static void deleteStores() {
        // Each deletion has its own try, so a failure on the first store does not stop the second.
        try {
            CalraRel.deleteRecordStore("25", "com.quavovia.Roshan.g");
        } catch (Exception e) {
        }
        try {
            CalraRel.deleteRecordStore("26", "com.quavovia.Roshan.g");
        } catch (Exception e) {
        }
    }

    public static final void closeStore(RecordStore store) {
        // Accepts null, so callers can pass a store that never opened; errors while closing are
        // ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void clearPending() {
        pendingName = null;
    }

    // Entries are cached under their name; each alias maps to that name as a String
    public final CachedEntry findEntry(String name) {
        synchronized (entryCache) {
            // A missing name is not cached, so the next call loads it again.
            if (!entryCache.containsKey(name)) {
                CachedEntry entry = UiUtils.loadEntry(name);
                if (entry == null) {
                    return null;
                }
                // An entry without data is reloaded by its own name and cached under that name,
                // not under the requested one unless the requested name is among its aliases.
                if (entry.image == null) {
                    entry = UiUtils.loadEntry(entry.name);
                    entryCache.put(entry.name, entry);
                } else {
                    entryCache.put(name, entry);
                }
                // Aliases are split on single spaces. An alias equal to the entry's name is
                // skipped so it cannot overwrite the CachedEntry with a String; for name "b" and
                // aliases "a b c", keys "a" and "c" map to "b".
                if (entry.aliases != null && entry.aliases.length() != 0) {
                    int end;
                    for (int start = 0; start < entry.aliases.length(); start = end + 1) {
                        end = entry.aliases.indexOf(" ", start);
                        if (end == -1) {
                            end = entry.aliases.length();
                        }
                        if (!entry.aliases.substring(start, end).equals(entry.name)) {
                            entryCache.put(entry.aliases.substring(start, end), entry.name);
                        }
                    }
                    return (CachedEntry) entryCache.get(entry.name);
                }
                return entry;
            }
            // An alias is followed one step to the stored name and then read as a CachedEntry.
            if (entryCache.get(name) instanceof String) {
                name = entryCache.get(name).toString();
            }
            return (CachedEntry) entryCache.get(name);
        }
    }

    // Collects the words of both lists found in the text, space separated and without repeats
    String matchWords(String text, String result) {
        // Locks emoticonNames and then emoticonAliases, the same order setWordLists uses, though it
        // takes them one at a time.
        synchronized (emoticonNames) {
            synchronized (emoticonAliases) {
                if (result == null) {
                    result = null;
                }
                // Every start position is tried. Earlier words in a list win, and a match skips
                // past the word: i gains its length minus one before the loop's own increment.
                for (int i = 0; i < text.length(); i++) {
                    boolean found = false;
                    int j = 0;
                    while (j < emoticonNames.size()) {
                        String word = emoticonNames.elementAt(j).toString();
                        if (!text.startsWith(word, i)) {
                            j++;
                            continue;
                        }
                        if (result != null) {
                            // The repeat check is a substring search, so a word already contained
                            // in the result is not added again; with "hello" collected, "hell" is
                            // skipped. Trace for text "abcab", first list ["ab"], second ["c"]:
                            // "ab", then "ab c", then the second "ab" is already present.
                            if (result.indexOf(word) < 0) {
                                result = result.concat(" " + word);
                            }
                        } else {
                            result = word;
                        }
                        i += word.length() - 1;
                        found = true;
                        break;
                    }
                    if (!found) {
                        int k = 0;
                        while (k < emoticonAliases.size()) {
                            String word = emoticonAliases.elementAt(k).toString();
                            if (!text.startsWith(word, i)) {
                                k++;
                                continue;
                            }
                            if (result != null) {
                                if (result.indexOf(word) < 0) {
                                    result = result.concat(" " + word);
                                }
                            } else {
                                result = word;
                            }
                            i += word.length() - 1;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public final void setWordLists(String names, String aliases) {
        synchronized (emoticonNames) {
            emoticonNames.removeAllElements();
            if (names != null) {
                // Each list is trimmed and split on spaces, with no empty words (an empty word
                // would match everywhere), and replaces the old contents completely; null leaves
                // the list empty.
                String trimmed = names.trim();
                int end;
                for (int start = 0; start < trimmed.length(); start = end + 1) {
                    end = trimmed.indexOf(" ", start);
                    if (end == -1) {
                        end = trimmed.length();
                    }
                    if (end > start) {
                        emoticonNames.addElement(trimmed.substring(start, end));
                    }
                }
            }
        }
        synchronized (emoticonAliases) {
            emoticonAliases.removeAllElements();
            if (aliases != null) {
                String trimmed = aliases.trim();
                int end;
                for (int start = 0; start < trimmed.length(); start = end + 1) {
                    end = trimmed.indexOf(" ", start);
                    if (end == -1) {
                        end = trimmed.length();
                    }
                    if (end > start) {
                        emoticonAliases.addElement(trimmed.substring(start, end));
                    }
                }
            }
        }
        // emoticonPicker is derived from emoticonNames, so it is rebuilt after each change.
        rebuildEmoticons();
    }

    private static Vector readStore(String recordName) {
        Vector records = new Vector();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // Opened without create, so a missing store yields an empty vector. With no
            // comparator, RMS gives the records in an undefined order.
            store = CalraRel.openRecordStore(recordName, false, "com.quavovia.Roshan.g");
            enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                records.addElement(new String(enumeration.nextRecord()));
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        return records;
    }

    public static Vector readHistory() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        Vector historyVector = new Vector();
        try {
            // Unlike readStore, this creates the store if absent, so its first use yields an empty
            // vector and leaves an empty store behind.
            store = CalraRel.openRecordStore("41", true, "com.quavovia.Roshan.g");
            if (store.getNumRecords() > 0) {
                enumeration = store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    historyVector.addElement(new String(enumeration.nextRecord()));
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        return historyVector;
    }

    // Removes every copy of the record, then adds it once
    private static void replaceRecord(String recordName, String record) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = CalraRel.openRecordStore(recordName, true, "com.quavovia.Roshan.g");
            enumeration = store.enumerateRecords(null, null, false);
            // The enumeration is not kept updated, so deleting records while walking it does not
            // disturb the walk. Records match when their text equals the given string exactly.
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                if (record.compareTo(new String(store.getRecord(recordId))) == 0) {
                    store.deleteRecord(recordId);
                }
            }
            enumeration.rebuild();
            enumeration.reset();
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        try {
            // Adding runs in a second open-and-close pass even if the deletion pass failed. The
            // record gets a new, higher ID, so a store holding "x","y","x" ends with "y" and then
            // a single newest "x".
            store = CalraRel.openRecordStore(recordName, true, "com.quavovia.Roshan.g");
            store.addRecord(record.getBytes(), 0, record.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }


    public static String accessCredentials(String username, String password)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = CalraRel.openRecordStore("42", true, "com.quavovia.Roshan.g");
            if (password != null)
            {
                // store the pair as records 1 and 2
                byte[] usernameBytes = username.getBytes();
                byte[] passwordBytes = password.getBytes();
                if (recordStore.getNumRecords() > 0)
                {
                    recordStore.setRecord(1, usernameBytes, 0, usernameBytes.length);
                    recordStore.setRecord(2, passwordBytes, 0, passwordBytes.length);
                }
                else
                {
                    recordStore.addRecord(usernameBytes, 0, usernameBytes.length);
                    recordStore.addRecord(passwordBytes, 0, passwordBytes.length);
                }
                return null;
            }
            if (recordStore.getNumRecords() <= 0 || !new String(recordStore.getRecord(1)).equals(username))
            {
                return null;
            }
            return new String(recordStore.getRecord(2));
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            closeStore(recordStore);
        }
    }


    public static void appendLogRecord(String textInput, boolean sync)
    {
        RecordEnumeration enumeration = null;
        RecordStore recordStore = null;
        textInput = new StringBuffer().append("CT:").append(connectionType).append(":").append(textInput).toString();
        try
        {
            recordStore = CalraRel.openRecordStore("41", true, "com.quavovia.Roshan.g");
            byte[] data = textInput.getBytes();
            // keep at most three entries: drop one before adding a new one
            if (recordStore.getNumRecords() >= 3)
            {
                enumeration = recordStore.enumerateRecords(null, null, false);
                recordStore.deleteRecord(enumeration.nextRecordId());
            }
            recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeStore(recordStore);
            if (enumeration != null)
            {
                enumeration.destroy();
            }
        }
    }


    public static Image loadCachedImage(String thumbnailId, boolean shouldTriggerDownload)
    {
        synchronized (imageCache)
        {
            RecordStore recordStore = null;
            if (!imageCache.containsKey(thumbnailId))
            {
                return null;
            }
            if (imageCache.get(thumbnailId) != "")
            {
                try
                {
                    recordStore = CalraRel.openRecordStore(imageCache.get(thumbnailId).toString(), false, "com.quavovia.Roshan.g");
                    byte[] record = recordStore.getRecord(1);
                    if (record == null)
                    {
                        return null;
                    }
                    Image image = Image.createImage(record, 0, record.length);
                    // record 2 holds the time of last use
                    String now = Long.toString(new Date().getTime());
                    recordStore.setRecord(2, now.getBytes(), 0, now.getBytes().length);
                    return image;
                }
                catch (Exception e)
                {
                    return null;
                }
                finally
                {
                    closeStore(recordStore);
                }
            }
            return UiUtils.loadImage(132);
        }
    }


    public final boolean cacheImage(String attachId, byte[] imageData)
    {
        synchronized (imageCache)
        {
            RecordStore recordStore = null;
            String time = Long.toString(new Date().getTime());
            String url;
            if (attachId.startsWith("http"))
            {
                url = attachId;
            }
            else
            {
                url = buildImageUrl(attachId);
            }
            String storeName;
            if (imageData != null)
            {
                storeName = new StringBuffer().append("i").append(time).toString();
                try
                {
                    recordStore = CalraRel.openRecordStore(storeName, true, "com.quavovia.Roshan.g");
                    recordStore.addRecord(imageData, 0, imageData.length);
                    recordStore.addRecord(time.getBytes(), 0, time.length());
                }
                catch (RecordStoreFullException e)
                {
                    // no room: drop old images and try again
                    closeStore(recordStore);
                    if (!imageCache.isEmpty())
                    {
                        try
                        {
                            CalraRel.deleteRecordStore(storeName, "com.quavovia.Roshan.g");
                        }
                        catch (Exception ignored)
                        {
                        }
                        trimRecordStores();
                        return cacheImage(attachId, imageData);
                    }
                    return false;
                }
                catch (Exception e)
                {
                    closeStore(recordStore);
                    try
                    {
                        CalraRel.deleteRecordStore(storeName, "com.quavovia.Roshan.g");
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }
                finally
                {
                    closeStore(recordStore);
                }
                // index entry: url and the name of the store that holds the image
                RecordStore indexStore = null;
                try
                {
                    indexStore = CalraRel.openRecordStore("40", true, "com.quavovia.Roshan.g");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(url);
                    out.writeUTF(storeName);
                    out.flush();
                    out.close();
                    indexStore.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch (RecordStoreFullException e)
                {
                    closeStore(indexStore);
                    if (!imageCache.isEmpty())
                    {
                        try
                        {
                            CalraRel.deleteRecordStore(storeName, "com.quavovia.Roshan.g");
                        }
                        catch (Exception ignored)
                        {
                        }
                        trimRecordStores();
                        return cacheImage(attachId, imageData);
                    }
                    return false;
                }
                catch (Exception e)
                {
                    closeStore(indexStore);
                    try
                    {
                        CalraRel.deleteRecordStore(storeName, "com.quavovia.Roshan.g");
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }
                finally
                {
                    closeStore(indexStore);
                }
                imageCache.put(url, storeName);
                return true;
            }
            storeName = "";
            imageCache.put(url, storeName);
            return true;
        }
    }


    public MainCanvas(Main main)
    {
        conversationList = null;
        buddyList = null;
        showAvatars = 1;
        dispatcher = null;
        roomDirectory = null;
        connected = true;
        paused = false;
        blinkOn = true;
        refreshPending = false;
        photoChatType = -1;
        photoChatName = null;
        currentForm = null;
        infoForm = null;
        serviceId = 1;
        paintDepth = 0;
        disconnected = false;
        emoticonPicker = null;
        stylePicker = null;
        soundPlayer = null;
        serviceStep = 0;
        filePicker = null;
        captureTask = null;
        startupPending = true;
        probing = false;
        cacheResetPending = false;
        captureStep = 1;
        verifyNoticeShown = false;
        midlet = main;
        appVersion = midlet.getAppProperty("MIDlet-Version");
        int savedConnectionType = readSetting(10);
        connectionType = 2;
        if (savedConnectionType == 1)
        {
            connectionType = 1;
        }
        RecordStore recordStore = null;
        // records in the "Server" store mean every record store gets deleted
        try
        {
            recordStore = CalraRel.openRecordStore("Server", false, "com.quavovia.Roshan.g");
            if (recordStore.getNumRecords() > 0)
            {
                closeStore(recordStore);
                recordStore = null;
                String[] storeNames = CalraRel.listRecordStores("com.quavovia.Roshan.g");
                for (int i = 0; i < storeNames.length; ++i)
                {
                    try
                    {
                        CalraRel.deleteRecordStore(storeNames[i], "com.quavovia.Roshan.g");
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            if (recordStore != null)
            {
                closeStore(recordStore);
            }
        }
        recordStore = null;
        ChatItem settings = new ChatItem();
        try
        {
            recordStore = CalraRel.openRecordStore("46", false, "com.quavovia.Roshan.g");
            settings.read(new ByteArrayInputStream(recordStore.getRecord(1)));
        }
        catch (Exception e)
        {
            settings.put(new ChatItem((short) 1, ""));
            settings.put(new ChatItem((short) 2, ""));
            settings.put(new ChatItem((short) 3, ""));
            settings.put(new ChatItem((short) 4, ""));
            settings.put(new ChatItem((short) 5, 1));
            settings.put(new ChatItem((short) 6, "en-US"));
            settings.put(new ChatItem((short) 7, 0));
            settings.put(new ChatItem((short) 8, 1));
            settings.put(new ChatItem((short) 9, ""));
        }
        finally
        {
            closeStore(recordStore);
        }
        userSettings = settings;
        themePack = loadTheme(false);
        languagePack = loadLanguage(false);
        currentStatus = 99;
        signInStatus = 99;
        entryCache = new Hashtable();
        activeCommands = new Command[2];
        emoticonNames = new Vector();
        emoticonAliases = new Vector();
        noticeStack = new Vector();
        incomingAlerts = new Vector();
        imageCache = new Hashtable();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        drawContext = Image.createImage(1, 1).getGraphics();
        drawContext.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textBaseline = getTextBaseline(drawContext);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        ellipsisWidth = labelFont.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        labelFont.stringWidth("(25/25)");
        boldCountWidth = boldFont.stringWidth("(25/25)");
        spaceWidth = labelFont.stringWidth(" ");
        contentTop = textBaseline + 6 + 3;
        contentAreaHeight = canvasHeight - contentTop;
        listTop = textBaseline + 6;
        viewHeight = contentAreaHeight - 4;
        viewWidth = canvasWidth - 4;
        if (drawContext.getFont().getHeight() > 5)
        {
            lineHeight = drawContext.getFont().getHeight();
        }
        else
        {
            lineHeight = drawContext.getFont().getBaselinePosition() + 3;
        }
        ownRowMenuExtras = new Vector();
        homeMenuExtras = new Vector();
        linkMenuExtras = new Vector();
        itemMenuExtras = new Vector();
        contactGroupMenuExtras = new Vector();
        settingsMenuExtras = new Vector();
        updatesMenuExtras = new Vector();
        entryMenuExtras = new Vector();
        detailMenuExtras = new Vector();
        groupMenuExtras = new Vector();
        roomMenuExtras = new Vector();
        fileForm = new Form(UiUtils.getString(130));
        imageSize = (getTextBaseline(drawContext) + 6 << 1) - 2;
        flushCount = readSetting(12);
        alertItems = new Vector();
        alertQueue = new Vector();
        display = FakeDisplay.getDisplay(midlet);
        showProgress(4, UiUtils.getString(177));
        worker = new Thread(this);
        worker.start();
    }


    public static ChatItem loadTheme(boolean isSync)
    {
        RecordStore recordStore = null;
        ChatItem settings = null;
        if (!isSync && isSameUser())
        {
            try
            {
                recordStore = CalraRel.openRecordStore("33", false, "com.quavovia.Roshan.g");
                settings = new ChatItem();
                settings.read(new ByteArrayInputStream(recordStore.getRecord(1)));
            }
            catch (Exception e)
            {
            }
            finally
            {
                closeStore(recordStore);
            }
        }
        else
        {
            try
            {
                CalraRel.deleteRecordStore("33", "com.quavovia.Roshan.g");
                CalraRel.deleteRecordStore("37", "com.quavovia.Roshan.g");
            }
            catch (Exception ignored)
            {
            }
        }
        if (settings == null)
        {
            return loadResource("default_v2");
        }
        return settings;
    }


    public final ChatItem loadLanguage(boolean isSync)
    {
        RecordStore recordStore = null;
        ChatItem language = null;
        if (isSync)
        {
            try
            {
                CalraRel.deleteRecordStore("45", "com.quavovia.Roshan.g");
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            try
            {
                recordStore = CalraRel.openRecordStore("45", false, "com.quavovia.Roshan.g");
                language = new ChatItem();
                language.read(new ByteArrayInputStream(recordStore.getRecord(1)));
            }
            catch (Exception e)
            {
            }
            finally
            {
                closeStore(recordStore);
            }
        }
        // a stored pack is used only if it matches the chosen language; else fall back to en-US
        if (language != null && userSettings.getStringValue((short) 6).equals(language.getStringValue((short) 1)))
        {
            userSettings.put(new ChatItem((short) 6, language.getStringValue((short) 1)));
        }
        else
        {
            userSettings.put(new ChatItem((short) 6, "en-US"));
            language = loadResource("en-US");
        }
        saveUserSettings();
        return language;
    }


    private void signIn(String username, String password)
    {
        buddyList.reset();
        activeMenu = new Menu(this, 5, UiUtils.getString(83));
        activeMenu.show();
        if (username.toLowerCase().equals(userSettings.getStringValue((short) 1)))
        {
            if (readPairRecord(1) != null && (!buddyList.isLoaded() || !buddyList.isComplete()))
            {
                BuddyList.deleteStoredList();
                buddyList.reset();
            }
        }
        else
        {
            // another user: drop the stored data of the previous one
            BuddyList.deleteStoredList();
            try
            {
                CalraRel.deleteRecordStore("43", "com.quavovia.Roshan.g");
                CalraRel.deleteRecordStore("44", "com.quavovia.Roshan.g");
                conversationList.clear();
            }
            catch (Exception ignored)
            {
            }
        }
        screenId = 10;
        dispatcher.login(username, password);
        repaintWithFlag(Integer.MAX_VALUE);
    }


    public final synchronized void resetSession(boolean isLoggedOut)
    {
        if (Config.enabled)
        {
            releasePending();
            clearItems();
            conversationList.selectEntry(conversationList.selectedIndex);
            disconnected = true;
            Config.enabled = false;
            networkASignedIn = false;
            networkBSignedIn = false;
            networkCSignedIn = false;
            networkDSignedIn = false;
            signInStatus = currentStatus;
            currentStatus = 99;
            dispatcher.sendQueue.removeAllElements();
            dispatcher.receiveQueue.removeAllElements();
            dispatcher.clearOutstanding();
            dispatcher.state = 1;
            dispatcher.sessionInfo = null;
            buddyList.setAllOffline();
            ConversationList conversationList = this.conversationList;
            String statusMsg = UiUtils.getString(102);
            synchronized (conversationList.entries)
            {
                for (int i = 0; i < conversationList.entries.size(); ++i)
                {
                    switch (((ListItem) conversationList.entries.elementAt(i)).type)
                    {
                        case 4:
                        case 5:
                            ((ListItem) conversationList.entries.elementAt(i)).chat.addMessage(2, null, statusMsg, null, (short) 6, -1, 16711680, null);
                            ((ListItem) conversationList.entries.elementAt(i)).chat.expanded = false;
                            break;
                        case 3:
                        case 6:
                            ((ListItem) conversationList.entries.elementAt(i)).chat.addMessage(2, null, statusMsg, null, (short) 6, -1, 16711680, null);
                            break;
                        default:
                            break;
                    }
                }
            }
            roomDirectory.syncing = true;
            updatesList.reset();
            if (isLoggedOut)
            {
                activeMenu = new Menu(this, 5, UiUtils.getString(265));
                activeMenu.show();
                dispatcher.reconnecting = true;
                dispatcher.reconnectTimer = new Timer();
                dispatcher.reconnectTimer.schedule(new DispatchTask(dispatcher), dispatcher.reconnectDelay);
            }
            dispatcher.disconnect();
            display.setCurrent(this);
            repaintWithFlag(Integer.MAX_VALUE);
        }
    }


    public void keyRepeated(int keyCode)
    {
        CalraRel.globalKeyRepeated(this, keyCode);
    }


    public void keyPressed(int keyCode)
    {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    /*
     * Draws the main canvas and picks the soft key commands for whatever is on top. paint does nothing
     * unless repaintFlags has bits set. When it does, it first turns the oldest blocked notice or
     * history entry into a notification on screens 10, 6 and 50. It then draws the screen chosen by
     * screenId, then the topmost overlay (popup, queued alert or stacked alerts), then the active
     * menu, and finally binds the soft keys and clears the request. Partial requests redraw one layer
     * and return early, skipping the soft key step. showCallForm builds the screen 17 form from
     * a chat item when numberVerified is set, and otherwise posts a notification.
     */

  /**
   * Draws the request; paintRequest clears repaintFlags when it ends, so a request made by another
   * thread while it ran is drawn again in full afterwards.
   */
  public final void paint(Graphics g)
  {
    painter = Thread.currentThread();
    int seen = otherRequests;
    paintRequest(g);
    if (otherRequests != seen)
    {
      repaintFlags = Integer.MAX_VALUE;
      repaint();
    }
  }

  // Invoked whenever the display needs to redraw itself.
  private void paintRequest(final Graphics g)
  {
  	// Height used by the drawn screen; it stays 0 when no screen was drawn, giving the active menu
  	// the whole area in the fit check.
  	int contentHeight = 0;
  	// Set to 0 once a partial repaint has drawn all it needs, so paint clears the request and
  	// skips the soft key update.
  	int cancel = 1;
  	
  	// With no request bits set, paint draws nothing at all.
  	if(repaintFlags != 0)
  	{
  	  // Queued buddy list changes are applied on a full repaint or whenever bit 64 is clear,
  	  // except on screen 10.
  	  if((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 0x40) <= 0) && screenId != 10 && buddyList!=null && buddyList.pendingCount()>0) {
  	  	buddyList.applyPending();
  	  	buddyList.refresh();
  	  }
	  // Notices become notifications only when no popup, menu, alert or input box is showing;
	  // blocked items are handled before the history stack.
	  if((!incomingAlerts.isEmpty()||!noticeStack.isEmpty()) && activePopup==null && activeMenu==null && 
	     alertQueue.isEmpty() && alertItems.isEmpty() && display.getCurrent()!=inputBox && (screenId==10||screenId==6||screenId==50))
	  {	    
	    if(!incomingAlerts.isEmpty())
	    {
	      	final ChatItem notice = (ChatItem)incomingAlerts.firstElement();
	      	// Kind 2 with direction 1 uses its caption or a default text; subtypes other than 0
	      	// and 1 add nothing but still force a full repaint.
	      	if(notice.kind == 2)
	      	{
				if(notice.direction == 1)
				{
					switch(notice.subtype)
					{
						case 0:
							queueMenu(notice.title,43,notice.caption!=null?notice.caption:UiUtils.getString(152),screenId,7,-1);
							break;
						case 1:
							queueMenu(notice.title,43,notice.caption!=null?notice.caption:UiUtils.getString(337),screenId,7,-1);
							break;
						default:
							break;
					}
				}
	      	}
	      	else if(notice.kind == 1)
	      	{
				// Statuses 1 and 2 build the same notification and differ only in the fifth
				// argument, 9 or 8.
				if(notice.status == 1)
				{
					queueMenu(notice.text,51,notice.altText!=null?notice.altText:UiUtils.getString(241),screenId,9,-1);
				}
				else if(notice.status == 2)
				{
					queueMenu(notice.text,51,notice.altText!=null?notice.altText:UiUtils.getString(241),screenId,8,-1);
				}
			}
	    	repaintWithFlag(Integer.MAX_VALUE);
	    }
	    else if(!noticeStack.isEmpty())
	    {
	    	// Locked so that peekNotice reads the same top entry that is turned into the
	    	// notification.
	    	synchronized(noticeStack)
	    	{
	    		queueMenu(this.peekNotice().getStringValue((short)4),currentMenuId,UiUtils.getString(124),screenId,5,-1);
	  		}
	  		repaintWithFlag(Integer.MAX_VALUE);
	    }
	  }	  
  	  
  	// The screen below is drawn on a full repaint, on a request of exactly 2, on any request
  	// without bits 4, 8 and 16, or whenever a menu is open. For example, a request of 4 with no
  	// menu skips this block and touches only the stacked alerts.
  	if(repaintFlags == Integer.MAX_VALUE || repaintFlags == 2 ||
  		((repaintFlags & 4) <= 0 && (repaintFlags & 16) <= 0 && (repaintFlags & 8) <= 0) || activeMenu != null)
  	{
  		// Overlays are showing and only the screen below changed: leave it untouched.
  		if(repaintFlags != Integer.MAX_VALUE && (!alertQueue.isEmpty() || !alertItems.isEmpty() || activePopup != null) &&
  			(repaintFlags & 4) == 0 && (repaintFlags & 16) == 0 && (repaintFlags & 8) == 0)
  		{
  			// Queued buddy changes are still applied, but paint returns with repaintFlags left
  			// as it was.
  			if(buddyList != null && buddyList.pendingCount() > 0)
  			{
  				buddyList.applyPending();
  				buddyList.refresh();
  				return;
  			}
  			return;
  		}
  		if(screenId == 10 || screenId == 6 || screenId == 50 || screenId == 55 || screenId == 48)
  		{
  			// Bit 1 redraws the conversation list; a request of exactly 1 ends here with the
  			// request cleared.
  			if(((repaintFlags & 1) > 0))
  			{
  				conversationList.paint(g);  				
  				if(repaintFlags == 1)
  				{
  					repaintFlags = 0;
  					return;
  				}
  				// A closing list drops its pending flag, so its overlay is not drawn below.
  				if(conversationList.closing)
		 	 	{
		 	 		if(conversationList.pending)
		 	 		{
		 	 			conversationList.pending = false;
		 	 		}
		 	 	}
  				// Draws the panel and background below contentTop, then the overlay, and
  				// returns before the soft key step without clearing the request.
  				if(conversationList.pending)
		 	 	{
		 	 		 	UiUtils.drawFramedPanel(g,0,contentTop,2,canvasWidth,canvasHeight-contentTop,false,false);
	 	 				 	UiUtils.tileBackground(g,0,contentTop,canvasWidth,canvasHeight-contentTop);
		 	 		conversationList.drawOverlay(g);
		 	 		notifyWaiters();
		 	 		return;
		 	 	}
  			}
			// Bits 2, 64 and 128 redraw the content of the selected conversation item, chosen by
			// its kind.
			if(((repaintFlags & 2) > 0 || (repaintFlags & 64) > 0 || (repaintFlags & 128) > 0))
			{
  				switch (conversationList.getEntryType(conversationList.selectedIndex))
  				{
  				case 1:
					// The buddy list returns its own height, so the menu fit check later uses the
					// real list height instead of the full canvas.
					if((repaintFlags != Integer.MAX_VALUE) && ((repaintFlags & 64) > 0))					
				    	contentHeight = buddyList.paint(g,true);
				    else
				    	contentHeight = buddyList.paint(g,false);
  					if(repaintFlags!=Integer.MAX_VALUE)
        	    cancel = 0;
  					break;
  				case 2:
  					updatesList.paint(g);
  					contentHeight = canvasHeight;
  					if(repaintFlags!=Integer.MAX_VALUE)
        	    cancel = 0;
  					break;
  				case 8:
					// An empty room directory calls dispatcher.reloadRooms unless flag 713 is set.
					if(roomDirectory.size() == 0) 
						if(!dispatcher.awaitsReply((short)713))
	  						dispatcher.reloadRooms();
  					roomDirectory.paintPage(g);
  					contentHeight = canvasHeight;
  					break;					
  				case 7:
			 	 	chatSession.paint(g);
			 	 	// The clip is restored to the whole canvas so the conversation list is drawn
			 	 	// over the full screen after the session.
			 	 	g.setClip(0,0,canvasWidth,canvasHeight);
			 	 	conversationList.paint(g);
			 	 	// Only a request of exactly 128 counts as partial here; full or mixed requests
			 	 	// go on to the soft key step.
			 	 	if(repaintFlags==128)
				 	       	cancel = 0;
			 	 	contentHeight = canvasHeight;
  					break;
  				default:
    				conversationList.getEntry(conversationList.selectedIndex).paint(g);  			
    				contentHeight = canvasHeight;
    				if(repaintFlags != Integer.MAX_VALUE)
        	    cancel = 0;
  				}
  			}
						
  		}
  		else if(screenId == 45)
  		{
  			// Drawn only from stage 1 onward; at stage 0 contentHeight stays 0.
  			if(filePicker.stage >= 1)
  			{
  				filePicker.paint(g);
  				contentHeight = canvasHeight;
  			}
  		}
  		else if(screenId == 47)
  		{
  			captureTask.paint(g);
  			contentHeight = canvasHeight;
  		}
  		else if(screenId == 7 || screenId == 59)
  		{
  			if(screenId == 7)
  			{
  				// The cache list returns the text it shows; text that differs from pendingName is
  				// passed to setPending.
  				final String selectedText = emoticonPicker.paint(g);
  				if(selectedText != null && (pendingName==null||!pendingName.equals(selectedText)))
  					setPending(selectedText,0);
  			}
  			else if(screenId == 59)
  			{
  				stylePicker.paint(g);
  			}
  			contentHeight = canvasHeight;
  			if(repaintFlags != Integer.MAX_VALUE)
  				cancel = 0;
  		}
  		else 
  		{
  			// Rebuilt when missing or built for another screen, so a change of screenId produces a
  			// fresh menu on the next paint, titled from the string table.
  			if(currentForm == null || currentForm.screenType != screenId)
  			{ 
				switch(screenId)
	  			{
				case 1:
	  				currentForm = new ScrollableMenu(UiUtils.getString(3), screenId, null, null);
	  				break;
				case 9:
					currentForm = new ScrollableMenu(UiUtils.getString(87), screenId, null, null);
					break;
  				case 14:
  					currentForm = new ScrollableMenu(UiUtils.getString(126), screenId, null, null);
  					break;
  				case 17:
  					currentForm = new ScrollableMenu(UiUtils.getString(186), screenId, null, null);
  					break;
  				case 22:
  				// For screen 22, the title depends on serviceId (86, 85, 88 or any other value) and
  				// the status text is passed in.
  				currentForm =  new ScrollableMenu(serviceId == 86 ? UiUtils.getString(345) : serviceId == 85 ?  UiUtils.getString(207): serviceId == 88 ? UiUtils.getString(19): UiUtils.getString(142), screenId , getNetworkName(),null);
					break;
  				case 23:
  					currentForm =  new ScrollableMenu(UiUtils.getString(158), screenId, null, null);
  					break;
  				case 30:
  					currentForm = new ScrollableMenu(UiUtils.getString(248), screenId, null, null);
  					break;
  				case 40:					
  					currentForm = new ScrollableMenu(UiUtils.getString(262), screenId, null, null);
  					break;					
  				case 41:
  					currentForm = new ScrollableMenu(UiUtils.getString(8), screenId, null, null);
					break;
  				case 43:
  					currentForm =  new ScrollableMenu(UiUtils.getString(340), screenId, null, null);
  					break;
  				case 13:
				case 54:
					currentForm =  new ScrollableMenu(UiUtils.getString(86), screenId, null, null);
  					break;
				case 52:
					currentForm = new ScrollableMenu(UiUtils.getString(15), screenId, null,buddyList.getContactGroups());
					break;
				case 57:
					currentForm = new ScrollableMenu(UiUtils.getString(11), screenId, null,buddyList.getContactGroups());
					break;
  				case 15:
  					// Screen 15 is built by showLoginForm rather than by a constructor here.
  					showLoginForm();
  					break;
  				default:	
  					break;
  				}
  			}
  			
  			if(infoForm == null || infoForm.screenType != screenId)
  			{
  				switch(screenId)
  				{
  				case 49:
  					infoForm = new ScrollableMenu(UiUtils.getString(193), screenId, null,null);
  					break;
  				default:
  					break;
  				}
  			}
  			
  			// Screens 18, 36 and 49 draw infoForm; every other screen draws currentForm.
  			switch(screenId)
  			{
  			case 18:
  			case 36:
  			case 49:
  				infoForm.paint(g);
  				break;
  			default:
  				currentForm.paint(g);
  				break;
  			}
  			contentHeight = canvasHeight;
  		}  		  		
  	}
  	
  	// Position of the first stacked alert, moved below the active menu when one is open.
  	int rowX = 3;
  	int rowY = 2;
    if(activeMenu!=null)
		  rowY = activeMenu.height+2;
  	
  	if(activePopup != null)
  	{
  	  synchronized(activePopup)
  		{
  		  // Bit 16 on a partial repaint draws the popup with false and ends paint with the request
  		  // cleared.
  		  if((repaintFlags != Integer.MAX_VALUE) && ((repaintFlags & 16) > 0))		{
  			   activePopup.paint(g,false);
    			repaintFlags = 0;
    			return;
  		  }

  		  activePopup.paint(g,true);
		}
  	}
	else if(!alertQueue.isEmpty())
	{
    	synchronized(alertQueue)
    	{
			// A full repaint fills the whole canvas with the background before drawing the alert.
			if(repaintFlags == Integer.MAX_VALUE)
			{
				g.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.
				UiUtils.tileBackground(g,0,0,canvasWidth,canvasHeight);
			}
			
			((Menu) alertQueue.lastElement()).paintAt(g,0);
    		if((repaintFlags != Integer.MAX_VALUE) && ((repaintFlags & 8) > 0)) {
    			repaintFlags = 0;
    			return;
    		}
    	}
	}
	else if(!alertItems.isEmpty())
	{
    	synchronized(alertItems)
    	{
			Menu alertItem;
			// Alerts are stacked, each one shifted 10 pixels to the right of the previous one.
			for(int index=0;index < alertItems.size();index++)
			{
				alertItem = (Menu) alertItems.elementAt(index);
    			// The top alert is always drawn; lower ones are drawn only on a full repaint. For
    			// example, three alerts start at x = 3, 13 and 23.
    			if(index == (alertItems.size() - 1))
    			{
					if(repaintFlags == Integer.MAX_VALUE)
					{
						g.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.
						UiUtils.tileBackground(g,0,0,canvasWidth,canvasHeight);
					}

    					alertItem.drawRows(g,rowX,rowY);
    				}
  				else if(repaintFlags == Integer.MAX_VALUE)
  				  alertItem.drawRows(g,rowX,rowY);
				rowX += 10;
    		}
    		if((repaintFlags != Integer.MAX_VALUE) && ((repaintFlags & 4) > 0))
    		cancel = 0;
		}
    }
  	
  	if(activeMenu!=null)
  	{
  	  synchronized(activeMenu)
    	{
    	  // The flag says whether the menu fits in the space left below the top bar. With
    	  // canvasHeight 320, contentTop 20 and contentHeight 0, a menu shorter than 298
    	  // pixels gets true. When content filled the screen (contentHeight 320) the limit is -22,
    	  // so the flag is false.
    	  activeMenu.paint(g,activeMenu.height<canvasHeight-contentTop-2-contentHeight);
    	  if(repaintFlags == 16)
    	  	cancel = 0;		    			
	    }
	}

  	// Partial repaints stop here; the soft keys stay as they were.
  	if (cancel == 0)	{
  		repaintFlags = 0;
  		return;
  	}

	g.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.

	// Update the soft key commands for what is now on screen.
	if(repaintFlags != 32)
	{
    	// Order of precedence: popup, then the lastPending toolbar, then lastItem, then the keys
    	// for screenId.
    	final Menu topItem = lastItem();

		Menu topPending = lastPending();

    	if(activePopup == null)
	    {
    	  if(topPending == null)
    	  {
    		if(topItem == null)
	        {
	          switch(screenId)
	          {
			case 1:
			case 9:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 40:
			case 41:
			case 43:
			case 52:
			case 53:
			case 54:
			case 57:
      // An entry of type 5 or 10 puts back on the left key; screen 15 adds help, 41 adds nothing
      // and other screens add OK.
      if(currentForm.getEntryType(currentForm.getSelectedIndex())==5 || currentForm.getEntryType(currentForm.getSelectedIndex())==10)
       {
       		if(screenId==15)
       		{
       		  setCommands(goCommand,exitCommand);
       		}
       		else if(screenId == 41)
       		  setCommands(goCommand,null);
       		else 
       		{
       		  setCommands(goCommand,cancelCommand);
       		}
       	activeCommand = goCommand;
       }
      else if(screenId == 9 && currentForm.getEntryTitle(currentForm.getSelectedIndex()).compareTo(UiUtils.getString(197))==0)
      {
    	  setCommands(cancelCommand,null);
      }
      else if((screenId==57||screenId==52||screenId==30)&&currentForm.getEntryType(currentForm.getSelectedIndex())==12)
      {
	  setCommands(selectCommand,cancelCommand);
	  activeCommand = selectCommand;
      }
      else
      { 
      	if(screenId==15)
       		setCommands(changeCommand,exitCommand);
       	else if(screenId == 41)
       		setCommands(changeCommand,null);
       	else 
       	{
       		setCommands(changeCommand,cancelCommand);
       	}
       	activeCommand = changeCommand;
      }
			break;
			case 6:	
			
    			switch (conversationList.getEntryType(conversationList.selectedIndex))
    		    {
			  // With Config.enabled, a collapsed item of kind 4 puts back on the right key only,
			  // kind 5 adds delete, and an expanded item offers add.
			  case 4:
			  case 5:
				if(Config.enabled)
				{
					if(!conversationList.getEntry(conversationList.selectedIndex).expanded)
					{
						if(conversationList.getEntryType(conversationList.selectedIndex) == 4)
						{
							setCommands(null,backCommand);
							activeCommand = backCommand;
						}
						else
						{
							setCommands(enterRoomCommand,backCommand);
							activeCommand = enterRoomCommand;
						}
					}
					else
					{
						setCommands(menuCommand,writeCommand);
						activeCommand = writeCommand;
					}
				}
				else
				{
					setCommands(menuCommand,null);
					activeCommand = menuCommand;
				}
				break;
			default:
				// Other items offer add only when Config.enabled is set.
				if(!Config.enabled)
				{
					setCommands(menuCommand,null);
					activeCommand = menuCommand;
				}
				else
				{
					setCommands(menuCommand,writeCommand);
					activeCommand = writeCommand;
				}
    		    }
			break;
		case 50:
			setCommands(menuCommand,null);
			activeCommand = menuCommand;
			break;
		case 10:
		setCommands(menuCommand,null);
		activeCommand = menuCommand;
			break;
		case 55:
			if(Config.enabled)
			{
				setCommands(menuCommand,refreshCommand);
			}
			else
				setCommands(menuCommand,null);
			activeCommand = menuCommand;
			break;
		case 7:
			setCommands(insertCommand,backCommand);
			activeCommand = insertCommand;
			break;
		case 45:
			// Stage 2 offers two commands; any other stage shows back alone.
			if(filePicker.stage==2)
			{
			  setCommands(goCommand,backCommand);
			  activeCommand = goCommand;
			}
			else
			{
			  setCommands(backCommand,null);
			}
			break;
		case 49:
			setCommands(goCommand,exitCommand);
			activeCommand = goCommand;
			break;
		case 18:
		case 36:
			setCommands(backCommand,null);
			break;
		case 47:
			// At state 0 the keys are goCommand and back; otherwise OK when there is no error,
			// and goCommand with OK when there is.
			if(captureTask.state!=0)
      {
    		  if(captureTask.sizeText == null)
    		  {
    		    setCommands(cancelCommand,null);
    		    activeCommand = cancelCommand;
    		  }
    		  else
    		  {
    			setCommands(goCommand,cancelCommand);
    			activeCommand = goCommand;
    		  }
  		    }
  		    else
  		    {
  		      setCommands(goCommand,backCommand);
  		      activeCommand = goCommand;
  		    }
			break;
		case 48:
			// An active session offers delete with OK; an inactive one shows pageBackCommand only
			// when it holds more than one item.
			if(!chatSession.active){
			if(chatSession.history.size()<=1)
			{
				setCommands(menuCommand,null);
			}
			else
			{
				setCommands(menuCommand,pageBackCommand);
			}			
			activeCommand = menuCommand;
			}
			else
			{
				setCommands(selectCommand,cancelCommand);
				activeCommand = selectCommand;
			}
			break;
		case 59:
			setCommands(selectCommand,backCommand);
			activeCommand = selectCommand;
			break;
		default:
			break;
		}
    	}
    		else
    		{
    			// A non-null lastItem overrides every screen with delete and OK.
    			setCommands(selectCommand,cancelCommand);
    			activeCommand = selectCommand;
    		}
    	  }
    	  else
    	  {
    		// Toolbar kinds 5 and 9 bind the same pair; unlisted kinds fall back to delete and OK.
    		switch(topPending.kind)
    		{
    		case 1:
    			setCommands(goCommand,null);
    			activeCommand = goCommand;
    			break;
    		case 2:
    			setCommands(cancelCommand,null);
    			activeCommand = cancelCommand;
    			break;
    		case 3:
    			setCommands(goCommand,cancelCommand);
    			activeCommand = goCommand;
    			break;
    		case 5:
    			setCommands(acceptCommand,rejectCommand);
    			activeCommand = acceptCommand;
    			break;
    		case 6:
    			setCommands(goCommand,declineCommand);
    			activeCommand = goCommand;
    			break;
    		case 7:
    			setCommands(closeCommand,null);
    			activeCommand = closeCommand;
    			break;
    		case 8:
    			setCommands(choiceCommand,declineCommand);
    			activeCommand = choiceCommand;
    			break;
    		case 9:
    			setCommands(acceptCommand,rejectCommand);
    			activeCommand = acceptCommand;
    			break;
    		default:
    			setCommands(selectCommand,cancelCommand);
    			activeCommand = selectCommand;
    			break;
    		}
    	  }
		}
    	else if(activePopup.kind != 4)
		{
      	setCommands(cancelCommand,null);
      	activeCommand = cancelCommand;
      }
      // The request is cleared only after the soft keys are bound.
      repaintFlags = 0;
      return;
      }
   repaintFlags = 0;
  	}
  }

// Shows the call form for the given item.
private void showCallForm(ChatItem chatItem)
{
  // The form is built only while numberVerified is set; otherwise a notification is posted below.
  if(numberVerified)
  {
    int row = 0;
    boolean containsNumber = true;
  	screenId = 17;
    clearItems();
  	this.currentForm = new ScrollableMenu(UiUtils.getString(186), 17 ,null,null);
  	// Only entries of type 0 or 3 are considered.
  	for(;row<currentForm.getEntryCount();row++)
  	{
  		if((currentForm.getEntryType(row)== 0||currentForm.getEntryType(row)== 3))
      {
  		// The entry titled with string 200 takes the item's value, labelled with the alias, or the
  		// nickname when there is none. For example, alias "A" and value "123" give "A (123)".
  		if(currentForm.getEntryTitle(row)!=null&& currentForm.getEntryTitle(row).equals(UiUtils.getString(200)))
  		{
        if(chatItem.rowKind == (byte)1&&chatItem.number!=null)
  	      {
  	      	currentForm.setEntryText(row,chatItem.number);
           if(chatItem.userName!=null||chatItem.displayName!= null)
  	       	currentForm.setEntryLabel(row,new StringBuffer().append(chatItem.displayName!=null ?chatItem.displayName:chatItem.userName).append(" (").append(chatItem.number).append(")").toString());
  	      }
  	      else if(chatItem.rowKind == (byte)1)
  	      {
          // Without a value, text and label are set only when an alias exists.
          if(chatItem.displayName!=null)
          {
  	      currentForm.setEntryText(row,chatItem.displayName!=null?chatItem.displayName:chatItem.userName);
          currentForm.setEntryLabel(row,chatItem.displayName!=null?chatItem.displayName:chatItem.userName);
          }
  	      }
	      else
  	      {
  	      	// A non-pending item clears containsNumber and keeps the selection on this entry
  	      	// instead of moving it further down.
  	      	containsNumber = false;
  	      	currentForm.setSelectedIndex(row);
          }
  		}
  		else if(currentForm.getEntryTitle(row)!=null&&currentForm.getEntryTitle(row).equals(UiUtils.getString(201)))
  		{
  	      // The entry titled with string 201 gets accountNumber, labelled with a leading '+', so
  	      // "123" shows as "+123". The 200 entry must come first for containsNumber to reflect it.
  	      currentForm.setEntryText(row,accountNumber);
  	      currentForm.setEntryLabel(row,new StringBuffer().append('+').append(accountNumber).toString());
  	      // The search starts at the current entry and stops at the first entry of type 5, which
  	      // becomes selected.
  	      if(containsNumber)
  	      {
  	    	  // Move the selection to the next entry of type 5.
  	    	  for(;currentForm.getEntryType(row)!=5;row++);
	        	  currentForm.setSelectedIndex(row);
  	      }
  	        // Entries after the 201 entry are left untouched.
  	        break;
  		}
  	  }
  	}
  	repaintWithFlag(Integer.MAX_VALUE);
  	return;
  }
  // Not numberVerified: verifyNoticeShown is set and a notification is posted instead of the form.
  verifyNoticeShown = true;
  queueMenu(UiUtils.getString(7),23,UiUtils.getString(152),screenId,3,-1);    
  repaintWithFlag(Integer.MAX_VALUE);

}

    /*
     * Runs the app's main canvas: a background thread in run() loops forever and picks its work from
     * flags, in a fixed order. startupPending triggers one-time startup, which loads the image-file map, reads
     * settings, builds the lists, commands and dispatcher, and may auto-submit the login form.
     * probing steps through a camera snapshot-size probe. cacheResetPending triggers a cache reset, and the
     * painting/autoRefresh pair drives timed blinking and animation repaints; with none of these set, the
     * thread idles. The other methods react to selected chat items, store downloaded resources, show
     * text boxes and popups, switch tabs and run actions encoded in links, sharing many static fields
     * with the other screens.
     */

    public final void run() {
        // The loop never exits; each pass handles exactly one flag case, with startup (startupPending)
        // taking priority over the probe (probing), which takes priority over the reset (cacheResetPending).
        for (;;) {
            if (!startupPending) {
                if (!probing) {
                    if (!cacheResetPending) {
                        // Busy without auto-refresh: blinkOn flips every 750 ms, giving a
                        // blink with a partial repaint each time.
                        if (painting && !autoRefresh) {
                            blinkOn = !blinkOn;
                            repaintWithFlag(1);
                            try {
                                Thread.sleep(750);
                            } catch (Exception e1) {
                            }
                        } else if (!painting && autoRefresh) {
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
                                repaintWithFlag(2);
                            } else {
                                animationStep = 0;
                                autoRefresh = false;
                            }
                        } else if (painting && autoRefresh) {
                            // Busy plus auto-refresh: same screen-6 rule as above, but blinking is
                            // combined with the animation.
                            if (screenId != 6) {
                                animationStep = 0;
                                autoRefresh = false;
                            } else {
                                try {
                                    Thread.sleep(250);
                                } catch (Exception e1) {
                                }
                                // Each 250 ms tick either advances the counter with a partial
                                // repaint or, on the third tick, flips blinkOn with a full
                                // repaint; for example counter 0 to 1 to 2, then toggle and back
                                // to 0, so the blink period is about 750 ms.
                                if (animationStep == 2) {
                                    blinkOn = !blinkOn;
                                    animationStep = 0;
                                    repaintWithFlag(Integer.MAX_VALUE);
                                } else {
                                    animationStep++;
                                    repaintWithFlag(2);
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
                        cacheResetPending = false;
                        UiUtils.clearImageCache();
                        entryCache.clear();
                        purgeRecordStores();
                        emoticonPicker = new Carousel(this, false);
                        rebuildEmoticons();
                        clearItems();
                        removeLastQueued();
                        releasePending();
                        refreshConversations();
                        repaintWithFlag(Integer.MAX_VALUE);
                    }
                } else if (captureStep <= 8) {
                    // Probe one camera snapshot size per pass and record whether it worked
                    int step = captureStep;
                    VideoControl v = null;
                    String sizeParams = null;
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
                        // device-specific smaller size chosen by a substring check on platformName.
                        if (pageIndex == 1) {
                            if (platformName.indexOf("EricssonW300c") < 0) {
                                v.setDisplaySize(120, 160);
                            } else {
                                v.setDisplaySize(116, 108);
                            }
                        }
                        p.start();
                        switch (step) {
                        case 1:
                            sizeParams = "&width=120&height=160";
                            break;
                        case 2:
                            sizeParams = "&width=240&height=320";
                            break;
                        case 3:
                            sizeParams = "&width=288&height=352";
                            break;
                        case 4:
                            sizeParams = "&width=480&height=640";
                            break;
                        case 5:
                            sizeParams = "&width=160&height=120";
                            break;
                        case 6:
                            sizeParams = "&width=320&height=240";
                            break;
                        case 7:
                            sizeParams = "&width=352&height=288";
                            break;
                        case 8:
                            sizeParams = "&width=640&height=480";
                            break;
                        }
                        // A successful JPEG snapshot at this size stores 1 for the step and a
                        // failed one stores 0; if the player itself fails to open, the outer catch
                        // skips writing anything for this step.
                        try {
                            if (sizeParams != null) {
                                v.getSnapshot("encoding=jpeg" + sizeParams);
                                writeCounter(step, 1);
                            }
                        } catch (Exception e) {
                            writeCounter(step, 0);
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
                    // Probe finished: clearing probing ends the probe loop, and record 9 is saved
                    // as 1.
                    probing = false;
                    saveSetting(9, 1);
                    releasePending();
                    alertItems.addElement(buildResolutionMenu());
                    repaintWithFlag(Integer.MAX_VALUE);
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
                                ByteArrayInputStream in = new ByteArrayInputStream(re.nextRecord());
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
                // Stored settings: 11 sets showAvatars, 18 set to 1 enables inverted layout, 20 set
                // to 1 enables avatar loading.
                showAvatars = readSetting(11);
                isInverted = readSetting(18) == 1;
                buddyList = new BuddyList(this);
                buddyList.start();
                // loadAvatars is assigned after the buddy list's start() has already been called.
                buddyList.loadAvatars = readSetting(20) == 1;
                roomDirectory = new Carousel(this);
                conversationList = new ConversationList(this, buddyList);
                conversationList.start();
                updatesList = new ListScreen(this);
                updatesList.start();
                // Commands are created and the listener attached before the dispatcher starts, and
                // the dispatcher receives the buddy and conversation lists, so both must already
                // exist.
                createCommands();
                setCommandListener(this);
                dispatcher = new Config(this, midlet, buddyList, conversationList);
                dispatcher.start();
                // A non-empty form string 1 plus an existing record "25" selects the stored-login
                // path; otherwise the canvas opens screen 49 directly.
                if (userSettings.getStringValue((short) 1).length() > 0 && loadString("25") != null) {
                    showLoginForm();
                    if (userSettings.getIntegerValue((short) 5).intValue() == 1) {
                        // Auto-submit needs form integers 5 and 8 both equal to 1 and both form
                        // strings 1 and 2 non-empty; signInStatus becomes 1 unless form integer 7
                        // is 1.
                        if (userSettings.getIntegerValue((short) 8).intValue() == 1 && userSettings.getStringValue((short) 1).length() > 0 && userSettings.getStringValue((short) 2).length() > 0) {
                            if (userSettings.getIntegerValue((short) 7).intValue() != 1) {
                                signInStatus = 1;
                            }
                            signIn(userSettings.getStringValue((short) 1), userSettings.getStringValue((short) 2));
                        }
                    }
                } else {
                    connected = true;
                    infoForm = new ScrollableMenu(UiUtils.getString(193), 49, null, null);
                    screenId = 49;
                }
                // These views are built after login handling, so a login started above runs before
                // they exist.
                emoticonPicker = new Carousel(this, false);
                stylePicker = new Carousel(this, false);
                styleIds = new Vector();
                chatSession = new ChatSession(this, dispatcher);
                releasePending();
                // Clearing startupPending last guarantees the startup block runs exactly once.
                startupPending = false;
                repaintWithFlag(Integer.MAX_VALUE);
            }
        }
    }

    private void processSelectedItem() {
        // Acts on the highlighted chat list item by its kind: 1 group, 2 message, 3 load-more or
        // link, 4 link.
        ChatItem item = roomDirectory.getItem(roomDirectory.getCurrentIndex());
        switch (item.state) {
        case 1:
            // While the list is syncing and the client is online, selecting a group or load-more
            // item refreshes the rooms instead of changing the list.
            if (!roomDirectory.syncing || !Config.enabled) {
                boolean expand = !roomDirectory.getItem(roomDirectory.getCurrentIndex()).expanded;
                roomDirectory.setExpanded(expand, roomDirectory.getCurrentIndex());
                saveExpandedNames();
                // The first expansion of a pending group adds a hidden loading placeholder under
                // the group's id and asks the dispatcher for its children with mode 1; later
                // toggles only expand or collapse.
                if (item.childrenPending) {
                    item.childrenPending = false;
                    ChatItem statusItem = new ChatItem(UiUtils.getString(238), 3, item.id, 44, null, null);
                    statusItem.visible = false;
                    roomDirectory.addItem(statusItem, false);
                    dispatcher.requestRoomPage(item.id, (byte) 1);
                }
                repaintWithFlag(2);
                break;
            } else {
                refreshRooms();
                clearItems();
                repaintWithFlag(Integer.MAX_VALUE);
            }
            break;
        case 2:
            joinRoom(item.label, false);
            break;
        case 3:
            if (!roomDirectory.syncing || !Config.enabled) {
                // A load-more item without a target removes its parent when marked removable,
                // turns itself into a hidden loading entry and requests the item with mode 0; the
                // list is locked so the removal and relabel happen together.
                if (item.target == null) {
                    synchronized (roomDirectory) {
                        ChatItem parent = roomDirectory.findItem(item.id);
                        if (parent.removable) {
                            roomDirectory.removeItem(parent.id);
                        }
                        item.visible = false;
                        item.label = UiUtils.getString(238);
                        dispatcher.requestRoomPage(item.id, (byte) 0);
                        repaintWithFlag(2);
                    }
                } else {
                    connectToUrl(item.target, null, true, true);
                }
            } else {
                refreshRooms();
                clearItems();
                repaintWithFlag(Integer.MAX_VALUE);
            }
            break;
        case 4:
            connectToUrl(item.target, null, true, true);
            break;
        }
    }
    
    public final void queueNotice(ChatItem entry) {
        // Locked because items may be queued from other threads. A new notice goes to the
        // bottom, so the one on screen stays on top until it is answered.
        synchronized (noticeStack) {
            noticeStack.insertElementAt(entry, 0);
        }
    }

    public final void cacheImage(String imageUrl, Image image) {
        // Registers the image as a type-1 cached entry keyed by its URL and adds it to the cache
        // carousel under the same label, both under the entryCache lock.
        synchronized (entryCache) {
            entryCache.put(imageUrl, new CachedEntry(1, imageUrl, null, UiUtils.getString(218), image, null, null));
            emoticonPicker.addEntry(UiUtils.getString(218), image, imageUrl);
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
        // "a.png" with imageSize 100 yields prefix + "a.png?w=100&h=100&a=1&c=1". Names
        // starting with "http" are returned unchanged.
        if (!imageName.startsWith("http")) {
            return new StringBuffer().append(userSettings.getStringValue((short) 9)).append(imageName).append("?w=").append(imageSize).append("&h=").append(imageSize).append("&a=1&c=1").toString();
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
            queueMenu(UiUtils.getString(315), currentMenuId, UiUtils.getString(120), screenId, 21, -1);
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
            queueMenu(new StringBuffer().append(UiUtils.getString(317)).append(e.getMessage()).toString(), currentMenuId, UiUtils.getString(120), screenId, 2, -1);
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
                    emoticonPicker.addEntry(imageUrl, mainImage, resourceName);
                    break;
                case 3:
                    images = parseImageArray(data);
                    emoticonPicker.addEntry(imageUrl, images[0], resourceName);
                    break;
                case 4:
                    mainImage = (Image) parseImageBundle(data)[0];
                    emoticonPicker.addEntry(imageUrl, mainImage, resourceName);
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

    private void showComposeBox() {
        // Menu slot 7 marks the compose box, and sendTextCommand becomes the active command.
        currentMenuId = 7;
        clearItems();
        clearMenuCommands();
        inputBox = new TextBox("", "", 320, TextField.ANY);
        inputBox.addCommand(sendTextCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.addCommand(emoticonsCommand);
        // The styles command appears only when there are favorites, and the participants command only when
        // the current conversation entry is of type 2 or 3.
        if (styleIds.size() > 0) {
            inputBox.addCommand(stylesCommand);
        }
        if (conversationList.getEntry(conversationList.selectedIndex).getKind() == 2 || conversationList.getEntry(conversationList.selectedIndex).getKind() == 3) {
            inputBox.addCommand(participantsCommand);
        }
        inputBox.setCommandListener(this);
        inputBox.setTitle(UiUtils.getString(343));
        display.setCurrent(inputBox);
        activeCommand = sendTextCommand;
    }

    public final void showTextBox(String title, String message, int maxSize, int constraints, int slotId) {
        // The third argument is the TextBox's maximum size; a message of 320 or more characters is
        // left out and the box starts empty.
        if (message != null && message.length() >= 320) {
            inputBox = new TextBox(title, null, maxSize, constraints);
        } else {
            inputBox = new TextBox(title, message, maxSize, constraints);
        }
        inputBox.setCommandListener(this);
        clearMenuCommands();
        inputBox.removeCommand(changeCommand);
        inputBox.removeCommand(sendTextCommand);
        inputBox.removeCommand(emoticonsCommand);
        inputBox.removeCommand(participantsCommand);
        inputBox.addCommand(goCommand);
        inputBox.addCommand(cancelCommand);
        // slotId is stored so the command handler can tell which prompt the entered text belongs
        // to.
        currentMenuId = slotId;
        display.setCurrent(inputBox);
        activeCommand = goCommand;
    }

    protected final void sizeChanged(int width, int height) {
        // Ignored before the first layout, when canvasWidth is still 0, and when only the height
        // changed.
        if (canvasWidth != 0 && canvasWidth != getWidth()) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            // Example: a 240x320 canvas with a 20-pixel top bar gives contentAreaHeight 300, list
            // area 236x296 and a chat field width of 232.
            contentAreaHeight = canvasHeight - contentTop;
            updatesList.listWidth = canvasWidth - 4;
            updatesList.listHeight = canvasHeight - contentTop - 4;
            ChatSession.viewWidth = canvasWidth - 4 - 4;
            ChatSession.viewHeight = canvasHeight - contentTop - 4;
            if (updatesList != null) {
                updatesList.setInverted(isInverted);
            }
            buddyList.viewHeight = contentAreaHeight - 4;
            buddyList.viewWidth = canvasWidth - 4;
            repaintWithFlag(Integer.MAX_VALUE);
        }
    }

    private void showRoomsTab() {
        // Opens tab type 8 if absent, otherwise selects it; creating it refreshes the rooms
        // when syncing online and stores setting 19 as 1.
        int tabIndex = conversationList.indexOfType(8);
        if (tabIndex == -1) {
            conversationList.addEntry(8, null, true);
            if (roomDirectory.syncing && Config.enabled) {
                refreshRooms();
            }
            saveSetting(19, 1);
        } else {
            conversationList.selectEntry(tabIndex);
        }
        clearItems();
        repaintWithFlag(Integer.MAX_VALUE);
    }

    private void showUpdatesTab() {
        // Opens tab type 2 if absent and requests an update; setting 17 is stored as 1 whether or
        // not the tab was new.
        int tabIndex = conversationList.indexOfType(2);
        if (tabIndex == -1) {
            conversationList.addEntry(2, null, true);
            dispatcher.requestUpdate((byte) 1);
        } else {
            conversationList.selectEntry(tabIndex);
        }
        saveSetting(17, 1);
        clearItems();
        repaintWithFlag(Integer.MAX_VALUE);
    }

    /**
     * Synchronized on this canvas, so it waits out any 250 ms tick that run() holds; type-4 popups
     * trigger only a partial repaint.
     */
    private synchronized void showProgress(int flags, String message) {
        activePopup = new Menu(this, flags, message);
        display.setCurrent(this);
        if (flags != 4) {
            repaintWithFlag(Integer.MAX_VALUE);
        } else {
            repaintWithFlag(16);
        }
        activePopup.show();
    }

    private synchronized void showNotice(String message) {
        // Same as showProgress() with popup type 3 and a full repaint.
        activePopup = new Menu(this, 3, message);
        display.setCurrent(this);
        repaintWithFlag(Integer.MAX_VALUE);
        activePopup.show();
    }

    private void openPrivateChat(String username) {
        // The username is stored as attribute 57 on the new conversation item, then the
        // conversation is added.
        ChatItem privateChat = new ChatItem(username, 1, 1, 0);
        privateChat.setAttribute(57, username);
        conversationList.openChat(privateChat, 1, 1);
        clearItems();
        repaintWithFlag(Integer.MAX_VALUE);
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
        showCallForm(entry);
        repaintWithFlag(Integer.MAX_VALUE);
    }

    private void showInviteForm(String category) {
        // Screen 57 lists the buddies for inviting into the given category.
        screenId = 57;
        currentForm = new ScrollableMenu(UiUtils.getString(11), 57, category, buddyList.getContactGroups());
        clearItems();
        repaintWithFlag(Integer.MAX_VALUE);
    }

    private void showPhoneContactForm() {
        // Screen 52 is the form that adds a phone contact, with the contact groups to pick from.
        screenId = 52;
        currentForm = new ScrollableMenu(UiUtils.getString(15), 52, null, buddyList.getContactGroups());
        clearItems();
        repaintWithFlag(Integer.MAX_VALUE);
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
                    // The target conversation is found from photoChatType and photoChatName; with no
                    // match nothing is sent.
                    int entryIndex = conversationList.indexOfEntry(photoChatType, photoChatName);
                    if (entryIndex != -1) {
                        CachedEntry entry = conversationList.getEntry(entryIndex);
                        entry.addMessage(0, userSettings.getStringValue((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
                        // A server id selects sending by name and id; without one, the entry's
                        // image URL and type are used if present, otherwise the name with id -1.
                        if (entry.getServerId() == -1) {
                            if (entry.roomName == null) {
                                if (entry.getServerId() == -1 && entry.roomName == null) {
                                    dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(), param, null, (short) 5, -1);
                                }
                            } else {
                                dispatcher.sendRoomMessage((short) entry.getChannel(), entry.roomName, param, entry.getKind(), null, (short) 5, -1);
                            }
                        } else {
                            dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(), param, null, (short) 5, -1);
                        }
                        conversationList.refresh();
                        // The entry is looked up again after refresh() and reselected if still
                        // present; clearing the draft afterwards keeps a repeated link from
                        // resending.
                        entryIndex = conversationList.indexOfEntry(photoChatType, photoChatName);
                        if (entryIndex != -1) {
                            conversationList.selectEntry(entryIndex);
                        }
                        photoChatName = null;
                        photoChatType = -1;
                    }
                }
                return;
            } else if (command.equals("uploadPhotoToScrapbook")) {
                // Both picture actions queue a system menu in alertItems and fall through to the
                // final repaint.
                alertItems.addElement(buildPictureMenu(26));
            } else if (command.equals("invokeNativeBrowser")) {
                openUrl(param);
                return;
            } else if (command.startsWith("setDisplayPicture")) {
                alertItems.addElement(buildPictureMenu(55));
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
                showSmsBox(param);
                return;
            } else if (command.equals("updateStatus")) {
                showStatusBox();
                return;
            } else if (command.equals("joinChatroom")) {
                joinRoom(param, false);
                return;
            } else if (command.equals("closeTab")) {
                // A non-numeric argument throws; 0 to 3 select tab types 1, 2, 8 and 7, and any
                // other number leaves the selection unchanged.
                int aliasIndex = Integer.parseInt(param);
                conversationList.closeTabAt(conversationList.selectedIndex);
                int entryIndex = -1;
                switch (aliasIndex) {
                case 0:
                    entryIndex = conversationList.indexOfType(1);
                    break;
                case 1:
                    entryIndex = conversationList.indexOfType(2);
                    break;
                case 2:
                    entryIndex = conversationList.indexOfType(8);
                    break;
                case 3:
                    entryIndex = conversationList.indexOfType(7);
                    break;
                }
                if (entryIndex != -1) {
                    conversationList.selectEntry(entryIndex);
                }
            } else {
                // Unknown commands return without repainting.
                return;
            }
            repaintWithFlag(Integer.MAX_VALUE);
        } else {
            // Links without the prefix are resolved against avatarUrl and opened as pages.
            connectToUrl(UiUtils.resolveUrl(url, avatarUrl), null, true, true);
        }
    }

    /*
     * Routes every command raised on the canvas, the shared input box and the file form to its
     * handler; most branches change shared screen state and then redraw. The command's identity is
     * tested first. Then the static screenId (which view or form is shown) and currentMenuId (which
     * dialog or text box is live) decide what the command means. For menu picks, the menu's id and the
     * label of its selected item decide. Menus are stacked in alertItems, incoming alerts wait in
     * incomingAlerts, and form input lives in currentForm and inputBox. Server work goes through
     * dispatcher. Nearly every branch ends with repaintWithFlag(Integer.MAX_VALUE) so the canvas reflects
     * the new state.
     */

	/**
	 * Single command handler for all screens. Commands are compared by identity in a fixed order
	 * and each branch returns, so the first match wins. Menu picks arrive as selectCommand and
	 * confirmations as goCommand or sendTextCommand; the handler also calls itself with
	 * goCommand from menu 38.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// The CalraRel layer gets the first look; a true result means it consumed the command and
		// nothing below runs.
		if(CalraRel.previewCommandAction(this, command, displayable))
		{
			return;
		}
		
		if(command == closeCommand)
		{
			// Closing drops the top alert and discards the head of the incoming queue; the size
			// check keeps a close with an empty queue harmless.
			removeLastQueued();
			if(incomingAlerts.size() > 0)
			{
				incomingAlerts.removeElementAt(0);
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == choiceCommand)
		{
			// OK means different things per screen: 51 accepts the head incoming item, 67 applies
			// the chosen language, and 108 opens the help page and clears the dialogs.
			if(currentMenuId == 51)
			{
				// When the head item carries a target it is opened as a page before the
				// accept (code 1) is sent; the item is removed only after its id has been used.
				if(((ChatItem) incomingAlerts.elementAt(0)).target != null)
				{
					connectToUrl(((ChatItem) incomingAlerts.elementAt(0)).target, null, true, true);
				}
				dispatcher.respondToAlert((byte) 1, ((ChatItem) incomingAlerts.elementAt(0)).id);
				incomingAlerts.removeElementAt(0);
			}
			else if(currentMenuId == 67)
			{
				Menu menu = lastItem();
				// The built-in language is applied locally: it is loaded, stored as settings key 6
				// and saved. Resources are then reloaded, the cached forms currentForm and
				// infoForm are dropped so they are rebuilt in the new language, and the
				// server is told.
				if(menu.getValue(menu.selectedIndex).equals("en-US"))
				{
					languagePack = loadLanguage(true);
					userSettings.put(new ChatItem((short) 6, menu.getValue(menu.selectedIndex)));
					saveUserSettings();
					createCommands();
					clearItems();
					removeLastQueued();
					this.currentForm = null;
					infoForm = null;
					dispatcher.setLanguage("en-US");
					repaintWithFlag(Integer.MAX_VALUE);
				}
				else
				{
					// Any other language is fetched from the link attached to the picked entry; a
					// notice is shown while the download runs.
					String link = menu.getLink(menu.selectedIndex);
					showNotice(UiUtils.getString(264));
					dispatcher.downloadLanguage(link);
				}
			}
			else if(currentMenuId == 108)
			{
				openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=apn");
				removeLastQueued();
				clearItems();
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == declineCommand)
		{
			// Reject answers the head incoming item with code 0, but only on screen 51 and while a
			// pending dialog exists; the dialogs are cleared in every case.
			if(lastPending() != null && currentMenuId == 51)
			{
				dispatcher.respondToAlert((byte) 0, ((ChatItem) incomingAlerts.elementAt(0)).id);
				incomingAlerts.removeElementAt(0);
			}
			removeLastQueued();
			clearItems();
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == emoticonsCommand)
		{
			// Returns to the canvas in view 7; the back command in view 7 later returns to the
			// input box.
			screenId = 7;
			display.setCurrent(this);
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == stylesCommand)
		{
			// View 59 shows the style picker; select in that view applies the picked style.
			screenId = 59;
			display.setCurrent(this);
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == participantsCommand)
		{
			// screenId moves to 6 before the kind check, so kinds other than 2 and 3 end in the
			// conversation view without a request.
			screenId = 6;
			CachedEntry entry = conversationList.getEntry(conversationList.selectedIndex);
			if(entry.getKind() == 3 || entry.getKind() == 2)
			{
				// Rooms (kind 3) send 707 and group chats (kind 2) send 754, both under currentMenuId
				// 44 with a notice shown until the reply.
				currentMenuId = 44;
				showNotice(UiUtils.getString(176));
				if(entry.getKind() != 3)
				{
					dispatcher.sendCommand((short) 754, entry.roomName);
					return;
				}
				dispatcher.sendCommand((short) 707, entry.roomName);
				return;
			}
			return;
		}
		
		if(command == insertCommand)
		{
			// Appends the selected emoticonPicker text plus a space to what is typed. For example,
			// typed "hi" and selection ":)" give "hi:) ", because no separator is inserted before
			// the selection. With nothing typed only the selection is used, and an all-blank
			// selection aborts.
			String text = inputBox.getString();
			String newText;
			if(!hasInputText())
			{
				newText = new StringBuffer().append(emoticonPicker.getSelectedText()).append(" ").toString();
				if(newText.trim().length() == 0)
				{
					return;
				}
			}
			else
			{
				newText = text.concat(new StringBuffer().append(emoticonPicker.getSelectedText()).append(" ").toString());
			}
			// The conversation is shown and redrawn before the display switches to the input box,
			// so the canvas is current when the user returns.
			conversationList.selectEntry(conversationList.selectedIndex);
			repaintWithFlag(Integer.MAX_VALUE);
			inputBox.setString(newText);
			display.setCurrent(inputBox);
			return;
		}
		
		if(command == acceptCommand)
		{
			// The accept command is reused per screen: 51 accepts the head incoming item, 62 quits,
			// view 48 on screen 32 opens pageAction[1], 108 opens help, and any other screen opens
			// string key 5 of the top history entry, then pops the alert and the history.
			if(currentMenuId == 51)
			{
				dispatcher.respondToAlert((byte) 1, ((ChatItem) incomingAlerts.elementAt(0)).id);
				incomingAlerts.removeElementAt(0);
				removeLastQueued();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(currentMenuId == 62)
			{
				midlet.quit();
				return;
			}
			if(screenId == 48 && currentMenuId == 32)
			{
				openUrl(pageAction[1]);
				return;
			}
			if(currentMenuId != 108)
			{
				connectToUrl(peekNotice().getStringValue((short) 5), null, true, true);
				removeLastQueued();
				popNotice();
				return;
			}
			openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=apn");
			removeLastQueued();
			clearItems();
			return;
		}
		
		if(command == rejectCommand)
		{
			// On screen 51 this rejects the head incoming item. In view 48 on screen 32 it hands
			// pageAction[1] to the platform; otherwise it pops the history unless on screen 108.
			// The alert is popped in every non-51 case.
			if(currentMenuId == 51)
			{
				dispatcher.respondToAlert((byte) 0, ((ChatItem) incomingAlerts.elementAt(0)).id);
				incomingAlerts.removeElementAt(0);
				removeLastQueued();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(screenId == 48 && currentMenuId == 32)
			{
				try
				{
					midlet.platformRequest(pageAction[1]);
				}
				catch(Exception e)
				{
					// A failed platform request is reported in a new alert whose text is string
					// 317 followed by the exception message; the removeLastQueued that follows runs
					// anyway.
					queueMenu(new StringBuffer().append(UiUtils.getString(317)).append(e.getMessage()).toString(), currentMenuId, UiUtils.getString(120), screenId, 2, -1);
				}
			}
			else if(currentMenuId != 108)
			{
				popNotice();
			}
			removeLastQueued();
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == importCommand)
		{
			// Mode 1 is set before start() so the worker begins in that mode; the display returns
			// to the canvas first.
			filePicker.mode = 1;
			display.setCurrent(this);
			filePicker.start();
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == writeCommand)
		{
			showComposeBox();
			return;
		}
		
		if(command == enterRoomCommand)
		{
			// The room is only entered when the current conversation has type 5; other types just
			// redraw.
			if(conversationList.getEntryType(conversationList.selectedIndex) == 5)
			{
				joinRoom(conversationList.getEntry(conversationList.selectedIndex).roomName, true);
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == refreshCommand)
		{
			refreshRooms();
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == backCommand)
		{
			// Back moves up one level by view: 1 goes to 10, 6 closes the current conversation, 7
			// and 59 return to the input box in view 6, 18 returns to the state the form recorded,
			// and 36 goes to 30.
			switch(screenId)
			{
				case 1:
					screenId = 10;
					break;
				
				case 6:
					conversationList.closeTabAt(conversationList.selectedIndex);
					break;
				
				case 7:
					screenId = 6;
					display.setCurrent(inputBox);
					repaintWithFlag(Integer.MAX_VALUE);
					break;
				
				case 18:
					screenId = this.currentForm.screenType;
					break;
				
				case 36:
					screenId = 30;
					break;
				
				// Views 45 and 47 share the exit: 47 drops the capture task, while 45 switches the
				// display to the canvas before stopping and dropping the contact worker, and both
				// then show the conversation in view 6.
				case 45:
				case 47:
					if(screenId == 47)
					{
						captureTask = null;
					}
					else if(screenId == 45)
					{
						display.setCurrent(this);
						filePicker.stop();
						filePicker = null;
					}
					screenId = 6;
					conversationList.selectEntry(conversationList.selectedIndex);
					break;
				
				case 59:
					screenId = 6;
					display.setCurrent(inputBox);
					break;
				
				default:
					break;
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == menuCommand)
		{
			// Opens a context menu by pushing it on alertItems. While logged out with the
			// dispatcher busy, the main options menu is used whatever the view.
			if(!Config.enabled && dispatcher.busy)
			{
				alertItems.addElement(buildReconnectMenu());
			}
			else if(screenId == 6)
			{
				alertItems.addElement(buildConversationMenu());
			}
			else if(screenId == 10)
			{
				// In the buddy list the selected item's kind picks the menu: 0 group, 1 contact, 6
				// home, 7 link, 8 own row. Other kinds push nothing but still redraw.
				ChatItem chatItem = buddyList.findItem(buddyList.getSelectedIndex());
				switch(chatItem.rowKind)
				{
					case 0:
						alertItems.addElement(buildContactGroupMenu(chatItem));
						break;
					
					case 1:
						alertItems.addElement(buildItemMenu(chatItem, false, false));
						break;
					
					case 6:
						alertItems.addElement(buildHomeMenu());
						break;
					
					case 7:
						alertItems.addElement(buildLinkMenu());
						break;
					
					case 8:
						alertItems.addElement(buildOwnRowMenu());
						break;
					
					default:
						break;
				}
			}
			else if(screenId == 48)
			{
				// Menu 38 for the chat session. The first entry's label follows the link type (2
				// and 6 give 278; 3, 4 and 8 give 106; 7 gives 73), and menu 38 later routes those
				// three labels to the confirm command.
				Menu optionsMenu = new Menu(38, UiUtils.getString(191));
				switch(chatSession.getLinkType())
				{
					case 2:
					case 6:
						optionsMenu.addItem(-1, UiUtils.getString(278), (byte) 1, null, -1, false, null, true);
						break;
					
					case 3:
					case 4:
					case 8:
						optionsMenu.addItem(-1, UiUtils.getString(106), (byte) 1, null, -1, false, null, true);
						break;
					
					case 7:
						optionsMenu.addItem(-1, UiUtils.getString(73), (byte) 1, null, -1, false, null, true);
						break;
					
					default:
						break;
				}
				
				// The session's own menu entries are copied in order with their code, label and
				// type, and the menu takes the session menu's title.
				Menu sessionMenu = chatSession.getMenu();
				if(sessionMenu != null)
				{
					int menuItemIndex = 0;
					while(menuItemIndex < sessionMenu.getItemCount())
					{
						ChatItem menuItemHolder = (ChatItem) sessionMenu.items.elementAt(menuItemIndex);
						menuItemIndex++;
						optionsMenu.addEntry(menuItemHolder.code, menuItemHolder.label, menuItemHolder.itemType);
					}
					optionsMenu.setTitle(sessionMenu.getTitle());
				}
				
				// A save entry is added only when the session can be saved; label 76 is always the
				// last entry.
				if(chatSession.canSave())
				{
					optionsMenu.addItem(-1, UiUtils.getString(244), (byte) 1, null, -1, false, null);
				}
				optionsMenu.addItem(-1, UiUtils.getString(76), (byte) 1, null, -1, false, null);
				optionsMenu.layout();
				alertItems.addElement(optionsMenu);
			}
			else if(screenId == 50)
			{
				// The updates menu gets true only when updatesList has a photo selected (linkIndex 0
				// or more).
				if(updatesList.linkIndex >= 0)
				{
					alertItems.addElement(buildUpdatesMenu(true));
				}
				else
				{
					alertItems.addElement(buildUpdatesMenu(false));
				}
			}
			else if(screenId == 55)
			{
				alertItems.addElement(buildRoomsMenu());
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == cancelCommand)
		{
			// Both are read before any branch runs. The order of checks is: popup first, then the
			// input box the command came from (the phone's command menu may be on screen), then a
			// pending dialog, then a menu, and finally the form itself.
			Menu menu = lastItem();
			Menu pending = lastPending();
			
			if(activePopup != null)
			{
				releasePending();
				dispatcher.cancelRequest();
				repaintWithFlag(Integer.MAX_VALUE);
			}
			else if(displayable == inputBox)
			{
				// In the input box, screens 2 and 5 step back to the previous box of their chain
				// instead of leaving it: screen 2 reopens box 1 with savedText, and screen 5
				// reopens box 4 with phone-number mode.
				switch(currentMenuId)
				{
					case 2:
					{
						String title = UiUtils.getString(301);
						String text;
						if(savedText != null)
						{
							text = savedText;
						}
						else
						{
							text = "";
						}
						showTextBox(title, text, 160, TextField.ANY, 1);
						return;
					}
					
					case 5:
						showTextBox(UiUtils.getString(199), "", 320, TextField.PHONENUMBER, 4);
						return;
					
					case 6:
						// These screens only set the view to return to; the code after the switch
						// then shows the canvas.
						screenId = 17;
						break;
					
					case 13:
						screenId = 41;
						break;
					
					case 15:
						screenId = 40;
						break;
					
					default:
						break;
				}
				// Views 7 and 59 are overlays on a conversation, so the conversation is re-shown
				// before the canvas becomes current.
				if(screenId == 7 || screenId == 59)
				{
					conversationList.selectEntry(conversationList.selectedIndex);
				}
				display.setCurrent(this);
				repaintWithFlag(Integer.MAX_VALUE);
			}
			else if(pending != null)
			{
				switch(pending.selectedIndex)
				{
					// A pending dialog with selectedIndex 40 stops a running capture by setting
					// step 9 and clearing probing.
					case 40:
						captureStep = 9;
						probing = false;
						break;
					
					default:
						break;
				}
				// In view 17 two alerts are popped: this one and the one after the branch. View 47
				// also drops the capture task and returns to the conversation.
				if(screenId == 17)
				{
					removeLastQueued();
				}
				else if(screenId == 47)
				{
					captureTask = null;
					screenId = 6;
					conversationList.selectEntry(conversationList.selectedIndex);
				}
				removeLastQueued();
				repaintWithFlag(Integer.MAX_VALUE);
			}
			else if(menu != null)
			{
				switch(menu.type)
				{
					// Some menus restore state on cancel: 24 sets serviceStep back to 2, 28 returns to
					// view 48 when the conversation has type 7, and 45 on screen 44 resets
					// currentMenuId to -1.
					case 24:
						serviceStep = 2;
						break;
					
					case 28:
						if(conversationList.getEntryType(conversationList.selectedIndex) == 7)
						{
							screenId = 48;
						}
						break;
					
					case 45:
						if(currentMenuId == 44)
						{
							currentMenuId = -1;
						}
						break;
					
					default:
						break;
				}
				removeLastAlertItem();
				repaintWithFlag(Integer.MAX_VALUE);
			}
			else
			{
				// On the form itself, a checked type-12 row is unchecked and expanded first, and
				// that consumes the cancel.
				if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 12
						&& this.currentForm.isEntryChecked(this.currentForm.getSelectedIndex()))
				{
					this.currentForm.setEntryChecked(this.currentForm.getSelectedIndex(), false);
					this.currentForm.restoreValue(this.currentForm.getSelectedIndex());
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				
				// Views 14 and 30 fall back to view 15 and pop their alert.
				if(screenId == 14 || screenId == 30)
				{
					screenId = 15;
					removeLastQueued();
					repaintWithFlag(Integer.MAX_VALUE);
				}
				else
				{
					switch(screenId)
					{
						case 13:
							// View 13 goes to 54 when record "25" exists and to 49 when it does
							// not.
							if(loadString("25") != null)
							{
								screenId = 54;
								break;
							}
							screenId = 49;
							break;
						
						case 22:
							// In view 22, serviceStep 0 calls handleBackLevel(3), serviceStep 2 moves to step 4
							// and view 10, and any other value keeps the view.
							if(serviceStep != 0)
							{
								if(serviceStep == 2)
								{
									serviceStep = 4;
									screenId = 10;
								}
								break;
							}
							handleBackLevel(3);
							break;
						
						case 40:
							screenId = 41;
							break;
						
						case 43:
							screenId = 49;
							break;
						
						case 47:
							// Cancelling in view 47 resets the capture task to state 0 without
							// leaving the view, so the next confirm captures again.
							captureTask.state = 0;
							captureTask.data = null;
							captureTask.status = UiUtils.getString(238);
							break;
						
						case 48:
							chatSession.editing = false;
							break;
						
						case 52:
							screenId = 10;
							break;
						
						case 54:
							screenId = 15;
							break;
						
						case 57:
							conversationList.selectEntry(conversationList.selectedIndex);
							break;
						
						default:
							conversationList.selectEntry(conversationList.selectedIndex);
							break;
					}
				}
			}
			repaintWithFlag(Integer.MAX_VALUE);
			return;
		}
		
		if(command == selectCommand)
		{
			// In views 57, 30 and 52 select toggles the checked state of the focused row. When the
			// row was already checked, its chosen option is applied first, and an option with no
			// number and label 90 opens the add box under currentMenuId 0.
			if(screenId == 57 || screenId == 30 || screenId == 52)
			{
				CachedEntry rowEntry = (CachedEntry) this.currentForm.entries.elementAt(this.currentForm.getSelectedIndex());
				
				if(this.currentForm.isEntryChecked(this.currentForm.getSelectedIndex()))
				{
					ChatItem item = (ChatItem) rowEntry.choices.elementAt(rowEntry.selectedIndex);
					this.currentForm.saveValue(this.currentForm.getSelectedIndex());
					
					if(item.number == null && item.label.equals(UiUtils.getString(90)))
					{
						currentMenuId = 0;
						showTextBox(UiUtils.getString(138), "", 320, TextField.ANY, currentMenuId);
					}
				}
				
				this.currentForm.setEntryChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isEntryChecked(this.currentForm.getSelectedIndex()));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			
			if(screenId == 59)
			{
				// In view 59 a picked style is stored on the current conversation, and the input
				// box is reopened, created if it does not exist yet; -1 is ignored.
				if(stylePicker.getSelectedId() != -1)
				{
					if(inputBox == null)
					{
						showComposeBox();
					}
					else
					{
						display.setCurrent(inputBox);
					}
					conversationList.getEntry(conversationList.selectedIndex).style = stylePicker.getSelectedId();
				}
				return;
			}
			
			Menu menu = lastItem();
			
			// With no menu open, or with the chat session expanded, select collapses the session
			// instead of picking.
			if(alertItems.isEmpty() || chatSession.editing)
			{
				chatSession.collapse();
				chatSession.editing = false;
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			
			// Disabled entries swallow the pick without a redraw.
			if(menu.isDisabled(menu.selectedIndex))
			{
				return;
			}
			
			String label = menu.getLabel(menu.selectedIndex);
			
			// Menus with their own id are handled here; cases that break fall through to the label
			// chain below, which matches the entry's label whatever the menu.
			switch(menu.type)
			{
				case 8:
					// The move is sent only on screen 33, which label 205 sets together with
					// pendingEntry; the menu is cleared either way.
					if(currentMenuId == 33)
					{
						showNotice(UiUtils.getString(238));
						dispatcher.moveContact(pendingEntry.contactId, menu.getItemId(menu.selectedIndex));
					}
					clearItems();
					break;
				
				case 9:
					// The status request carries the new value and the previously sent one, then
					// the new value is remembered for the next change.
					dispatcher.changeStatus(menu.getItemId(menu.selectedIndex), currentStatus);
					currentStatus = menu.getItemId(menu.selectedIndex);
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				case 10:
					// Label 145 asks for page 1 and returns without a redraw; entries with a link
					// run it as an app command, and the rest fall to the label chain (label 132
					// needs menu id 10 there).
					if(label.equals(UiUtils.getString(145)))
					{
						showNotice(UiUtils.getString(264));
						dispatcher.requestHelp(1);
						return;
					}
					if(menu.getLink(menu.selectedIndex) != null)
					{
						handleMig33Command(menu.getLink(menu.selectedIndex));
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					break;
				
				case 25:
					conversationList.openChat(pendingEntry, menu.getItemId(menu.selectedIndex), 1);
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				case 27:
					// The picked value is a service id (85 to 88) stored in serviceId, and serviceStep
					// is set to step 2.
					serviceId = menu.getItemId(menu.selectedIndex);
					serviceStep = 2;
					// Label 294 turns on every service whose has-flag is set and that is not
					// active (request 206, value 1). Label 295 turns off every active one (request
					// 302, value -1). Services go in the order 2, 4, 6, 3.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(294)))
					{
						if(hasNetworkA && !networkASignedIn)
						{
							dispatcher.toggleService((short) 206, 2, 1, false);
						}
						if(hasNetworkB && !networkBSignedIn)
						{
							dispatcher.toggleService((short) 206, 4, 1, false);
						}
						if(hasNetworkC && !networkCSignedIn)
						{
							dispatcher.toggleService((short) 206, 6, 1, false);
						}
						if(hasNetworkD && !networkDSignedIn)
						{
							dispatcher.toggleService((short) 206, 3, 1, false);
						}
						clearItems();
					}
					else if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(295)))
					{
						if(hasNetworkA && networkASignedIn)
						{
							dispatcher.toggleService((short) 302, 2, -1, false);
						}
						if(hasNetworkB && networkBSignedIn)
						{
							dispatcher.toggleService((short) 302, 4, -1, false);
						}
						if(hasNetworkC && networkCSignedIn)
						{
							dispatcher.toggleService((short) 302, 6, -1, false);
						}
						if(hasNetworkD && networkDSignedIn)
						{
							dispatcher.toggleService((short) 302, 3, -1, false);
						}
						clearItems();
					}
					else if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(14)))
					{
						alertItems.addElement(buildNetworksMenu(false, UiUtils.getString(14)));
					}
					else if(networkSettings == null)
					{
						showNotice(UiUtils.getString(264));
						dispatcher.sendRequest((short) 905);
					}
					else if(serviceId == 85)
					{
						if(!hasNetworkA)
						{
							this.currentForm = new ScrollableMenu(UiUtils.getString(207), 22, UiUtils.getString(206), null);
							screenId = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildNetworkOptionsMenu());
						}
					}
					else if(serviceId == 86)
					{
						if(!hasNetworkB)
						{
							this.currentForm = new ScrollableMenu(UiUtils.getString(345), 22, UiUtils.getString(344), null);
							screenId = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildNetworkOptionsMenu());
						}
					}
					else if(serviceId == 87)
					{
						if(!hasNetworkC)
						{
							this.currentForm = new ScrollableMenu(UiUtils.getString(142), 22, UiUtils.getString(141), null);
							screenId = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildNetworkOptionsMenu());
						}
					}
					else if(serviceId == 88)
					{
						if(!hasNetworkD)
						{
							this.currentForm = new ScrollableMenu(UiUtils.getString(19), 22, UiUtils.getString(18), null);
							screenId = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildNetworkOptionsMenu());
						}
					}
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				case 28:
					// Label 130 opens the file form with import and back commands and a new
					// contact worker in view 45. If construction throws, the user goes back to the
					// conversation in view 6 and sees an alert.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(130)))
					{
						try
						{
							screenId = 45;
							clearItems();
							fileForm = null;
							fileForm = new Form(UiUtils.getString(130));
							fileForm.addCommand(importCommand);
							fileForm.addCommand(backCommand);
							fileForm.setCommandListener(this);
							filePicker = new ContactList(this);
							display.setCurrent(fileForm);
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						catch(Exception e)
						{
							display.setCurrent(this);
							conversationList.selectEntry(conversationList.selectedIndex);
							queueMenu(UiUtils.getString(318), currentMenuId, UiUtils.getString(120), 6, 2, -1);
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
					}
					// Label 129 starts a capture task in mode 0 under view 47.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(129)))
					{
						screenId = 47;
						clearItems();
						captureTask = new DownloadTask(this);
						captureTask.mode = 0;
						captureTask.start();
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					// Label 131 starts a photo send. Outside screen 55, the chat type and target
					// are saved (the name for type 4, the destination otherwise) so the result can
					// find the conversation; on screen 55 the display-picture page is opened
					// instead.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(131)))
					{
						if(currentMenuId != 55)
						{
							photoChatType = conversationList.getEntryType(conversationList.selectedIndex);
							if(photoChatType != 4)
							{
								photoChatName = conversationList.getEntry(conversationList.selectedIndex).getDestination();
							}
							else
							{
								photoChatName = conversationList.getEntry(conversationList.selectedIndex).roomName;
							}
							connectToUrl(UiUtils.resolveUrlWithBase("/sendFromPhoto/?v=midlet", null), null, true, true);
							return;
						}
						connectToUrl(UiUtils.resolveUrlWithBase("/setDisplayFromPhotos/?v=midlet", null), null, true, true);
						return;
					}
					return;
				
				case 29:
				{
					// Conversation options: entries without a link are matched by label, and
					// entries with a link get the conversation appended as a query.
					String option = menu.getLabel(menu.selectedIndex);
					String link = menu.getLink(menu.selectedIndex);
					
					if(link == null)
					{
						if(option.equals(UiUtils.getString(342)))
						{
							showComposeBox();
						}
						else if(option.equals(UiUtils.getString(292)))
						{
							alertItems.addElement(buildPictureMenu(-1));
						}
						else if(option.equals(UiUtils.getString(16)))
						{
							Menu inviteMenu = new Menu(32, UiUtils.getString(16));
							// The invite menu is built by taking the first element and removing it
							// until the vector from getOnlineContacts is empty; with no contact online an
							// alert is shown instead.
							Vector onlineContacts = buddyList.getOnlineContacts();
							if(onlineContacts.size() <= 0)
							{
								queueMenu(UiUtils.getString(219), currentMenuId, UiUtils.getString(337), screenId, 2, -1);
							}
							else
							{
								do
								{
									inviteMenu.addItem(-1, ((ChatItem) onlineContacts.firstElement()).userName, (byte) 1, null, -1, false, null);
									onlineContacts.removeElementAt(0);
								}
								while(onlineContacts.size() > 0);
								inviteMenu.layout();
								alertItems.addElement(inviteMenu);
							}
						}
						else if(option.equals(UiUtils.getString(259)))
						{
							// The report page is chosen by kind: 3 is a room and 2 a group chat,
							// and the conversation name fills the path. Other kinds open nothing
							// but still clear the menus.
							if(conversationList.getEntry(conversationList.selectedIndex).getKind() == 3)
							{
								connectToUrl(UiUtils.resolveUrlWithBase(UiUtils.fillFirstPlaceholder("/report/chatroom/%s/?v=midlet",
										conversationList.getEntry(conversationList.selectedIndex).roomName), null), null, true, true);
							}
							else if(conversationList.getEntry(conversationList.selectedIndex).getKind() == 2)
							{
								connectToUrl(UiUtils.resolveUrlWithBase(UiUtils.fillFirstPlaceholder("/report/groupchat/%s/?v=midlet",
										conversationList.getEntry(conversationList.selectedIndex).roomName), null), null, true, true);
							}
							clearItems();
							repaintWithFlag(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(267)))
						{
							dispatcher.addToMyRooms(conversationList.getEntry(conversationList.selectedIndex).roomName);
							clearItems();
							repaintWithFlag(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(75)))
						{
							// The name is added to leftRooms or leftGroupChats before the leave
							// request (704 or 753) is sent, and the tab is closed in every case.
							if(conversationList.getEntry(conversationList.selectedIndex).getKind() == 3)
							{
								dispatcher.leftRooms.addElement(conversationList.getEntry(conversationList.selectedIndex).roomName);
								dispatcher.sendCommand((short) 704, conversationList.getEntry(conversationList.selectedIndex).roomName);
							}
							else if(conversationList.getEntry(conversationList.selectedIndex).getKind() == 2)
							{
								dispatcher.leftGroupChats.addElement(conversationList.getEntry(conversationList.selectedIndex).roomName);
								dispatcher.sendCommand((short) 753, conversationList.getEntry(conversationList.selectedIndex).roomName);
							}
							conversationList.closeTabAt(conversationList.selectedIndex);
							clearItems();
							repaintWithFlag(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(9)))
						{
							alertItems.addElement(getTabMenu());
							repaintWithFlag(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(37)))
						{
							connectToUrl(UiUtils.resolveUrlWithBase("/store/emoticons/?v=midlet", null), null, true, true);
						}
						else if(option.equals(UiUtils.getString(270)))
						{
							connectToUrl(UiUtils.resolveUrlWithBase("/search/rooms/?v=midlet", null), null, true, true);
						}
						else
						{
							// Fallback for other labels: rooms send 707 and group chats send 754
							// whatever the label. Only other kinds compare the remaining labels
							// (133, 329, 157, 45, 32).
							CachedEntry entry = conversationList.getEntry(conversationList.selectedIndex);
							if(entry.getKind() == 3)
							{
								showNotice(UiUtils.getString(176));
								dispatcher.sendCommand((short) 707, entry.roomName);
							}
							else if(entry.getKind() == 2)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.sendCommand((short) 754, entry.roomName);
							}
							else if(option.equals(UiUtils.getString(133)))
							{
								connectToUrl(UiUtils.resolveUrlWithBase("/store/gift/%s/?v=midlet", entry.getContactName()), null, true, true);
							}
							else if(option.equals(UiUtils.getString(329)))
							{
								if(entry.getContactName() != null)
								{
									connectToUrl(UiUtils.resolveUrlWithBase("/profile/%s/?v=midlet", entry.getContactName()), null, true, true);
								}
							}
							else if(option.equals(UiUtils.getString(157)))
							{
								if(conversationList.getEntry(conversationList.selectedIndex).getContactName() != null)
								{
									this.currentForm = new ScrollableMenu(UiUtils.getString(11), 57,
											conversationList.getEntry(conversationList.selectedIndex).getContactName(), buddyList.getContactGroups());
									screenId = 57;
									clearItems();
								}
							}
							else if(option.equals(UiUtils.getString(45)))
							{
								openCallPrompt(entry.getContactName(), entry.getCallNumber());
							}
							else if(option.equals(UiUtils.getString(32)))
							{
								// The confirm alert uses pending id 107, so its confirm goes to
								// the case 107 branch at the end of this method.
								queueMenu(UiUtils.fillFirstPlaceholder(UiUtils.getString(34), conversationList.getEntry(conversationList.selectedIndex).getContactName()),
										currentMenuId, UiUtils.getString(32), screenId, 3, 107);
							}
						}
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					
					// Links get the current conversation appended as query parameters
					CachedEntry entry = conversationList.getEntry(conversationList.selectedIndex);
					String query;
					// No separator is added between the link and the query, so the link text must
					// already end where a parameter can start. For example, room "lobby" becomes
					// link + "roomName=lobby".
					if(entry.getKind() == 3)
					{
						query = new StringBuffer().append("roomName=").append(entry.roomName).toString();
					}
					else if(entry.getKind() == 2)
					{
						query = new StringBuffer().append("gcid=").append(entry.roomName).toString();
					}
					else
					{
						query = new StringBuffer().append("imType=").append(entry.getChannel()).append("&cid=").append(entry.getServerId()).toString();
					}
					connectToUrl(new StringBuffer().append(link).append(query).toString(), null, true, true);
					return;
				}
				
				case 32:
				{
					// A local line in colour 16741120 records the action before it is sent. The
					// contact name is passed only when the conversation has no name; otherwise the
					// name is the target.
					conversationList.addMessage(conversationList.getEntry(conversationList.selectedIndex).roomName, 5, 3,
							UiUtils.fillFirstPlaceholder(UiUtils.getString(327), menu.getLabel(menu.selectedIndex)), 16741120);
					String contactName;
					if(conversationList.getEntry(conversationList.selectedIndex).roomName == null)
					{
						contactName = conversationList.getEntry(conversationList.selectedIndex).getContactName();
					}
					else
					{
						contactName = null;
					}
					dispatcher.inviteToChat(contactName, menu.getLabel(menu.selectedIndex), conversationList.getEntry(conversationList.selectedIndex).roomName);
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				
				case 36:
					// The picked index is persisted as record 8 and only this menu is popped.
					saveSetting(8, menu.selectedIndex);
					removeLastAlertItem();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				case 38:
				{
					// These three labels are the first entry menu 38 gets from the link type; they
					// re-enter this method as goCommand, so the session action runs through the
					// confirm path.
					if(label.equals(UiUtils.getString(73)) || label.equals(UiUtils.getString(106))
							|| label.equals(UiUtils.getString(278)))
					{
						commandAction(goCommand, this);
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(29)))
					{
						String link = chatSession.goBack();
						if(link != null)
						{
							connectToUrl(link, null, true, true);
							clearItems();
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(244)))
					{
						chatSession.save();
						clearItems();
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					if(menu.getLink(menu.selectedIndex) != null)
					{
						handleMig33Command(menu.getLink(menu.selectedIndex));
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					break;
				}
				
				case 41:
				{
					// Writes the picked label into the focused form row. A label starting with '+'
					// or a digit is shown whole. Any other label ending in ")" is shown without
					// its bracket part: "Alice (+6012)" has "(" at 6 and shows "Alice". The row
					// key always keeps the full label.
					int row = this.currentForm.getSelectedIndex();
					String shownString = null;
					String pickedLabel = menu.getLabel(menu.selectedIndex);
					int type = 0;
					
					if(pickedLabel.charAt(0) != '+' && (pickedLabel.charAt(0) < '0' || pickedLabel.charAt(0) > '9'))
					{
						if(pickedLabel.endsWith(")"))
						{
							type = 2;
							shownString = pickedLabel.substring(0, pickedLabel.indexOf("(") - 1);
						}
						else
						{
							type = 1;
						}
					}
					
					if(type != 2)
					{
						shownString = pickedLabel;
					}
					this.currentForm.setEntryText(row, shownString);
					this.currentForm.setEntryLabel(row, pickedLabel);
					
					// Row 1 feeds calledNumber and any other row callerNumber; these are the values
					// later passed to dispatcher.placeCall.
					if(row == 1)
					{
						calledNumber = this.currentForm.getEntryText(row);
					}
					else
					{
						callerNumber = this.currentForm.getEntryText(row);
					}
					
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					break;
				}
				
				case 43:
				{
					String pickedLabel = menu.getLabel(menu.selectedIndex);
					
					// Label 118 opens a phone-number box prefilled with "+" under screen 6; the
					// title is 200 for row 1 and 201 otherwise. A bare "+" left there counts as
					// empty when the form is validated.
					if(pickedLabel.equals(UiUtils.getString(118)))
					{
						clearItems();
						String title;
						if(this.currentForm.getSelectedIndex() != 1)
						{
							title = UiUtils.getString(201);
						}
						else
						{
							title = UiUtils.getString(200);
						}
						showTextBox(title, "+", 320, TextField.PHONENUMBER, 6);
						return;
					}
					
					// Label 119 opens a free-text box under screen 6, titled 101 or 303 by the
					// focused row's label, so the confirm sets calledNumber or callerNumber.
					if(pickedLabel.equals(UiUtils.getString(119)))
					{
						clearItems();
						String title;
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).compareTo(UiUtils.getString(200)) == 0)
						{
							title = UiUtils.getString(101);
						}
						else
						{
							title = UiUtils.getString(303);
						}
						showTextBox(title, "", 320, TextField.ANY, 6);
						return;
					}
					
					// Label 279 lists kind-1 buddies in a menu with id 41, so the pick returns to
					// the case 41 branch; userName is shown, or displayName when userName is
					// empty.
					if(pickedLabel.equals(UiUtils.getString(279)))
					{
						int buddyIndex = 0;
						Menu contactMenu = new Menu(41, UiUtils.getString(279));
						buddyNumbers = null;
						buddyNumbers = new Vector();
						
						for(; buddyIndex < buddyList.size(); buddyIndex++)
						{
							ChatItem buddy = buddyList.findItem(buddyIndex);
							
							if(buddy.rowKind == 1)
							{
								String name;
								if(UiUtils.isNullOrEmpty(buddy.userName))
								{
									name = buddy.displayName;
								}
								else
								{
									name = buddy.userName;
								}
								contactMenu.addItem(-1, name, (byte) 1, null, -1, false, null);
								
								if(!UiUtils.isNullOrEmpty(buddy.number))
								{
									if(buddyNumbers == null)
									{
										buddyNumbers = new Vector();
									}
									else
									{
										buddyNumbers.addElement(buddy.number);
									}
								}
							}
						}
						
						contactMenu.layout();
						alertItems.addElement(contactMenu);
					}
					else
					{
						if(!pickedLabel.equals(UiUtils.getString(243)))
						{
							return;
						}
						// Recent entries are read from store "27" for row 1 and "28" otherwise;
						// the same keys are written in the screenId 17 submit. With no entries
						// an alert under screen 58 is shown.
						String key;
						if(this.currentForm.getSelectedIndex() == 1)
						{
							key = "27";
						}
						else
						{
							key = "28";
						}
						Vector recentNumbers = readStore(key);
						if(recentNumbers.size() > 0)
						{
							Menu recentMenu = new Menu(41, UiUtils.getString(243));
							for(int i = 0; i < recentNumbers.size(); i++)
							{
								recentMenu.addItem(-1, recentNumbers.elementAt(i).toString(), (byte) 1, null, -1, false, null);
							}
							recentMenu.layout();
							alertItems.addElement(recentMenu);
						}
						else
						{
							queueMenu(UiUtils.getString(351), 58, UiUtils.getString(243), screenId, 1, -1);
						}
					}
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				
				case 45:
				{
					conversationList.getEntry(conversationList.selectedIndex);
					
					// On screen 44 the picked label is appended to the trimmed text, and the box
					// is reopened under screen 7, so confirming sends it as a chat message.
					if(currentMenuId == 44)
					{
						savedText = inputBox.getString().trim();
						inputBox.setString(new StringBuffer().append(savedText).append(" ").append(menu.getLabel(menu.selectedIndex)).toString());
						removeLastAlertItem();
						currentMenuId = 7;
						display.setCurrent(inputBox);
						return;
					}
					
					String name = lastItem().getLabel(lastItem().selectedIndex);
					// The action comes from the selected value of the parent menu, the one just
					// below the top. With no parent it defaults to 102 (profile).
					int action = 102;
					if(alertItems.size() > 1)
					{
						Menu parent = (Menu) alertItems.elementAt(alertItems.size() - 2);
						action = parent.getItemId(parent.selectedIndex);
					}
					
					switch(action)
					{
						case 100:
							connectToUrl(UiUtils.resolveUrlWithBase("/store/gift/%s/?v=midlet", name), null, true, true);
							break;
						
						case 101:
							// A selected value of 4 asks for text first under screen 109, whose
							// confirm opens the private chat; otherwise the chat opens at once.
							if(lastItem().getItemId(lastItem().selectedIndex) == 4)
							{
								showTextBox(UiUtils.getString(119), null, 320, TextField.ANY, 109);
								break;
							}
							openPrivateChat(name);
							break;
						
						case 102:
							connectToUrl(UiUtils.resolveUrlWithBase("/profile/%s/?v=midlet", name), null, true, true);
							break;
						
						case 103:
							this.currentForm = new ScrollableMenu(UiUtils.getString(11), 57, name, buddyList.getContactGroups());
							screenId = 57;
							break;
						
						case 104:
							dispatcher.sendRoomCommand((short) 706, name, conversationList.getEntry(conversationList.selectedIndex).roomName);
							break;
						
						case 105:
							// A null key on the picked entry sends 709 and a non-null key 710,
							// both with the current room name.
							if(lastItem().getValue(lastItem().selectedIndex) == null)
							{
								dispatcher.sendRoomCommand((short) 709, name, conversationList.getEntry(conversationList.selectedIndex).roomName);
								break;
							}
							dispatcher.sendRoomCommand((short) 710, name, conversationList.getEntry(conversationList.selectedIndex).roomName);
							break;
						
						case 106:
							openCallPrompt(name, null);
							break;
						
						case 107:
							dispatcher.setBlocked(name, true);
							break;
						
						default:
							break;
					}
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				
				case 47:
					// The picked value is the conversation index to show.
					conversationList.selectEntry(menu.getItemId(menu.selectedIndex));
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				case 57:
					// The confirm alert uses screen 67, which the OK command handles as the
					// language pick.
					queueMenu(UiUtils.fillFirstPlaceholder(UiUtils.getString(350), menu.getLabel(menu.selectedIndex)), 67, UiUtils.getString(172), screenId, 8, -1);
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				default:
				{
					// Entries with a link open it. Menu 1 appends the selected buddy's cid and
					// pres, and menu 2 its gid; these become pendingEntry or selectedGroup for later
					// requests. Entries without a link fall to the label chain.
					String link = menu.getLink(menu.selectedIndex);
					if(link != null)
					{
						if(menu.type == 1)
						{
							pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
							connectToUrl(new StringBuffer().append(link).append("cid=").append(pendingEntry.contactId)
									.append("&pres=").append(pendingEntry.presence).toString(), null, true, true);
							return;
						}
						if(menu.type == 2)
						{
							selectedGroup = buddyList.findItem(buddyList.getSelectedIndex());
							connectToUrl(new StringBuffer().append(link).append("gid=").append(selectedGroup.groupId).toString(), null, true, true);
							return;
						}
						connectToUrl(link, null, true, true);
						return;
					}
					break;
				}
			}
			
			// Label chain: reached only when a menu case breaks. Labels are compared with table
			// strings in order, and the first match returns; an unmatched label is ignored.
			if(label.equals(UiUtils.getString(237)))
			{
				// Outside the menu titled 235, a menu of the ways to chat is built for the selected buddy.
				// With one entry or none, the chat opens directly with entry 0's value and no menu
				// is shown.
				if(!menu.getTitle().equals(UiUtils.getString(235)))
				{
					pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
					Menu chatMenu = buildContactMenu(pendingEntry);
					if(chatMenu.getItemCount() <= 1)
					{
						clearItems();
						conversationList.openChat(pendingEntry, chatMenu.getItemId(0), 1);
					}
					else
					{
						alertItems.addElement(chatMenu);
					}
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/privacy/chat/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(140)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/groups/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(190)))
			{
				alertItems.addElement(buildProfileMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(128)))
			{
				alertItems.addElement(buildContactListMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(66)))
			{
				showRoomsTab();
				return;
			}
			if(label.equals(UiUtils.getString(44)))
			{
				alertItems.addElement(buildCallMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(203)))
			{
				alertItems.addElement(buildServicesMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(169)))
			{
				// Cards use roomDirectory's selected item; the room it targets is joined, or its
				// settings page is opened.
				joinRoom(roomDirectory.getItem(roomDirectory.getCurrentIndex()).target, false);
				return;
			}
			if(label.equals(UiUtils.getString(358)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/room/%s/settings", roomDirectory.getItem(roomDirectory.getCurrentIndex()).target), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(9)))
			{
				alertItems.addElement(getTabMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(256)))
			{
				// The room is taken off the user's rooms on the server by target and id, and from roomDirectory at
				// once, without waiting for a reply.
				ChatItem item = roomDirectory.getItem(roomDirectory.getCurrentIndex());
				dispatcher.removeFromMyRooms(item.target, item.id);
				roomDirectory.remove(item);
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(288)))
			{
				if(conversationList.getEntryType(conversationList.selectedIndex) == 2)
				{
					connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/privacy/update/?v=midlet", null), null, true, true);
				}
				return;
			}
			if(label.equals(UiUtils.getString(76)))
			{
				// Closing a tab resets type-specific state first. Type 2 stores record 17 as 0,
				// sends state 0, shows a pending-updates alert if any and resets updatesList. Type 8
				// stores record 19 as 0, shows a new-items alert if any and marks the card view
				// active.
				if(conversationList.getEntryType(conversationList.selectedIndex) == 2)
				{
					saveSetting(17, 0);
					dispatcher.requestUpdate((byte) 0);
					if(updatesList.hasUpdates)
					{
						updatesList.hasUpdates = false;
						queueMenu(UiUtils.getString(325), -1, UiUtils.getString(152), screenId, 1, -1);
					}
					updatesList.reset();
				}
				else if(conversationList.getEntryType(conversationList.selectedIndex) == 8)
				{
					saveSetting(19, 0);
					if(roomDirectory.hasNew)
					{
						roomDirectory.hasNew = false;
						queueMenu(UiUtils.getString(67), -1, UiUtils.getString(152), screenId, 1, -1);
					}
					roomDirectory.syncing = true;
				}
				clearItems();
				conversationList.closeTabAt(conversationList.selectedIndex);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(271)))
			{
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				// The note box runs under screen 8; its confirm sends request 9 to pendingEntry.
				showTextBox(UiUtils.getString(343), null, 320, TextField.ANY, 8);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(133)))
			{
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				connectToUrl(UiUtils.resolveUrlWithBase("/store/gift/%s/?v=midlet", pendingEntry.userName), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(110)))
			{
				connectToUrl(homeUrl, null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(323)))
			{
				showStatusBox();
				return;
			}
			if(label.equals(UiUtils.getString(333)) || label.equals(UiUtils.getString(330))
					|| label.equals(UiUtils.getString(329)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/profile/%s/?v=midlet", buddyList.findItem(buddyList.getSelectedIndex()).userName), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(73)))
			{
				if(menu.type == 46)
				{
					handleMig33Command(updatesList.getCommand());
				}
				return;
			}
			if(label.equals(UiUtils.getString(132)))
			{
				if(menu.type == 10)
				{
					processSelectedItem();
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
				}
				return;
			}
			if(label.equals(UiUtils.getString(332)))
			{
				if(conversationList.getEntryType(conversationList.selectedIndex) == 1 && buddyList.getKind(buddyList.getSelectedIndex()) == 7)
				{
					connectToUrl(buddyList.findItem(buddyList.getSelectedIndex()).url, null, true, true);
				}
				return;
			}
			if(label.equals(UiUtils.getString(107)))
			{
				// Builds a form with id 9 for the selected buddy and sets view 9, so the confirm
				// calls updateContact with pendingEntry's contactId and groupId.
				int row = 0;
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				this.currentForm = new ScrollableMenu(UiUtils.getString(87), 9, null, null);
				
				// Prefill the contact form with the selected buddy's details
				for(; row < this.currentForm.getEntryCount(); row++)
				{
					if(this.currentForm.getEntryType(row) == 0)
					{
						if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(104)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.displayName);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(197)) == 0
								&& pendingEntry.userName != null)
						{
							this.currentForm.setEntryText(row, pendingEntry.userName);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(199)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.number);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(208)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.detail);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(346)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.code);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(20)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.label);
						}
						else if(this.currentForm.getEntryTitle(row).compareTo(UiUtils.getString(143)) == 0)
						{
							this.currentForm.setEntryText(row, pendingEntry.note);
						}
					}
				}
				screenId = 9;
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(296)))
			{
				// Turns a single service on (206, value 1) or off (302, value -1), using the
				// service id held as the entry's value.
				dispatcher.toggleService((short) 206, menu.getItemId(menu.selectedIndex), 1, false);
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(297)))
			{
				dispatcher.toggleService((short) 302, menu.getItemId(menu.selectedIndex), -1, false);
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(324)))
			{
				showUpdatesTab();
				return;
			}
			if(label.equals(UiUtils.getString(108)))
			{
				// Reopens the credentials form for the service in serviceId, prefilled from its key
				// pair in networkSettings; null strings become "". Without networkSettings, request 905 is
				// sent and the view stays.
				serviceStep = 2;
				if(networkSettings != null)
				{
					if(serviceId == 85)
					{
						this.currentForm = new ScrollableMenu(UiUtils.getString(207), 22, UiUtils.getString(206), null);
						String firstValue = (networkSettings.getStringValue((short) 15) != null) ? networkSettings.getStringValue((short) 15) : "";
						String secondValue = (networkSettings.getStringValue((short) 16) == null) ? "" : networkSettings.getStringValue((short) 16);
						this.currentForm.refreshValues(firstValue, secondValue);
					}
					else if(serviceId == 86)
					{
						this.currentForm = new ScrollableMenu(UiUtils.getString(345), 22, UiUtils.getString(344), null);
						String firstValue = (networkSettings.getStringValue((short) 18) != null) ? networkSettings.getStringValue((short) 18) : "";
						String secondValue = (networkSettings.getStringValue((short) 19) == null) ? "" : networkSettings.getStringValue((short) 19);
						this.currentForm.refreshValues(firstValue, secondValue);
					}
					else if(serviceId == 87)
					{
						this.currentForm = new ScrollableMenu(UiUtils.getString(142), 22, UiUtils.getString(141), null);
						String firstValue = (networkSettings.getStringValue((short) 24) != null) ? networkSettings.getStringValue((short) 24) : "";
						String secondValue = (networkSettings.getStringValue((short) 25) == null) ? "" : networkSettings.getStringValue((short) 25);
						this.currentForm.refreshValues(firstValue, secondValue);
					}
					else if(serviceId == 88)
					{
						this.currentForm = new ScrollableMenu(UiUtils.getString(19), 22, UiUtils.getString(18), null);
						String firstValue = (networkSettings.getStringValue((short) 21) != null) ? networkSettings.getStringValue((short) 21) : "";
						String secondValue = (networkSettings.getStringValue((short) 22) == null) ? "" : networkSettings.getStringValue((short) 22);
						this.currentForm.refreshValues(firstValue, secondValue);
					}
					screenId = 22;
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				}
				showNotice(UiUtils.getString(264));
				dispatcher.sendRequest((short) 905);
				return;
			}
			if(label.equals(UiUtils.getString(225)))
			{
				connectToUrl(homeUrl, null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(79)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/mail/compose/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(123)))
			{
				// In the card view (type 8) an active list while logged in is just refreshed.
				// Otherwise the selected card is collapsed and a pending invite is answered: the
				// flag is cleared, a hidden placeholder item is added and ack 1 is sent.
				if(conversationList.getEntryType(conversationList.selectedIndex) == 8)
				{
					if(roomDirectory.syncing && Config.enabled)
					{
						refreshRooms();
						clearItems();
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					roomDirectory.setExpanded(false, roomDirectory.getCurrentIndex());
					saveExpandedNames();
					ChatItem entry = roomDirectory.getItem(roomDirectory.getCurrentIndex());
					if(entry.childrenPending)
					{
						entry.childrenPending = false;
						ChatItem inviteItem = new ChatItem(UiUtils.getString(238), 3, entry.id, 44, null, null);
						inviteItem.visible = false;
						roomDirectory.addItem(inviteItem, false);
						dispatcher.requestRoomPage(entry.id, (byte) 1);
					}
				}
				else if(conversationList.getEntryType(conversationList.selectedIndex) == 1)
				{
					buddyList.setExpanded(false, buddyList.getSelectedIndex());
				}
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(77)))
			{
				// Label 77 expands the selected card (type 8) or buddy (type 1); other types only
				// clear the menus.
				if(conversationList.getEntryType(conversationList.selectedIndex) != 8)
				{
					if(conversationList.getEntryType(conversationList.selectedIndex) == 1)
					{
						buddyList.setExpanded(true, buddyList.getSelectedIndex());
					}
				}
				else
				{
					roomDirectory.setExpanded(true, roomDirectory.getCurrentIndex());
					saveExpandedNames();
				}
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(96)))
			{
				// Delete confirm under screen 21; string 311 is appended when the buddy has any of
				// detail, code, label or note. The confirm is handled at screen 21 in the pending
				// id -1 branch.
				currentMenuId = 21;
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				StringBuffer buf = new StringBuffer().append(UiUtils.fillFirstPlaceholder(UiUtils.getString(97), pendingEntry.displayName));
				String extra;
				if(pendingEntry.detail == null && pendingEntry.code == null && pendingEntry.label == null && pendingEntry.note == null)
				{
					extra = "";
				}
				else
				{
					extra = UiUtils.getString(311);
				}
				queueMenu(buf.append(extra).toString(), currentMenuId, UiUtils.getString(96), screenId, 3, -1);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(136)))
			{
				selectedGroup = buddyList.findItem(buddyList.getSelectedIndex());
				// A group can only be removed when memberCount is 0 (confirmed under screen 22);
				// otherwise an alert with string 137 is shown.
				if(selectedGroup.memberCount == 0)
				{
					currentMenuId = 22;
					queueMenu(UiUtils.fillFirstPlaceholder(UiUtils.getString(99), selectedGroup.groupName), currentMenuId, UiUtils.getString(98), screenId, 3, -1);
				}
				else
				{
					queueMenu(UiUtils.getString(137), currentMenuId, UiUtils.getString(337), screenId, 2, -1);
				}
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(121)))
			{
				// Logged out, this quits at once; logged in, request 300 is sent under screen 68
				// with a notice shown until the reply.
				if(!Config.enabled)
				{
					midlet.quit();
					return;
				}
				currentMenuId = 68;
				showNotice(UiUtils.getString(182));
				dispatcher.sendRequest((short) 300);
				return;
			}
			if(label.equals(UiUtils.getString(242)))
			{
				if(!dispatcher.refreshing)
				{
					dispatcher.refreshPresence();
				}
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(3)))
			{
				screenId = 1;
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(48)))
			{
				alertItems.addElement(buildCameraMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(41)))
			{
				showCallForm(buddyList.findItem(buddyList.getSelectedIndex()));
				return;
			}
			if(label.equals(UiUtils.getString(15)))
			{
				showPhoneContactForm();
				return;
			}
			if(label.equals(UiUtils.getString(39)))
			{
				showInviteFriendsForm();
				return;
			}
			if(label.equals(UiUtils.getString(40)))
			{
				showInviteForm(null);
				return;
			}
			if(label.equals(UiUtils.getString(13)) || label.equals(UiUtils.getString(139)))
			{
				// Label 13 opens the add box under screen 0, and label 139 the group box under
				// screen 10 with the selected buddy as selectedGroup; each screen's confirm sends its
				// own request.
				if(label.equals(UiUtils.getString(13)))
				{
					currentMenuId = 0;
				}
				else if(label.equals(UiUtils.getString(139)))
				{
					currentMenuId = 10;
					selectedGroup = buddyList.findItem(buddyList.getSelectedIndex());
				}
				String title;
				if(label.equals(UiUtils.getString(13)))
				{
					title = UiUtils.getString(138);
				}
				else
				{
					title = UiUtils.getString(213);
				}
				showTextBox(title, "", 320, TextField.ANY, currentMenuId);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(284)) || label.equals(UiUtils.getString(299)))
			{
				showSmsBox("");
				return;
			}
			if(label.equals(UiUtils.getString(205)))
			{
				// Screen 33 is set before the list menu is pushed, so the pick in menu 8 sends the
				// move request for pendingEntry.
				currentMenuId = 33;
				alertItems.addElement(buildListMenu(UiUtils.getString(205), false));
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(287)))
			{
				alertItems.addElement(buildStatusMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(14)))
			{
				alertItems.addElement(buildNetworksMenu(false, UiUtils.getString(14)));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(188)))
			{
				alertItems.addElement(buildImNetworksMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(252)))
			{
				// Flips key 8 between 1 and 0, for example 1 to 0. Turning it off also clears key
				// 2, and the settings are saved before the status line is shown.
				userSettings.put(new ChatItem((short) 8, (userSettings.getIntegerValue((short) 8).intValue() != 1) ? 1 : 0));
				if(userSettings.getIntegerValue((short) 8).intValue() == 0)
				{
					userSettings.put(new ChatItem((short) 2, ""));
				}
				saveUserSettings();
				setItemValue(UiUtils.getString(252), (userSettings.getIntegerValue((short) 8).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(27)))
			{
				// Inside menu 24 the toggle is per service, chosen by the menu title: 206 uses
				// record 4, 344 record 5, 141 record 3, 18 record 7. Elsewhere key 5 of the
				// settings is flipped and saved.
				if(menu.type == 24)
				{
					if(menu.getTitle().equals(UiUtils.getString(206)))
					{
						saveSetting(4, (readSetting(4) == 1) ? 0 : 1);
						setItemValue(UiUtils.getString(27), (readSetting(4) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(344)))
					{
						saveSetting(5, (readSetting(5) != 1) ? 1 : 0);
						setItemValue(UiUtils.getString(27), (readSetting(5) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(141)))
					{
						saveSetting(3, (readSetting(3) == 1) ? 0 : 1);
						setItemValue(UiUtils.getString(27), (readSetting(3) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(18)))
					{
						saveSetting(7, (readSetting(7) != 1) ? 1 : 0);
						setItemValue(UiUtils.getString(27), (readSetting(7) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
				}
				else
				{
					userSettings.put(new ChatItem((short) 5, (userSettings.getIntegerValue((short) 5).intValue() != 1) ? 1 : 0));
					saveUserSettings();
					setItemValue(UiUtils.getString(27), (userSettings.getIntegerValue((short) 5).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				}
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(184)))
			{
				userSettings.put(new ChatItem((short) 7, (userSettings.getIntegerValue((short) 7).intValue() == 1) ? 0 : 1));
				setItemValue(UiUtils.getString(184), (userSettings.getIntegerValue((short) 7).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				saveUserSettings();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(54)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/theme/?v=midlet", null), null, true, true);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(302)))
			{
				// Record 2 flips between 0 and 1; the status shows 223 when it ends up 1 and 221
				// otherwise.
				saveSetting(2, (readSetting(2) == 1) ? 0 : 1);
				setItemValue(UiUtils.getString(302), (readSetting(2) == 1) ? UiUtils.getString(223) : UiUtils.getString(221));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(90)))
			{
				showTextBox(UiUtils.getString(138), "", 320, TextField.ANY, 0);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(359)))
			{
				buddyList.setShowOffline(false);
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(360)))
			{
				buddyList.setShowOffline(true);
				clearItems();
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(112)))
			{
				// Flips 0 and 1 and persists the result as record 11, then shows 293 for 1 and 147
				// for 0.
				showAvatars = (showAvatars != 1) ? 1 : 0;
				saveSetting(11, showAvatars);
				setItemValue(UiUtils.getString(112), (showAvatars != 1) ? UiUtils.getString(147) : UiUtils.getString(293));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(240)))
			{
				isInverted = !isInverted;
				saveSetting(18, (isInverted) ? 1 : 0);
				setItemValue(UiUtils.getString(240), (!isInverted) ? UiUtils.getString(293) : UiUtils.getString(147));
				updatesList.setInverted(isInverted);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(71)))
			{
				queueMenu(UiUtils.getString(245), 61, UiUtils.getString(152), screenId, 6, -1);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(255)))
			{
				queueMenu(UiUtils.fillFirstPlaceholder(UiUtils.getString(100), getNetworkName()), 30, UiUtils.getString(255), screenId, 3, -1);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(50)) || label.equals(UiUtils.getString(51)))
			{
				// Label 51 clears record 9 first, so it always takes the capture path. When record
				// 9 is 0, capture starts at step 1 with a 10 percent notice and the worker waiting
				// on this object is woken; otherwise the settings menu is pushed.
				if(label.equals(UiUtils.getString(51)))
				{
					saveSetting(9, 0);
				}
				captureStep = 1;
				if(readSetting(9) == 0)
				{
					probing = true;
					showNotice(UiUtils.fillFirstPlaceholder(UiUtils.getString(80), new StringBuffer().append(captureStep * 10).append("%").toString()));
					// Wake up the worker thread waiting on this canvas
					synchronized(this)
					{
						try
						{
							notify();
						}
						catch(Exception e) {}
					}
					return;
				}
				alertItems.addElement(buildResolutionMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(12)))
			{
				alertItems.addElement(buildAddMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(158)))
			{
				showInviteFriendsForm();
				return;
			}
			if(label.equals(UiUtils.getString(204)))
			{
				alertItems.addElement(buildItemMenu(buddyList.findItem(buddyList.getSelectedIndex()), false, true));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(6)))
			{
				alertItems.addElement(buildSettingsMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(172)))
			{
				showNotice(UiUtils.getString(264));
				dispatcher.downloadLanguageList("http://www.site.example/sites/resources/language/l");
				return;
			}
			if(label.equals(UiUtils.getString(151)))
			{
				alertItems.addElement(buildDisplayMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(183)))
			{
				alertItems.addElement(buildSignInMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(92)))
			{
				alertItems.addElement(buildAccountMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(55)))
			{
				alertItems.addElement(buildPictureMenu(55));
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(210)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/profile/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(209)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/photos/%s/?v=midlet", userSettings.getStringValue((short) 1)), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(195)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/migWorld/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(194)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/migStore/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(146)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/contact/?v=midlet%s",
						new StringBuffer().append("&to=").append(userSettings.getStringValue((short) 1)).toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(192)) || label.equals(UiUtils.getString(31)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/account/merchantcenter/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(239)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/privacy/profile/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(211)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/privacy/update/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(43)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(187)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/blocklist/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(270)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/search/rooms/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(91)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/rooms/create/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(235)))
			{
				alertItems.addElement(buildPrivacyMenu());
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(334)))
			{
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				if(pendingEntry.userName != null)
				{
					connectToUrl(UiUtils.resolveUrlWithBase("/photos/%s/?v=midlet", pendingEntry.userName), null, true, true);
					return;
				}
				connectToUrl(UiUtils.resolveUrlWithBase("/photos/%s/?v=midlet", userSettings.getStringValue((short) 1)), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(38)))
			{
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				connectToUrl(UiUtils.resolveUrlWithBase("/buzz/%s",
						new StringBuffer().append("?cid=").append(pendingEntry.contactId).append("&pres=")
						.append(pendingEntry.presence).append("&v=midlet").toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(185)))
			{
				pendingEntry = buddyList.findItem(buddyList.getSelectedIndex());
				connectToUrl(UiUtils.resolveUrlWithBase("/lookout/%s",
						new StringBuffer().append("?cid=").append(pendingEntry.contactId).append("&pres=")
						.append(pendingEntry.presence).append("&v=midlet").toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(36)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/account/buycredit/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(5)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/history/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(69)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/account/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(313)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/account/transfercredit/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(59)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/changepassword/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(57)))
			{
				connectToUrl(UiUtils.resolveUrlWithBase("/my/settings/changemobile/?v=midlet", null), null, true, true);
				return;
			}
			// Labels that match nothing end the command silently, without a redraw.
			return;
		}
		
		if(command == pageBackCommand)
		{
			// When the chat session is expanded, the first press only collapses it; the next press
			// goes back to the page before, passing false so that it is not added again.
			if(chatSession.editing)
			{
				chatSession.editing = false;
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			String link = chatSession.goBack();
			if(link != null)
			{
				connectToUrl(link, null, true, false);
			}
			return;
		}
		
		// Confirm. When the input box is current, currentMenuId decides what its text is for.
		// Otherwise, with no pending dialog, screenId decides which form is submitted. With a
		// dialog, id -1 means a plain confirm decided by currentMenuId, and any other id is matched
		// below.
		if(command == goCommand || command == sendTextCommand)
		{
			Menu pending = lastPending();
			
			if(display.getCurrent() == inputBox)
			{
				switch(currentMenuId)
				{
					case 0:
					case 8:
					case 10:
						// These screens return without leaving the box; an empty box does nothing,
						// and with text a notice is shown while the request runs.
						if(hasInputText())
						{
							if(currentMenuId == 0)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.addGroup(inputBox.getString());
								return;
							}
							if(currentMenuId == 10)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.renameGroup(inputBox.getString(), selectedGroup.groupId);
								return;
							}
							if(currentMenuId == 8)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.sendMessage((short) 9, pendingEntry.userName, pendingEntry.contactId,
										inputBox.getString(), null, (short) 1, -1);
								return;
							}
						}
						return;
					
					case 1:
					{
						// Screen 1 is step one of a two-box send: the text is kept in savedText
						// and a phone box (mode 3) prefilled from pendingEntry's number opens
						// under screen 2.
						if(hasInputText())
						{
							savedText = inputBox.getString();
							String title = UiUtils.getString(199);
							String number;
							if(pendingEntry != null && pendingEntry.number != null)
							{
								number = pendingEntry.number;
							}
							else
							{
								number = "";
							}
							showTextBox(title, number, 320, TextField.PHONENUMBER, 2);
						}
						return;
					}
					
					case 2:
						if(hasInputText())
						{
							trimNullChar();
							showNotice(UiUtils.getString(283));
							// Sends type 2 with the box text as the message and savedText as the
							// target.
							dispatcher.sendMessage((short) 2, inputBox.getString(), -1, savedText, null, (short) 1, -1);
						}
						return;
					
					case 4:
						// Screen 4 keeps its text in savedText and opens the name box under
						// screen 5.
						if(hasInputText())
						{
							trimNullChar();
							savedText = inputBox.getString();
							showTextBox(UiUtils.getString(104), "", 320, TextField.ANY, 5);
						}
						return;
					
					case 5:
					{
						// On screen 5 the list menu is pushed only when it has more than one
						// entry; the break then reaches the code that shows the canvas. Otherwise
						// the box stays.
						if(inputBox.getString() != null && !inputBox.getString().trim().equals(""))
						{
							Menu postMenu = buildListMenu(UiUtils.getString(17), false);
							if(postMenu.getItemCount() > 1)
							{
								alertItems.addElement(postMenu);
								repaintWithFlag(Integer.MAX_VALUE);
								break;
							}
						}
						return;
					}
					
					case 6:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27:
					case 50:
					{
						// Text typed for a form row is written into the focused row. A box titled
						// 328 stores it lowercased and skips trimNullChar; screen 6 also sets the
						// row key and updates calledNumber or callerNumber by the box title.
						String value = inputBox.getString();
						
						if(!inputBox.getTitle().equals(UiUtils.getString(328)))
						{
							trimNullChar();
							this.currentForm.setEntryText(this.currentForm.getSelectedIndex(), value);
							
							if(currentMenuId == 6)
							{
								this.currentForm.setEntryLabel(this.currentForm.getSelectedIndex(), value);
								
								if(inputBox.getTitle().equals(UiUtils.getString(101)))
								{
									calledNumber = value;
								}
								else if(inputBox.getTitle().equals(UiUtils.getString(303)))
								{
									callerNumber = value;
								}
							}
							break;
						}
						this.currentForm.setEntryText(this.currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
						break;
					}
					
					case 7:
					{
						// Chat send: trimmed empty text is ignored. The lock keeps the
						// conversation list stable while the entry is read and written.
						String text = inputBox.getString().trim();
						
						if(text.length() <= 0)
						{
							return;
						}
						
						synchronized(conversationList)
						{
							CachedEntry conv = conversationList.getEntry(conversationList.selectedIndex);
							
							// Text starting with "/" is not echoed locally; other text is added as
							// an own line with the conversation style, after scrolling to the end
							// so it stays in view.
							if(!text.startsWith("/"))
							{
								conv.scrollToEnd();
								conv.addMessage(0, userSettings.getStringValue((short) 1), text, matchWords(text, currentTitle),
										(short) 1, -1, conv.style, currentTitle);
							}
							
							// Send to the first address the conversation has
							if(conv.roomName != null)
							{
								dispatcher.sendRoomMessage((short) conv.getChannel(), conv.roomName, text, conv.getKind(), null, (short) 1, conv.style);
							}
							else if(conv.getServerId() != -1)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getDestination(), conv.getServerId(), text, null, (short) 1, conv.style);
							}
							else if(conv.getContactName() != null)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getContactName(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getAliasTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getAliasTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getServiceTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getServiceTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getGroupTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getGroupTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getPhoneTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getChannel(), conv.getPhoneTarget(), -1, text, null, (short) 1, conv.style);
							}
						}
						
						screenId = 6;
						break;
					}
					
					case 13:
						if(hasInputText())
						{
							showNotice(UiUtils.getString(238));
							// Screen 13 sends request 204 with the box text; an empty box just
							// returns to the canvas.
							dispatcher.sendCommand((short) 204, inputBox.getString());
						}
						break;
					
					case 38:
					{
						if(!hasInputText())
						{
							return;
						}
						clearItems();
						// Opens a chat with the lowercased text as name; field 57 also holds it so
						// later lookups match.
						ChatItem chat = new ChatItem(inputBox.getString().toLowerCase(), 1, 1, 0);
						chat.setAttribute(57, inputBox.getString().toLowerCase());
						conversationList.openChat(chat, 1, 1);
						break;
					}
					
					case 47:
						chatSession.setText(inputBox.getString());
						break;
					
					case 54:
						// The old status message (key 4) goes with the new one, and key 4 is
						// updated afterwards.
						dispatcher.setStatusMessage(inputBox.getString(), userSettings.getStringValue((short) 4));
						clearItems();
						userSettings.put(new ChatItem((short) 4, inputBox.getString()));
						repaintWithFlag(Integer.MAX_VALUE);
						break;
					
					case 109:
						openPrivateChat(inputBox.getString());
						break;
					
					default:
						break;
				}
				
				// Every case that breaks returns to the canvas and redraws.
				display.setCurrent(this);
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			
			if(pending == null)
			{
				switch(screenId)
				{
					case 1:
					case 9:
					case 13:
					case 14:
					case 15:
					case 17:
					case 22:
					case 23:
					case 30:
					case 40:
					case 41:
					case 52:
					case 53:
					case 54:
					case 57:
					{
						// Error menu collected during form validation; it is queued only when the
						// form turns out invalid.
						Menu errorMenu = new Menu(2, UiUtils.getString(120), false);
						
						// Special rows act as buttons before any validation. Row 145 requests page
						// 4 in view 17 and page 5 in view 30, and the other views do nothing.
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).compareTo(UiUtils.getString(145)) == 0)
						{
							if(screenId == 17)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.requestHelp(4);
							}
							else if(screenId == 30)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.requestHelp(5);
							}
							break;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(86)))
						{
							screenId = 54;
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(189)))
						{
							screenId = 13;
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(312)))
						{
							// Row 312 logs in with no session info and shows progress.
							loginRequested = true;
							dispatcher.sessionInfo = null;
							showProgress(1, UiUtils.getString(308));
							dispatcher.sendRequest((short) 2);
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(117)))
						{
							showTextBox(UiUtils.getString(117), "", 320, TextField.NUMERIC, 13);
							return;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(262)))
						{
							screenId = 40;
							break;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(298)))
						{
							// Row 298 calls handleBackLevel(2) unless verifyNoticeShown is set, in which case only
							// the flag is cleared; the conversation is shown either way.
							if(!verifyNoticeShown)
							{
								handleBackLevel(2);
							}
							else
							{
								verifyNoticeShown = false;
							}
							conversationList.selectEntry(conversationList.selectedIndex);
							break;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(127)))
						{
							screenId = 14;
							break;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(247)))
						{
							showProgress(1, UiUtils.getString(264));
							dispatcher.requestSignUp();
							repaintWithFlag(Integer.MAX_VALUE);
							break;
						}
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(307)))
						{
							openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=tc");
							break;
						}
						
						// Collect and validate the form fields
						int count = 0;
						String noteValue = null;
						String referenceValue = null;
						calledNumber = null;
						String numberValue = null;
						String passwordValue = null;
						boolean firstOption = false;
						String detailValue = null;
						int urlProxy = 0;
						// valid drops to 0 and the loop breaks at the first required field that is
						// empty, so one submit reports one error; type-12 errors do not break.
						int valid = 1;
						callerNumber = null;
						String labelValue = null;
						boolean profileOption = false;
						boolean secondOption = false;
						String codeValue = null;
						int hostProxy = 0;
						String userNameValue = null;
						String proxyAddress = null;
						String selectedNumber = null;
						String nameValue = null;
						String proxyPortValue = null;
						String accountValue = null;
						
						for(; count < this.currentForm.getEntryCount(); count++)
						{
							String rowTitle = this.currentForm.getEntryTitle(count);
							String rowText = this.currentForm.getEntryText(count);
							// A value counts as filled when it is non-null and non-empty and is
							// not a bare "+" (the prefix left by the phone box).
							boolean filled = rowText != null && rowText.length() > 0 && rowText.compareTo("+") != 0;
							
							// Row types: 0, 16 and 3 are text rows, 9 number rows, 1 password
							// rows, 12 choice rows and 6 checkbox rows; other types are skipped.
							if(this.currentForm.getEntryType(count) == 0 || this.currentForm.getEntryType(count) == 16
									|| this.currentForm.getEntryType(count) == 3)
							{
								if(rowTitle.equals(UiUtils.getString(328)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									accountValue = this.currentForm.getEntryText(count);
									// In view 15 the account field also serves as the user name
									// passed to signIn.
									if(screenId == 15)
									{
										userNameValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(104)) || rowTitle.equals(UiUtils.getString(357))
										|| rowTitle.equals(UiUtils.getString(212)))
								{
									if(!filled || rowText.trim().equals(""))
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									nameValue = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(197)))
								{
									if(!filled)
									{
										// When editing a contact (view 9), user name and number
										// may be empty; in other views they are required.
										if(screenId != 9)
										{
											valid = 0;
											errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
											break;
										}
									}
									else
									{
										userNameValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(208)))
								{
									if(filled)
									{
										detailValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(20)))
								{
									if(filled)
									{
										labelValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(143)))
								{
									if(filled)
									{
										noteValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(346)))
								{
									if(filled)
									{
										codeValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(227)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									passwordValue = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(268)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									referenceValue = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(199)))
								{
									if(!filled)
									{
										if(screenId != 9)
										{
											valid = 0;
											errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
											break;
										}
									}
									else
									{
										numberValue = rowText;
									}
								}
								else if(rowTitle.equals(UiUtils.getString(200)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									calledNumber = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(201)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									callerNumber = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(285)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									proxyAddress = rowText;
								}
								else if(rowTitle.equals(UiUtils.getString(233)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									proxyPortValue = rowText;
								}
							}
							else if(this.currentForm.getEntryType(count) == 9)
							{
								if(rowTitle.equals(UiUtils.getString(199)))
								{
									if(!filled)
									{
										if(screenId != 9)
										{
											valid = 0;
											errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
											break;
										}
									}
									else
									{
										numberValue = rowText;
									}
								}
							}
							else if(this.currentForm.getEntryType(count) == 1)
							{
								if(rowTitle.equals(UiUtils.getString(227)))
								{
									if(!filled)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), rowTitle));
										break;
									}
									if(screenId == 15)
									{
										passwordValue = rowText.toString();
									}
									else
									{
										passwordValue = rowText;
									}
								}
							}
							else if(this.currentForm.getEntryType(count) == 12)
							{
								// In views 57 and 52 choice index 1 is rejected, and any chosen
								// option's number becomes selectedNumber; no other views read
								// choice rows.
								if(screenId == 57)
								{
									CachedEntry rowEntry = (CachedEntry) this.currentForm.entries.elementAt(count);
									if(rowEntry.selectedIndex == 1)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), UiUtils.getString(138)));
									}
									if(rowEntry.selectedIndex != -1)
									{
										selectedNumber = ((ChatItem) rowEntry.choices.elementAt(rowEntry.selectedIndex)).number;
									}
								}
								else if(screenId == 52)
								{
									CachedEntry rowEntry = (CachedEntry) this.currentForm.entries.elementAt(count);
									if(rowEntry.selectedIndex == 1)
									{
										valid = 0;
										errorMenu.addError(UiUtils.fillFirstPlaceholder(UiUtils.getString(167), UiUtils.getString(138)));
									}
									if(rowEntry.selectedIndex != -1)
									{
										selectedNumber = ((ChatItem) rowEntry.choices.elementAt(rowEntry.selectedIndex)).number;
									}
								}
							}
							else if(this.currentForm.getEntryType(count) == 6)
							{
								// Checkbox row "TC" must be ticked. Rows 306 and 148 each pick one
								// proxy style and clear the other, so a later ticked row wins.
								// Settings checkboxes are saved immediately as the loop reaches
								// them.
								if(this.currentForm.getEntryText(count).equals("TC"))
								{
									if(!this.currentForm.isEntryChecked(count))
									{
										valid = 0;
										errorMenu.addError(UiUtils.getString(352));
										break;
									}
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(306)))
								{
									if(this.currentForm.isEntryChecked(count))
									{
										urlProxy = 0;
										hostProxy = 1;
									}
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(148)))
								{
									if(this.currentForm.isEntryChecked(count))
									{
										hostProxy = 0;
										urlProxy = 1;
									}
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(289)))
								{
									profileOption = this.currentForm.isEntryChecked(count);
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(23)))
								{
									secondOption = this.currentForm.isEntryChecked(count);
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(33)))
								{
									firstOption = this.currentForm.isEntryChecked(count);
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(252)))
								{
									userSettings.put(new ChatItem((short) 8, (!this.currentForm.isEntryChecked(count)) ? 0 : 1));
									saveUserSettings();
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(27)))
								{
									userSettings.put(new ChatItem((short) 5, (this.currentForm.isEntryChecked(count)) ? 1 : 0));
									saveUserSettings();
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(184)))
								{
									userSettings.put(new ChatItem((short) 7, (!this.currentForm.isEntryChecked(count)) ? 0 : 1));
									saveUserSettings();
									if(this.currentForm.isEntryChecked(count))
									{
										signInStatus = 99;
									}
									else
									{
										signInStatus = 1;
									}
								}
								else if(this.currentForm.getEntryText(count).equals(UiUtils.getString(46)))
								{
									// Record 15 stores 2 when ticked and 1 when not.
									saveSetting(15, (this.currentForm.isEntryChecked(count)) ? 2 : 1);
								}
								else
								{
									// Other checkboxes map their label to a record: 206 to 4, 344
									// to 5, 18 to 7, 141 to 3, and anything else to 6.
									int setting;
									if(this.currentForm.getEntryTitle(count).equals(UiUtils.getString(206)))
									{
										setting = 4;
									}
									else if(this.currentForm.getEntryTitle(count).equals(UiUtils.getString(344)))
									{
										setting = 5;
									}
									else if(this.currentForm.getEntryTitle(count).equals(UiUtils.getString(18)))
									{
										setting = 7;
									}
									else if(this.currentForm.getEntryTitle(count).equals(UiUtils.getString(141)))
									{
										setting = 3;
									}
									else
									{
										setting = 6;
									}
									saveSetting(setting, (this.currentForm.isEntryChecked(count)) ? 1 : 0);
								}
							}
						}
						
						if(valid != 0)
						{
							switch(screenId)
							{
								case 9:
									showNotice(UiUtils.getString(238));
									dispatcher.updateContact(nameValue, numberValue, userNameValue, detailValue, codeValue, labelValue,
											noteValue, pendingEntry.contactId, pendingEntry.groupId);
									break;
								
								case 13:
									loginRequested = true;
									if(hostProxy == 0)
									{
										if(urlProxy != 0)
										{
											connectionType = 1;
											Config.proxyUrl = proxyAddress;
											if(!proxyAddress.startsWith("http://"))
											{
												Config.proxyUrl = new StringBuffer().append("http://").append(proxyAddress).toString();
											}
											if(!proxyAddress.endsWith("/"))
											{
												Config.proxyUrl = new StringBuffer().append(Config.proxyUrl).append("/").toString();
											}
										}
									}
									else
									{
										connectionType = 2;
										Config.proxyHost = proxyAddress;
										Config.proxyPort = proxyPortValue;
									}
									showProgress(1, UiUtils.getString(308));
									dispatcher.sendRequest((short) 2);
									break;
								
								case 14:
									showNotice(UiUtils.getString(263));
									dispatcher.verifyNumber(numberValue);
									break;
								
								case 15:
									signIn(userNameValue, passwordValue);
									break;
								
								case 17:
									showNotice(UiUtils.getString(264));
									// Row 47 stores rows 1 and 4 as recent records "27" and "28",
									// then connects with the location setting, or 1 without
									// location. Row 78 connects with 0.
									if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(47)))
									{
										replaceRecord("27", this.currentForm.getEntryLabel(1));
										replaceRecord("28", this.currentForm.getEntryLabel(4));
										dispatcher.placeCall(callerNumber, calledNumber, 1, (!callBackEnabled) ? 1 : readSetting(15));
										break;
									}
									if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(78)))
									{
										dispatcher.placeCall(callerNumber, calledNumber, 1, 0);
									}
									break;
								
								case 22:
									// The credentials go into the key triple for serviceId with a
									// third byte of 0, then settings are sent with 1; networkSettings
									// is created if it is missing.
									if(networkSettings == null)
									{
										networkSettings = new ChatItem((short) 906);
									}
									showNotice(UiUtils.getString(238));
									if(serviceId == 85)
									{
										networkSettings.put(new ChatItem((short) 15, accountValue));
										networkSettings.put(new ChatItem((short) 16, passwordValue));
										networkSettings.put(new ChatItem((short) 17, (byte) 0));
									}
									else if(serviceId == 86)
									{
										networkSettings.put(new ChatItem((short) 18, accountValue));
										networkSettings.put(new ChatItem((short) 19, passwordValue));
										networkSettings.put(new ChatItem((short) 20, (byte) 0));
									}
									else if(serviceId == 87)
									{
										networkSettings.put(new ChatItem((short) 24, accountValue));
										networkSettings.put(new ChatItem((short) 25, passwordValue));
										networkSettings.put(new ChatItem((short) 26, (byte) 0));
									}
									else if(serviceId == 88)
									{
										networkSettings.put(new ChatItem((short) 21, accountValue));
										networkSettings.put(new ChatItem((short) 22, passwordValue));
										networkSettings.put(new ChatItem((short) 23, (byte) 0));
									}
									dispatcher.sendSettings((byte) 1);
									clearItems();
									break;
								
								case 23:
									showNotice(UiUtils.getString(238));
									dispatcher.inviteByPhone(numberValue, nameValue);
									break;
								
								case 30:
									showNotice(UiUtils.getString(238));
									dispatcher.register(accountValue, passwordValue, numberValue,
											ScrollableMenu.signUpData.getStringValue((short) 2), referenceValue);
									break;
								
								case 40:
									showNotice(UiUtils.getString(238));
									dispatcher.sendCommand((short) 205, numberValue);
									break;
								
								case 52:
								{
									showNotice(UiUtils.getString(238));
									int number;
									// A selected number equal to string 218, or none, becomes -1;
									// any other value is parsed with Integer.parseInt.
									if(selectedNumber != null && !selectedNumber.equals(UiUtils.getString(218)))
									{
										number = Integer.parseInt(selectedNumber);
									}
									else
									{
										number = -1;
									}
									dispatcher.addContact(nameValue, numberValue, null, null, null, null, null, number, false, null);
									break;
								}
								
								case 53:
								{
									showNotice(UiUtils.getString(238));
									// Privacy bytes: 1 when the focused row is labelled 4, then
									// the two checkbox options as 1 or 0.
									int selected = (this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(4))) ? 1 : 0;
									int first = (firstOption) ? 1 : 0;
									int second = (secondOption) ? 1 : 0;
									dispatcher.answerContactRequest(requesterName, (byte) selected, (byte) first, (byte) second);
									break;
								}
								
								case 57:
								{
									showNotice(UiUtils.getString(238));
									int number;
									if(selectedNumber != null && !selectedNumber.equals(UiUtils.getString(218)))
									{
										number = Integer.parseInt(selectedNumber);
									}
									else
									{
										number = -1;
									}
									dispatcher.addContact(null, null, accountValue, null, null, null, null, number, profileOption, null);
									break;
								}
								
								default:
									break;
							}
							break;
						}
						// Invalid forms stay open and only queue the error menu.
						alertQueue.addElement(errorMenu);
						break;
					}
					
					case 43:
						// View 43 acts on the focused row: 183 goes to view 15, 248 asks for the
						// list, 56 downloads the language list.
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(183)))
						{
							screenId = 15;
						}
						else if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(248)))
						{
							showProgress(1, UiUtils.getString(264));
							dispatcher.requestSignUp();
						}
						else if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(56)))
						{
							showNotice(UiUtils.getString(264));
							dispatcher.downloadLanguageList("http://www.site.example/sites/resources/language/l");
						}
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					
					case 45:
					case 47:
					{
						// In view 47 the first confirm takes the capture and returns; the next one
						// sends the data.
						if(screenId == 47 && captureTask.state == 0)
						{
							captureTask.capture();
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						
						// Screen -1 sends the data as an attachment (type 2) to the current
						// conversation: by cid when set, as a room message when named, otherwise
						// by destination. View 45 uses the contact worker's data and view 47 the
						// capture task's.
						if(currentMenuId == -1)
						{
							synchronized(conversationList)
							{
								CachedEntry entry = conversationList.getEntry(conversationList.selectedIndex);
								entry.scrollToEnd();
								entry.addMessage(0, userSettings.getStringValue((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
								
								if(entry.getServerId() == -1)
								{
									if(entry.roomName == null)
									{
										if(entry.getServerId() == -1 && entry.roomName == null)
										{
											dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(),
													UiUtils.getString(282), (screenId != 45) ? captureTask.data : filePicker.data, (short) 2, -1);
										}
									}
									else
									{
										dispatcher.sendRoomMessage((short) entry.getChannel(), entry.roomName, null, entry.getKind(),
												(screenId != 45) ? captureTask.data : filePicker.data, (short) 2, -1);
									}
								}
								else
								{
									dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(),
											UiUtils.getString(282), (screenId != 45) ? captureTask.data : filePicker.data, (short) 2, -1);
								}
							}
							screenId = 6;
							break;
						}
						
						// Screen 26 uploads through the chat session. The protocol comes from
						// element 0 of its action, with 3 mapped to 1; a missing action aborts.
						if(currentMenuId == 26)
						{
							short protocol = 1;
							if(chatSession != null)
							{
								String[] vals = chatSession.getAction();
								if(vals == null)
								{
									return;
								}
								protocol = Short.parseShort(vals[0]);
								if(protocol == 3)
								{
									protocol = 1;
								}
							}
							showNotice(UiUtils.getString(238));
							dispatcher.uploadPhoto((short) 1, (screenId != 45) ? captureTask.data : filePicker.data, protocol, (byte) 0);
							screenId = 48;
							currentMenuId = -1;
							return;
						}
						
						// Screen 55 uploads as display picture (last byte 1) and returns to view
						// 10.
						if(currentMenuId == 55)
						{
							showNotice(UiUtils.getString(238));
							dispatcher.uploadPhoto((short) 1, (screenId != 45) ? captureTask.data : filePicker.data, (short) -1, (byte) 1);
							screenId = 10;
							currentMenuId = -1;
							return;
						}
						return;
					}
					
					case 48:
					{
						// The session action drives what happens: "2" is a photo result, "0" or
						// "1" a link, "4" a confirm under screen 32 whose copy and browser
						// commands use element 1, and any other code opens system menu 26.
						pageAction = chatSession.getAction();
						clearItems();
						
						if(pageAction != null)
						{
							if(pageAction[0].equals("2"))
							{
								// On screen 55 the photo becomes the display picture: the old one
								// (key 3) is sent along, splashImage is dropped and key 3 is
								// saved.
								if(currentMenuId == 55)
								{
									conversationList.refresh();
									conversationList.selectEntry(conversationList.indexOfType(1));
									dispatcher.setDisplayPicture(pageAction[1], userSettings.getStringValue((short) 3));
									splashImage = null;
									userSettings.put(new ChatItem((short) 3, pageAction[1]));
									saveUserSettings();
									currentMenuId = -1;
									repaintWithFlag(Integer.MAX_VALUE);
									return;
								}
								
								synchronized(conversationList)
								{
									// The conversation saved when the photo send started is found
									// by type and target; if it was closed meanwhile nothing is
									// sent.
									int position = conversationList.indexOfEntry(photoChatType, photoChatName);
									if(position == -1)
									{
										return;
									}
									CachedEntry entry = conversationList.getEntry(position);
									entry.addMessage(0, userSettings.getStringValue((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
									
									if(entry.getServerId() == -1)
									{
										if(entry.roomName == null)
										{
											if(entry.getServerId() == -1 && entry.roomName == null)
											{
												dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(),
														pageAction[1], null, (short) 5, entry.style);
											}
										}
										else
										{
											dispatcher.sendRoomMessage((short) entry.getChannel(), entry.roomName, pageAction[1], entry.getKind(),
													null, (short) 5, entry.style);
										}
									}
									else
									{
										dispatcher.sendMessage((short) entry.getChannel(), entry.getDestination(), entry.getServerId(),
												pageAction[1], null, (short) 5, entry.style);
									}
								}
								conversationList.refresh();
							}
							else if(pageAction[0].equals("0") || pageAction[0].equals("1"))
							{
								// Elements 1 and 2 of the action are passed on; links with the app
								// scheme prefix run as app commands.
								if(pageAction[1].startsWith("mig33:"))
								{
									pageAction[1] = pageAction[1].substring(pageAction[1].indexOf("mig33:"), pageAction[1].length());
									handleMig33Command(pageAction[1]);
								}
								else
								{
									connectToUrl(pageAction[1], pageAction[2], true, true);
								}
							}
							else if(pageAction[0].equals("4"))
							{
								currentMenuId = 32;
								queueMenu(UiUtils.getString(122), 32, UiUtils.getString(81), screenId, 5, -1);
							}
							else
							{
								alertItems.addElement(buildPictureMenu(26));
							}
						}
						repaintWithFlag(Integer.MAX_VALUE);
						return;
					}
					
					case 49:
						// View 49 prepares login, then sends request 2 with progress shown.
						deleteStores();
						showProgress(1, UiUtils.getString(83));
						dispatcher.sendRequest((short) 2);
						return;
					
					default:
						return;
				}
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			
			// Id -1 marks a plain confirm dialog, whose meaning is currentMenuId.
			if(pending.tag == -1)
			{
				switch(currentMenuId)
				{
					case 12:
						removeLastQueued();
						screenId = 15;
						break;
					
					case 14:
						// Screen 14 clears the error and session, sets screen 0 and pending 3, and
						// disables the type-2 tab.
						noticeText = null;
						noticeQueued = false;
						removeLastQueued();
						currentMenuId = 0;
						handleBackLevel(3);
						conversationList.setEnabled(conversationList.indexOfType(2), false);
						break;
					
					case 15:
						if(hasInputText())
						{
							trimNullChar();
							showNotice(UiUtils.getString(260));
							dispatcher.sendCommand((short) 205, inputBox.getString());
						}
						return;
					
					case 18:
						// Screen 18 calls handleBackLevel(1) unless verifyNoticeShown is set; in that case the
						// flag is cleared and view 10 is shown.
						if(!verifyNoticeShown)
						{
							handleBackLevel(1);
						}
						else
						{
							verifyNoticeShown = false;
							screenId = 10;
						}
						removeLastQueued();
						break;
					
					case 20:
						removeLastQueued();
						handleBackLevel(1);
						break;
					
					case 21:
					{
						removeLastQueued();
						showNotice(UiUtils.getString(238));
						clearItems();
						// The deleted buddy's chat tab is closed when found past index 0, then
						// request 406 is sent with the contact id.
						int tabIndex = conversationList.indexOf(pendingEntry.userName);
						if(tabIndex > 0)
						{
							conversationList.closeTabAt(tabIndex);
						}
						dispatcher.sendCommand((short) 406, pendingEntry.contactId);
						return;
					}
					
					case 22:
						showNotice(UiUtils.getString(238));
						dispatcher.sendCommand((short) 409, selectedGroup.groupId);
						return;
					
					case 23:
						removeLastQueued();
						clearItems();
						screenId = 41;
						break;
					
					case 28:
						removeLastQueued();
						dialNumber(savedText);
						break;
					
					case 29:
						removeLastQueued();
						showNotice(UiUtils.getString(261));
						dispatcher.placeCall(savedText, currentUser, 0, 1);
						break;
					
					case 30:
						// Screen 30 clears the stored credentials of the service in serviceId to ""
						// and sends the settings, moving the flow to step 3.
						serviceStep = 3;
						if(networkSettings == null)
						{
							networkSettings = new ChatItem((short) 906);
						}
						if(serviceId == 85)
						{
							showNotice(UiUtils.getString(257));
							networkSettings.put(new ChatItem((short) 15, ""));
							networkSettings.put(new ChatItem((short) 16, ""));
						}
						else if(serviceId == 86)
						{
							showNotice(UiUtils.getString(258));
							networkSettings.put(new ChatItem((short) 18, ""));
							networkSettings.put(new ChatItem((short) 19, ""));
						}
						else if(serviceId == 88)
						{
							showNotice(UiUtils.getString(253));
							networkSettings.put(new ChatItem((short) 21, ""));
							networkSettings.put(new ChatItem((short) 22, ""));
						}
						else if(serviceId == 87)
						{
							showNotice(UiUtils.getString(254));
							networkSettings.put(new ChatItem((short) 24, ""));
							networkSettings.put(new ChatItem((short) 25, ""));
						}
						dispatcher.sendSettings((byte) 1);
						break;
					
					case 43:
						removeLastQueued();
						if(incomingAlerts.size() > 0)
						{
							incomingAlerts.removeElementAt(0);
						}
						break;
					
					case 61:
						// Sets confirmed, then wakes the worker waiting on this object.
						cacheResetPending = true;
						showNotice(UiUtils.getString(238));
						synchronized(this)
						{
							try
							{
								notify();
							}
							catch(Exception e) {}
						}
						break;
					
					default:
						removeLastQueued();
						break;
				}
				repaintWithFlag(Integer.MAX_VALUE);
				return;
			}
			
			switch(pending.tag)
			{
				// Id 107 is the confirm of the label 32 alert; it sends the user command for the
				// current conversation's contact.
				case 107:
					dispatcher.setBlocked(conversationList.getEntry(conversationList.selectedIndex).getContactName(), true);
					removeLastQueued();
					clearItems();
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				default:
					break;
			}
			return;
		}
		
		if(command == changeCommand)
		{
			// currentMenuId defaults to 50 here; some views overwrite it before opening the box, so
			// confirm knows which field the text is for.
			currentMenuId = 50;
			
			switch(screenId)
			{
				case 9:
				case 13:
				case 15:
				case 22:
				case 23:
				case 30:
				case 52:
				case 53:
				case 57:
				{
					// Rows of types 0, 1, 16 and 9 open a text box. Type 6 toggles; in view 13
					// rows 6 and 7 act as a radio pair, so ticking one clears the other. Other
					// types do nothing.
					if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) != 0
							&& this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) != 1
							&& this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) != 16
							&& this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) != 9)
					{
						if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 6)
						{
							if(screenId == 13)
							{
								if(this.currentForm.getSelectedIndex() == 6)
								{
									this.currentForm.setEntryChecked(6, true);
									this.currentForm.setEntryChecked(7, false);
								}
								else if(this.currentForm.getSelectedIndex() == 7)
								{
									this.currentForm.setEntryChecked(7, true);
									this.currentForm.setEntryChecked(6, false);
								}
							}
							else
							{
								this.currentForm.setEntryChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isEntryChecked(this.currentForm.getSelectedIndex()));
							}
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					
					// In view 9 the user name row cannot be edited.
					if(screenId == 9 && this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 0
							&& this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(197)))
					{
						break;
					}
					
					// In view 13 the port row (233) opens with mode 2; in MIDP TextField constants
					// 2 is NUMERIC, 3 PHONENUMBER, 0 ANY and 65536 PASSWORD.
					if(screenId == 13 && this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 0
							&& this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(233)))
					{
						String title = this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex());
						String text;
						if(this.currentForm.getEntryText(this.currentForm.getSelectedIndex()) != null)
						{
							text = this.currentForm.getEntryText(this.currentForm.getSelectedIndex());
						}
						else
						{
							text = "";
						}
						showTextBox(title, text, 320, TextField.NUMERIC, currentMenuId);
						return;
					}
					
					if(screenId == 9)
					{
						currentMenuId = 11;
					}
					else if(screenId == 15)
					{
						currentMenuId = 9;
					}
					else if(screenId == 22)
					{
						currentMenuId = 25;
					}
					
					String title = this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex());
					String text;
					if(this.currentForm.getEntryText(this.currentForm.getSelectedIndex()) != null)
					{
						text = this.currentForm.getEntryText(this.currentForm.getSelectedIndex());
					}
					else
					{
						text = "";
					}
					
					int mode;
					// Row 199 gets mode 3 and row 227 gets 65536, except in view 30 where it gets
					// 0; all other rows get 0.
					if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(199)))
					{
						mode = TextField.PHONENUMBER;
					}
					else if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(227)) && screenId != 30)
					{
						mode = TextField.PASSWORD;
					}
					else
					{
						mode = TextField.ANY;
					}
					showTextBox(title, text, 320, mode, currentMenuId);
					return;
				}
				
				case 17:
					// In view 17, type 3 rows push the status menu and type 6 rows flip their
					// checked state.
					if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 3)
					{
						alertItems.addElement(buildNumberMenu());
					}
					else if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 6)
					{
						CachedEntry entry = (CachedEntry) this.currentForm.entries.elementAt(this.currentForm.getSelectedIndex());
						this.currentForm.setEntryChecked(this.currentForm.getSelectedIndex(), !entry.checked);
					}
					repaintWithFlag(Integer.MAX_VALUE);
					return;
				
				default:
				{
					int mode = TextField.ANY;
					// Other views use screen 27 and mode 0 unless changed: views 23 and 52 use
					// mode 3 for row 199, view 40 uses screen 15 with mode 3, and view 14 uses
					// screen 24 with mode 3.
					currentMenuId = 27;
					
					if(screenId == 23)
					{
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(199)))
						{
							mode = TextField.PHONENUMBER;
						}
					}
					else if(screenId == 52)
					{
						if(this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex()).equals(UiUtils.getString(199)))
						{
							mode = TextField.PHONENUMBER;
						}
					}
					else if(screenId == 17)
					{
						if(this.currentForm.getEntryType(this.currentForm.getSelectedIndex()) == 6)
						{
							this.currentForm.setEntryChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isEntryChecked(this.currentForm.getSelectedIndex()));
							repaintWithFlag(Integer.MAX_VALUE);
							return;
						}
						mode = TextField.ANY;
						currentMenuId = 6;
					}
					else if(screenId == 40)
					{
						mode = TextField.PHONENUMBER;
						currentMenuId = 15;
					}
					else if(screenId == 14)
					{
						mode = TextField.PHONENUMBER;
						currentMenuId = 24;
					}
					
					String title = this.currentForm.getEntryTitle(this.currentForm.getSelectedIndex());
					String text;
					if(this.currentForm.getEntryText(this.currentForm.getSelectedIndex()) != null)
					{
						text = this.currentForm.getEntryText(this.currentForm.getSelectedIndex());
					}
					else
					{
						text = "";
					}
					showTextBox(title, text, 320, mode, currentMenuId);
					return;
				}
			}
			return;
		}
		
		if(command == exitCommand)
		{
			// Outside views 15 and 49 this sends request 300 under screen 68, as label 121 does;
			// in those two views it quits at once.
			if(screenId != 15 && screenId != 49)
			{
				currentMenuId = 68;
				showNotice(UiUtils.getString(182));
				dispatcher.sendRequest((short) 300);
				return;
			}
			midlet.quit();
		}
	}

    /*
     * Holds the program's shared static state and routes keypad input on this canvas to whichever
     * layer currently has focus. A key press is resolved in a fixed order: an open popup blocks
     * navigation, then the menu from lastPending(), then the menu from lastItem(), and only then the
     * component chosen by screenId. Each layer repaints with its own value. Repeated keys are filtered
     * in __keyRepeated and then replayed through __keyPressed, so held keys follow the same rules as
     * single presses. Two static routines bracket the static fields: one reports the class load and
     * sets startup values, the other resets every field to zero, false or null.
     */

    /**
     * Reports the class name to CalraRel, then sets startup values: numberVerified starts true, noticeShownAsText 1,
     * flushCount 12, imageSize 25, and savedText and currentUser are empty strings rather than
     * null. After staticSuperCleaningRoutine these fields are null or zero, so this routine has to
     * run again for them to regain these values.
     */
    public static
    void staticClinitSuperClone()
    {
        CalraRel.classLoaded("com.quavovia.Roshan.g");
        numberVerified = true;
        networkASignedIn = false;
        networkBSignedIn = false;
        networkDSignedIn = false;
        networkCSignedIn = false;
        hasNetworkA = false;
        hasNetworkB = false;
        hasNetworkD = false;
        hasNetworkC = false;
        splashImage = null;
        currentTitle = null;
        loginRequested = false;
        flushCount = 12;
        imageSize = 25;
        pageIndex = 0;
        noticeShownAsText = 1;
        painting = false;
        savedText = "";
        currentUser = "";
        isFirstRun = false;
        noticePage = null;
        homeUrl = null;
        avatarUrl = null;
        pendingName = null;
        scrollSpeed = 0;
        callBackEnabled = false;
        tickCount = 0;
        repaintFlags = 0;
        noticeQueued = false;
        requesterName = null;
        buddyNumbers = null;
        autoRefresh = false;
        animationStep = 0;
        pageAction = null;
        calledNumber = null;
        callerNumber = null;
        currentMenuId = 0;
    }

    /**
     * Maps the raw key to a game action, then offers it to the layers in order: popup, pending
     * menu, last menu item, and finally the screenId component. Component moves that report a
     * result repaint with 2 only when something moved. Menu selection repaints with 4 and pending
     * scrolling with 8. Screen changes, and moves whose result is not checked, repaint with
     * Integer.MAX_VALUE. Keys whose game action is not one of the five handled here fall into default,
     * which reads '#', '*' and the digits 1, 3, 7 and 9.
     */
    public void __keyPressed(int key)
    {
        // getGameAction is device-dependent, so digit keys that a handset maps to arrows or FIRE
        // arrive in those cases rather than in default.
        int gameAction = getGameAction(key);

        // Both lookups are taken once here; the default branch fetches them again before it uses
        // them.
        Menu lastItem = lastItem();
        Menu lastPending = lastPending();

        switch (gameAction)
        {
            case Canvas.UP:
                // UP with a popup open falls to the break and does nothing.
                if (activePopup == null)
                {
                    // A pending menu takes priority over the last item. It repaints only when
                    // scrollUp reports movement; otherwise the key is dropped.
                    if (lastPending == null)
                    {
                        if (lastItem == null)
                        {
                            // Screens that break out of this switch (47, 18, 49, 36 and every
                            // unlisted screen, which scroll currentForm) share the full repaint
                            // below. The others return after their own conditional repaint.
                            switch (screenId)
                            {
                                case 47:
                                    captureTask.moveUp();
                                    break;
                                case 6:
                                    // Scrolls inside the conversation entry that is currently
                                    // selected, not the list of entries itself.
                                    if (conversationList.getEntry(conversationList.selectedIndex).scrollUp())
                                        repaintWithFlag(2);
                                    return;
                                case 59:
                                    if (stylePicker.moveUp())
                                        repaintWithFlag(2);
                                    return;
                                case 7:
                                    if (emoticonPicker.moveUp())
                                        repaintWithFlag(2);
                                    return;
                                case 48:
                                    chatSession.scrollUp();
                                    repaintWithFlag(2);
                                    return;
                                case 55:
                                    if (roomDirectory.lineUp())
                                        repaintWithFlag(2);
                                    return;
                                // 18 and 49 fall through to the same scrollUp call that 36
                                // makes.
                                case 18:
                                case 49:
                                    infoForm.scrollUp();
                                    break;
                                case 10:
                                    buddyList.moveUp();
                                    repaintWithFlag(2);
                                    return;
                                case 36:
                                    infoForm.scrollUp();
                                    break;
                                case 50:
                                    if (updatesList.moveUp())
                                        repaintWithFlag(2);
                                    return;
                                default:
                                    currentForm.selectPrevious();
                                    break;
                            }
                            // Only the screens that broke out above reach this line; they repaint
                            // unconditionally because their move results are not checked.
                            repaintWithFlag(Integer.MAX_VALUE);
                            return;
                        }

                        // With no pending menu, the last item's selection moves back one step and
                        // repaints with 4.
                        lastItem.selectPrevious();
                        repaintWithFlag(4);
                        return;
                    }
                    else if (lastPending.scrollUp())
                    {
                        repaintWithFlag(8);
                        return;
                    }
                }
                break;

            case Canvas.LEFT:
                // LEFT is ignored while a popup is open or alertQueue holds anything.
                if (activePopup != null || !alertQueue.isEmpty())
                    break;

                // With alert menus open, LEFT pops one only when more than one is stacked, so the
                // last remaining menu is never closed this way. With exactly one menu it reaches
                // the break.
                if (!alertItems.isEmpty())
                {
                    if (alertItems.size() > 1)
                    {
                        removeLastAlertItem();
                        repaintWithFlag(Integer.MAX_VALUE);
                        return;
                    }
                }
                else
                {
                    // With only one conversation entry there is no tab to switch to, and this
                    // check also stops LEFT on screens 7, 59 and 47.
                    if (conversationList.entries.size() == 1)
                        break;

                    // Screens 50, 48, 6, 10 and 55 switch conversationList to tab 1 and return
                    // without a repaint call here. Screens 7 and 59 move within their carousels,
                    // and 47 moves captureTask.
                    switch (screenId)
                    {
                        case 50:
                            conversationList.switchTab(1);
                            return;
                        case 48:
                            conversationList.switchTab(1);
                            return;
                        case 6:
                            conversationList.switchTab(1);
                            return;
                        case 7:
                            if (emoticonPicker.moveLeft())
                                repaintWithFlag(2);
                            break;
                        case 59:
                            if (stylePicker.moveLeft())
                                repaintWithFlag(2);
                            break;
                        case 10:
                            conversationList.switchTab(1);
                            return;
                        case 47:
                            if (captureTask.moveLeft())
                                repaintWithFlag(Integer.MAX_VALUE);
                            break;
                        case 55:
                            conversationList.switchTab(1);
                            return;
                    }
                }
                break;

            case Canvas.RIGHT:
                if (activePopup == null && alertQueue.isEmpty())
                {
                    if (!alertItems.isEmpty())
                    {
                        // With alert menus open, RIGHT acts only when the last item is expanded,
                        // and then runs selectCommand.
                        if (lastItem != null && lastItem.isExpanded())
                        {
                            commandAction(selectCommand, this);
                            return;
                        }
                    }
                    else
                    {
                        // As with LEFT, a single conversation entry stops RIGHT on every screen,
                        // including the screen 17 status menu below.
                        if (conversationList.entries.size() == 1)
                            break;

                        switch (screenId)
                        {
                            case 50:
                                conversationList.switchTab(2);
                                return;
                            // On screen 17, RIGHT opens the status menu only when the selected
                            // currentForm row has type 3; other rows do nothing.
                            case 17:
                                if (currentForm.getEntryType(currentForm.getSelectedIndex()) == 3)
                                {
                                    alertItems.addElement(buildNumberMenu());
                                    repaintWithFlag(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            case 48:
                                conversationList.switchTab(2);
                                return;
                            case 7:
                                if (emoticonPicker.moveRight())
                                    repaintWithFlag(2);
                                break;
                            case 59:
                                if (stylePicker.moveRight())
                                    repaintWithFlag(2);
                                break;
                            case 10:
                                conversationList.switchTab(2);
                                return;
                            case 6:
                                conversationList.switchTab(2);
                                return;
                            case 47:
                                if (captureTask.moveRight())
                                    repaintWithFlag(Integer.MAX_VALUE);
                                break;
                            case 55:
                                conversationList.switchTab(2);
                                return;
                        }
                    }
                }
                break;

            case Canvas.DOWN:
                // DOWN mirrors UP. Screens 49, 18 and 36 advance with infoForm.scrollDown, and screen 10
                // calls buddyList.moveDown(false) and returns without a repaint call of its own.
                if (activePopup == null)
                {
                    if (lastPending == null)
                    {
                        if (lastItem == null)
                        {
                            switch (screenId)
                            {
                                case 47:
                                    captureTask.moveDown();
                                    break;
                                case 6:
                                    if (conversationList.getEntry(conversationList.selectedIndex).scrollDown())
                                        repaintWithFlag(2);
                                    return;
                                case 59:
                                    if (stylePicker.moveDown())
                                        repaintWithFlag(2);
                                    return;
                                case 7:
                                    if (emoticonPicker.moveDown())
                                        repaintWithFlag(2);
                                    return;
                                case 48:
                                    chatSession.scrollDown();
                                    repaintWithFlag(2);
                                    return;
                                case 55:
                                    // lineDown(false) is the single-press form; __keyRepeated
                                    // calls lineDown(true) for held keys.
                                    if (roomDirectory.lineDown(false))
                                        repaintWithFlag(2);
                                    return;
                                case 49:
                                    infoForm.scrollDown();
                                    break;
                                case 18:
                                case 36:
                                    infoForm.scrollDown();
                                    break;
                                case 10:
                                    buddyList.moveDown(false);
                                    return;
                                case 50:
                                    if (updatesList.moveDown())
                                        repaintWithFlag(2);
                                    return;
                                default:
                                    currentForm.selectNext();
                                    break;
                            }
                            repaintWithFlag(Integer.MAX_VALUE);
                            return;
                        }

                        lastItem.selectNext();
                        repaintWithFlag(4);
                        return;
                    }
                    else if (lastPending.scrollDown())
                    {
                        repaintWithFlag(8);
                        return;
                    }
                }
                break;

            case Canvas.FIRE:
                // FIRE with a popup open falls to the break and does nothing.
                if (activePopup != null)
                    break;

                // Any alert menu or queued alert makes FIRE run activeCommand. When activeCommand
                // is null, the key is dropped.
                if (!alertQueue.isEmpty() || !alertItems.isEmpty())
                {
                    if (activeCommand != null)
                    {
                        commandAction(activeCommand, this);
                        return;
                    }
                    break;
                }
                else
                {
                    switch (screenId)
                    {
                        // Runs menuCommand unless the session is readOnly, then always runs
                        // selectCommand, in that order.
                        case 48:
                            if (!chatSession.readOnly)
                                commandAction(menuCommand, this);
                            commandAction(selectCommand, this);
                            return;
                        case 50:
                            // Acts only when updatesList has a selection; a negative selectedIndex
                            // means no row is selected.
                            if (updatesList.selectedIndex >= 0)
                            {
                                commandAction(activeCommand, this);
                                commandAction(selectCommand, this);
                            }
                            return;
                        case 10:
                            // FIRE on a buddy row dispatches on item.type. Types 6 and 7 open a
                            // URL (homeUrl or the row's own url) and type 8 shows a dialog, each
                            // only when Config.enabled is set. Type 1 pushes an item menu and type
                            // 0 toggles expansion. Any other type leaves the switch, and the
                            // method returns.
                            ChatItem item = buddyList.findItem(buddyList.getSelectedIndex());
                            
                            switch (item.rowKind)
                            {
                                case 6:
                                    if (Config.enabled)
                                        connectToUrl(homeUrl, null, true, true);
                                    return;
                                case 8:
                                    if (Config.enabled)
                                        showStatusBox();
                                    return;
                                case 7:
                                    if (Config.enabled)
                                        connectToUrl(buddyList.findItem(buddyList.getSelectedIndex()).url, null, true, true);
                                    return;
                                case 1:
                                    alertItems.addElement(buildItemMenu(item, true, false));
                                    repaintWithFlag(Integer.MAX_VALUE);
                                    return;
                                case 0:
                                    buddyList.setExpanded(!item.expanded, buddyList.getSelectedIndex());
                                    repaintWithFlag(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        case 55:
                            // Offline, FIRE on screen 55 leaves the switch and the method returns
                            // with no action.
                            if (Config.enabled)
                            {
                                processSelectedItem();
                                return;
                            }
                            break;
                        case 6:
                            // Entry types 4 and 5 get their own command when online: a marked
                            // entry runs writeCommand, an unmarked type 4 runs backCommand and an
                            // unmarked type 5 runs enterRoomCommand.
                            switch (conversationList.getEntryType(conversationList.selectedIndex))
                            {
                                case 4:
                                case 5:
                                    if (Config.enabled)
                                    {
                                        if (conversationList.getEntry(conversationList.selectedIndex).expanded)
                                            commandAction(writeCommand, this);
                                        else if (conversationList.getEntryType(conversationList.selectedIndex) == 4)
                                            commandAction(backCommand, this);
                                        else
                                            commandAction(enterRoomCommand, this);
                                    }
                                    else
                                    {
                                        commandAction(menuCommand, this);
                                        commandAction(selectCommand, this);
                                    }
                                    return;
                            }
                            // Every other entry type runs writeCommand when online. Offline, all
                            // types, 4 and 5 included, run menuCommand and then selectCommand.
                            if (Config.enabled)
                                commandAction(writeCommand, this);
                            else
                            {
                                commandAction(menuCommand, this);
                                commandAction(selectCommand, this);
                            }
                            return;
                        default:
                            // While the text box is shown, only menu 7 reacts to FIRE
                            if (display.getCurrent() == inputBox)
                            {
                                if (currentMenuId == 7)
                                    commandAction(sendTextCommand, this);
                            }
                            else if (activeCommand != null)
                                commandAction(activeCommand, this);
                            return;
                    }
                }
                return;

            default:
                // The remaining keys are handled per screen only when no alert menu and no queued
                // alert is open.
                if (alertItems.isEmpty() && alertQueue.isEmpty())
                {
                    // '#' pushes the list menu as an alert menu when nothing else is stacked and
                    // the screen is neither 7 nor 59. An empty list menu is not pushed, so nothing
                    // happens then.
                    if (key == '#' && lastItem == null && lastPending == null && activePopup == null && screenId != 7 && screenId != 59)
                    {
                        if (lastItem() == null && lastPending() == null && getTabMenu().getItemCount() != 0)
                        {
                            alertItems.addElement(getTabMenu());
                            repaintWithFlag(Integer.MAX_VALUE);
                        }
                    }

                    else
                    {
                        switch (screenId)
                        {
                            // On screen 10, 3 and 9 page and 1 and 7 jump to the top and bottom.
                            // These calls return no flag, so no repaint is requested here.
                            case 10:
                                if (key == '3')
                                    buddyList.pageUp();
                                else if (key == '9')
                                    buddyList.pageDown();
                                else if (key == '1')
                                    buddyList.jumpToTop();
                                else if (key == '7')
                                    buddyList.jumpToBottom();
                                break;
                            case 48:
                                if (key == '9')
                                    chatSession.pageDown();
                                else if (key == '3')
                                    chatSession.pageUp();
                                break;
                            // Screens 7 and 59 page through the carousel they show, emoticonPicker and
                            // stylePicker, and repaint only when it reports a change.
                            case 7:
                            case 59:
                                if (key == '9')
                                {
                                    if ((screenId == 59 ? stylePicker : emoticonPicker).pageDown())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                else if (key == '3')
                                {
                                    if ((screenId == 59 ? stylePicker : emoticonPicker).pageUp())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                break;
                            case 50:
                                if (key == '9')
                                    updatesList.pageDown();
                                else if (key == '3')
                                    updatesList.pageUp();
                                else if (key == '1')
                                    updatesList.jumpToTop();
                                else if (key == '7')
                                    updatesList.jumpToBottom();
                                break;
                            case 6:
                                // On screen 6 the digits act on the selected conversation entry,
                                // and each repaints only when that entry reports a change.
                                if (key == '9')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).pageDown())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                else if (key == '3')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).pageUp())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                else if (key == '1')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).jumpToTop())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                else if (key == '7')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).jumpToBottom())
                                        repaintWithFlag(Integer.MAX_VALUE);
                                }
                                else if (key == '*' && alertItems.size() == 0 && alertQueue.size() == 0 && activePopup == null)
                                {
                                    CachedEntry entry = conversationList.getEntry(conversationList.selectedIndex);

                                    if (entry.getKind() == 3)
                                    {
                                        if (!dispatcher.awaitsReply((short) 707))
                                        {
                                            showNotice(UiUtils.getString(176));
                                            dispatcher.sendCommand((short) 707, entry.roomName);
                                            break;
                                        }
                                    }
                                    else if (entry.getKind() == 2)
                                    {
                                        if (!dispatcher.awaitsReply((short) 754))
                                        {
                                            showNotice(UiUtils.getString(264));
                                            dispatcher.sendCommand((short) 754, entry.roomName);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 55:
                                if (key == '9')
                                    roomDirectory.jumpDown();
                                else if (key == '3')
                                    roomDirectory.jumpUp();
                                else if (key == '1')
                                {
                                    if (roomDirectory.jumpToTop())
                                        repaintWithFlag(2);
                                }
                                else if (key == '7')
                                {
                                    if (roomDirectory.jumpToBottom())
                                        repaintWithFlag(2);
                                }
                                // Screen 55 always ends with a full repaint, even after the 1 and
                                // 7 keys have already repainted with 2.
                                repaintWithFlag(Integer.MAX_VALUE);
                                break;
                        }
                    }
                }
                else if (alertQueue.isEmpty())
                {
                    lastItem = lastItem();

                    if (key == '9')
                        lastItem.pageDown();
                    else if (key == '3')
                        lastItem.pageUp();
                    else if (key == '#' && lastItem.type == 47)
                        clearItems();
                    else
                        break;
                    repaintWithFlag(Integer.MAX_VALUE);
                }
        }
    }

    /**
     * Filters auto-repeat events, then replays the accepted ones through __keyPressed so held keys
     * reuse the press logic. Only UP, DOWN, LEFT and RIGHT can repeat; FIRE and all other keys are
     * dropped.
     */
    public void __keyRepeated(int key)
    {
        int gameAction = getGameAction(key);
        Menu lastItem = lastItem();
        Menu lastPending = lastPending();

        switch (gameAction)
        {
            case Canvas.UP:
            case Canvas.DOWN:
                if (activePopup != null)
                    return;

                // A pending menu receives every vertical repeat, with no end-of-list check here.
                if (lastPending != null)
                    break;

                if (lastItem != null)
                {
                    // Stop repeating at either end of the menu
                    if ((gameAction == Canvas.UP && lastItem.selectedIndex == 0) || (gameAction == Canvas.DOWN && lastItem.selectedIndex == lastItem.items.size() - 1))
                        return;

                    break;
                }

                // On screen 10, held UP keeps repeating until the selection reaches index 0. Held
                // DOWN calls moveDown(true) directly instead of going through __keyPressed.
                switch (screenId)
                {
                    case 10:
                        if (gameAction == Canvas.UP)
                        {
                            if (buddyList.getSelectedIndex() != 0)
                                break;
                        }
                        else if (gameAction == Canvas.DOWN)
                            buddyList.moveDown(true);
                        return;

                    // On screen 55, UP repeats while lines remain above. DOWN calls lineDown(true)
                    // while lines remain below and repaints only when it moved, again without
                    // going through __keyPressed.
                    case 55:
                        if (gameAction == Canvas.UP)
                        {
                            if (roomDirectory.remainingAbove() != 0)
                                break;
                        }
                        else if (gameAction == Canvas.DOWN)
                        {
                            if (roomDirectory.remainingBelow() != 0 && roomDirectory.lineDown(true))
                                repaintWithFlag(2);
                        }
                        return;
                }
                // Vertical repeats on every other screen are replayed as ordinary presses.
                break;

            case Canvas.LEFT:
            case Canvas.RIGHT:
                // Sideways repeats are accepted only on screens 7 and 59 with no popup or menu
                // open, so tab switching never repeats.
                if (activePopup != null || lastPending != null || lastItem != null)
                    return;

                switch (screenId)
                {
                    case 7:
                    case 59:
                        break;

                    default:
                        return;
                }
                break;

            default:
                return;
        }

        __keyPressed(key);
    }

    /**
     * Overrides Canvas.keyReleased and passes this canvas and the key code to
     * CalraRel.globalKeyReleased. __keyReleased below has an empty body, so this class adds no
     * release behaviour of its own.
     */
    public void keyReleased(int keyCode)
    {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    /**
     * A command that is not on the canvas has no effect, as MIDP says; MicroEmulator's canvas
     * fails on one that was never created, as the commands are before createCommands first runs.
     */
    public void removeCommand(Command command)
    {
        if (command != null) super.removeCommand(command);
    }

    public void __keyReleased(int key) {
    }
    
    /**
     * Sets every static field of the class back to zero, false or null, including those that
     * staticClinitSuperClone leaves alone, such as screenId and the fonts. Afterwards savedText
     * and currentUser are null rather than empty and noticeShownAsText is 0, so staticClinitSuperClone has
     * to run before these fields are read again.
     */
    public static
    void staticSuperCleaningRoutine()
    {
        repaintFlags = 0;
        animationStep = 0;
        pageAction = null;
        pendingName = null;
        calledNumber = null;
        callerNumber = null;
        buddyNumbers = null;
        painting = false;
        noticeText = null;
        networkCSignedIn = false;
        contentAreaHeight = 0;
        homeUrl = null;
        boldEllipsisWidth = 0;
        hasNetworkC = false;
        noticeShownAsText = (byte)0;
        themePack = null;
        labelFont = null;
        drawContext = null;
        imageCache = null;
        splashImage = null;
        numberVerified = false;
        appVersion = null;
        connectionType = 0;
        currentEntry = null;
        boldFont = null;
        canvasWidth = 0;
        currentTitle = null;
        networkASignedIn = false;
        languagePack = null;
        largeFont = null;
        accountNumber = null;
        networkBSignedIn = false;
        canvasHeight = 0;
        platformName = null;
        userSettings = null;
        networkDSignedIn = false;
        contentTop = 0;
        savedText = null;
        viewHeight = 0;
        hasNetworkA = false;
        currentUser = null;
        viewWidth = 0;
        hasNetworkB = false;
        noticePage = null;
        ellipsisWidth = 0;
        hasNetworkD = false;
        avatarUrl = null;
        boldCountWidth = 0;
        loginRequested = false;
        isFirstRun = false;
        spaceWidth = 0;
        requesterName = null;
        textBaseline = 0;
        callBackEnabled = false;
        lineHeight = 0;
        noticeQueued = false;
        flushCount = 0;
        autoRefresh = false;
        listTop = 0;
        imageSize = 0;
        pageIndex = 0;
        screenId = 0;
        scrollSpeed = 0;
        tickCount = 0;
        currentMenuId = 0;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is unchecked and
     * erased, so nothing is checked at run time. It never returns normally. The RuntimeException
     * return type only lets a caller write throw rethrow$(e), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
