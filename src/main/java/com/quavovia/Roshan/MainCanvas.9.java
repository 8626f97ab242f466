/*
 * Holds the program's shared static state and routes keypad input on this canvas to whichever
 * layer currently has focus. A key press is resolved in a fixed order: an open popup blocks
 * navigation, then the menu from lastPending(), then the menu from lastItem(), and only then the
 * component chosen by screenId. Each layer repaints with its own value. Repeated keys are filtered
 * in __keyRepeated and then replayed through __keyPressed, so held keys follow the same rules as
 * single presses. Two static routines bracket the static fields: one reports the class load and
 * sets startup values, the other resets every field to zero, false or null.
 */
package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.Carousel;
import unnamed.ConversationList;
import unnamed.CachedEntry;
import unnamed.ChatItem;
import unnamed.Menu;
import unnamed.DownloadTask;
import unnamed.ChatSession;
import unnamed.BuddyList;
import unnamed.ScrollableMenu;
import unnamed.ListScreen;

/**
 * Besides key handling, the canvas is its own command source: key handlers call commandAction
 * directly with this canvas, so FIRE and arrow shortcuts share one command dispatcher with the
 * soft keys.
 */
public final class MainCanvas extends Canvas
implements CommandListener, Runnable, PublicKeys
{
    /**
     * Both static routines set these private statics back to zero, false or null, so their values
     * never carry across either call.
     */
    private static int pendingRequest = 0;
    private static int pendingTaskArg = 0;
    private static String[] menuLabels = null;
    private static String firstField = null;
    private static String lastStatus = null;
    private static String lastMessage = null;
    private static Vector pendingList = null;
    private static boolean busy2 = false;

    /**
     * staticSuperCleaningRoutine resets every public static below, while staticClinitSuperClone
     * sets only some of them. Fields it omits, such as screenId, canvasWidth and the fonts, keep
     * their last value until the cleaning routine runs.
     */
    public static String currentText;
    public static boolean expandEnabled;
    public static int bottomLimit;
    public static String homeUrl;
    public static int activeMenu2;
    public static boolean hasFile;
    public static byte colorMode;
    public static ChatItem activeItem;
    public static Font labelFont;
    public static Graphics drawContext;
    public static Hashtable imageCache;
    public static Image splashImage;
    public static boolean busy;
    public static String pendingUrl;
    public static int clientVersion;
    public static ChatItem currentEntry;
    public static Font boldFont;
    public static int canvasWidth;
    public static String currentTitle;
    public static boolean hasPhotos;
    public static ChatItem draftEntry;
    public static Font labelFont2;
    public static String defaultText;
    public static boolean hasNote;
    public static int canvasHeight;
    public static String errorText;
    public static ChatItem activeForm;
    public static boolean editing;
    public static int bottomBarHeight;
    public static String currentUser;
    public static int lineSpacing;
    public static boolean hasLocation;
    public static String filterText;
    public static int commandCount;
    public static boolean dirty;
    public static String defaultHost;
    public static int rowCount;
    public static boolean hasGroups;
    public static String avatarUrl;
    public static int avatarSize;
    public static boolean isOnlineMode;
    public static boolean isFirstRun;
    public static int keyCode;
    public static String deviceId;
    public static int pageIndex;
    public static boolean autoScroll;
    public static int maxItems;
    public static boolean compactView;
    public static int columnCount;
    public static boolean autoRefresh;
    public static int barLeft;
    public static int fontHeight;
    public static int listIndex;
    /**
     * Chooses which component receives arrow, FIRE and digit keys when no popup or menu is open.
     * For example, 10 routes to buddyList, 48 to chatSession, 7 to cacheList, 59 to cardView and
     * 47 to dataModel.
     */
    public static int screenId;
    public static int scrollSpeed;
    public static int tickCount;
    /**
     * Checked on FIRE while inputBox is on screen: only the value 7 triggers editCommand.
     */
    public static int currentMenuId;

    /**
     * Used by the '*' key on screen 6 as a flag store: hasFlag guards a notice and setFlag records
     * it together with the entry's key.
     */
    private Config dispatcher;
    public FakeDisplay display;
    private DownloadTask dataModel;
    public ChatSession chatSession;
    private Carousel cardView;
    public Carousel chatView;
    public Carousel cacheList;
    public ScrollableMenu contactList;
    public ListScreen friendsList;
    public ScrollableMenu chatSession2;
    public BuddyList buddyList;
    public ConversationList conversationList;
    private Vector contactItems;
    /**
     * alertItems is a stack of menus pushed by key handlers (item, status and list menus). While
     * alertQueue is non-empty, LEFT, RIGHT and digit handling are blocked. If either vector holds
     * anything, FIRE runs activeCommand instead of the screen's own action.
     */
    public Vector alertItems, alertQueue;
    /**
     * While non-null, __keyPressed ignores arrows and FIRE, and __keyRepeated drops all repeats.
     */
    public Menu activePopup;

    private Main midlet;
    private int focusIndex, focusIndex2;
    private boolean running;
    /**
     * Compared with display.getCurrent() in FIRE's default case to tell whether the text box is
     * showing.
     */
    private TextBox inputBox;
    /**
     * These commands are fired from key handlers as well as from soft keys. activeCommand is the
     * FIRE action on alert menus and on screens that have no FIRE handling of their own.
     */
    private Command addCommand2, editCommand, deleteCommand, backCommand, backCommand2, deleteCommand3, activeCommand;

    /**
     * Reports the class name to CalraRel, then sets startup values: busy starts true, colorMode 1,
     * columnCount 12, fontHeight 25, and currentUser and filterText are empty strings rather than
     * null. After staticSuperCleaningRoutine these fields are null or zero, so this routine has to
     * run again for them to regain these values.
     */
    public static
    void staticClinitSuperClone()
    {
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
        currentTitle = null;
        isOnlineMode = false;
        columnCount = 12;
        fontHeight = 25;
        listIndex = 0;
        colorMode = 1;
        busy2 = false;
        currentUser = "";
        filterText = "";
        isFirstRun = false;
        defaultHost = null;
        homeUrl = null;
        avatarUrl = null;
        lastMessage = null;
        scrollSpeed = 0;
        autoScroll = false;
        tickCount = 0;
        pendingRequest = 0;
        compactView = false;
        deviceId = null;
        pendingList = null;
        autoRefresh = false;
        pendingTaskArg = 0;
        menuLabels = null;
        firstField = null;
        lastStatus = null;
        currentMenuId = 0;
    }

    /**
     * Maps the raw key to a game action, then offers it to the layers in order: popup, pending
     * menu, last menu item, and finally the screenId component. Component moves that report a
     * result repaint with 2 only when something moved. Menu selection repaints with 4 and pending
     * scrolling with 8. Screen changes, and moves whose result is not checked, repaint with
     * 0x7fffffff. Keys whose game action is not one of the five handled here fall into default,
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
                            // unlisted screen, which scroll contactList) share the full repaint
                            // below. The others return after their own conditional repaint.
                            switch (screenId)
                            {
                                case 47:
                                    dataModel.moveUp();
                                    break;
                                case 6:
                                    // Scrolls inside the conversation entry that is currently
                                    // selected, not the list of entries itself.
                                    if (conversationList.getEntry(conversationList.selectedIndex).scrollUp())
                                        repaintWith(2);
                                    return;
                                case 59:
                                    if (cardView.moveUp())
                                        repaintWith(2);
                                    return;
                                case 7:
                                    if (cacheList.moveUp())
                                        repaintWith(2);
                                    return;
                                case 48:
                                    chatSession.scrollUp();
                                    repaintWith(2);
                                    return;
                                case 55:
                                    if (chatView.lineUp())
                                        repaintWith(2);
                                    return;
                                // 18 and 49 fall through to the same previousItem call that 36
                                // makes.
                                case 18:
                                case 49:
                                    chatSession2.previousItem();
                                    break;
                                case 10:
                                    buddyList.moveUp();
                                    repaintWith(2);
                                    return;
                                case 36:
                                    chatSession2.previousItem();
                                    break;
                                case 50:
                                    if (friendsList.moveUp())
                                        repaintWith(2);
                                    return;
                                default:
                                    contactList.scrollUp();
                                    break;
                            }
                            // Only the screens that broke out above reach this line; they repaint
                            // unconditionally because their move results are not checked.
                            repaintWith(0x7fffffff);
                            return;
                        }

                        // With no pending menu, the last item's selection moves back one step and
                        // repaints with 4.
                        lastItem.selectPrevious();
                        repaintWith(4);
                        return;
                    }
                    else if (lastPending.scrollUp())
                    {
                        repaintWith(8);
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
                        popMessage();
                        repaintWith(0x7fffffff);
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
                    // and 47 moves dataModel.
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
                            if (cacheList.moveLeft())
                                repaintWith(2);
                            break;
                        case 59:
                            if (cardView.moveLeft())
                                repaintWith(2);
                            break;
                        case 10:
                            conversationList.switchTab(1);
                            return;
                        case 47:
                            if (dataModel.moveLeft())
                                repaintWith(0x7fffffff);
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
                        // and then runs deleteCommand.
                        if (lastItem != null && lastItem.isExpanded())
                        {
                            commandAction(deleteCommand, this);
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
                            // contactList row has type 3; other rows do nothing.
                            case 17:
                                if (contactList.getItemType(contactList.getSelectedIndex()) == 3)
                                {
                                    alertItems.addElement(buildStatusMenu2());
                                    repaintWith(0x7fffffff);
                                    return;
                                }
                                break;
                            case 48:
                                conversationList.switchTab(2);
                                return;
                            case 7:
                                if (cacheList.moveRight())
                                    repaintWith(2);
                                break;
                            case 59:
                                if (cardView.moveRight())
                                    repaintWith(2);
                                break;
                            case 10:
                                conversationList.switchTab(2);
                                return;
                            case 6:
                                conversationList.switchTab(2);
                                return;
                            case 47:
                                if (dataModel.moveRight())
                                    repaintWith(0x7fffffff);
                                break;
                            case 55:
                                conversationList.switchTab(2);
                                return;
                        }
                    }
                }
                break;

            case Canvas.DOWN:
                // DOWN mirrors UP. Screens 49, 18 and 36 advance with nextItem, and screen 10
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
                                    dataModel.moveDown();
                                    break;
                                case 6:
                                    if (conversationList.getEntry(conversationList.selectedIndex).scrollDown())
                                        repaintWith(2);
                                    return;
                                case 59:
                                    if (cardView.moveDown())
                                        repaintWith(2);
                                    return;
                                case 7:
                                    if (cacheList.moveDown())
                                        repaintWith(2);
                                    return;
                                case 48:
                                    chatSession.scrollDown();
                                    repaintWith(2);
                                    return;
                                case 55:
                                    // lineDown(false) is the single-press form; __keyRepeated
                                    // calls lineDown(true) for held keys.
                                    if (chatView.lineDown(false))
                                        repaintWith(2);
                                    return;
                                case 49:
                                    chatSession2.nextItem();
                                    break;
                                case 18:
                                case 36:
                                    chatSession2.nextItem();
                                    break;
                                case 10:
                                    buddyList.moveDown(false);
                                    return;
                                case 50:
                                    if (friendsList.moveDown())
                                        repaintWith(2);
                                    return;
                                default:
                                    contactList.scrollDown();
                                    break;
                            }
                            repaintWith(0x7fffffff);
                            return;
                        }

                        lastItem.selectNext();
                        repaintWith(4);
                        return;
                    }
                    else if (lastPending.scrollDown())
                    {
                        repaintWith(8);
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
                        // Runs backCommand2 unless the session is readOnly, then always runs
                        // deleteCommand, in that order.
                        case 48:
                            if (!chatSession.readOnly)
                                commandAction(backCommand2, this);
                            commandAction(deleteCommand, this);
                            return;
                        case 50:
                            // Acts only when friendsList has a selection; a negative selectedIndex
                            // means no row is selected.
                            if (friendsList.selectedIndex >= 0)
                            {
                                commandAction(activeCommand, this);
                                commandAction(deleteCommand, this);
                            }
                            return;
                        case 10:
                            // FIRE on a buddy row dispatches on item.type. Types 6 and 7 open a
                            // URL (homeUrl or the row's own url) and type 8 shows a dialog, each
                            // only when Config.online is set. Type 1 pushes an item menu and type
                            // 0 toggles expansion. Any other type leaves the switch, and the
                            // method returns.
                            ChatItem item = buddyList.getItem(buddyList.getSelectedIndex());
                            
                            switch (item.type)
                            {
                                case 6:
                                    if (Config.online)
                                        connectToUrl(homeUrl, null, true, true);
                                    return;
                                case 8:
                                    if (Config.online)
                                        showDialog();
                                    return;
                                case 7:
                                    if (Config.online)
                                        connectToUrl(buddyList.getItem(buddyList.getSelectedIndex()).url, null, true, true);
                                    return;
                                case 1:
                                    alertItems.addElement(buildItemMenu(item, true, false));
                                    repaintWith(0x7fffffff);
                                    return;
                                case 0:
                                    buddyList.setExpanded(!item.expanded, buddyList.getSelectedIndex());
                                    repaintWith(0x7fffffff);
                                    return;
                            }
                            break;
                        case 55:
                            // Offline, FIRE on screen 55 leaves the switch and the method returns
                            // with no action.
                            if (Config.online)
                            {
                                processSelectedItem();
                                return;
                            }
                            break;
                        case 6:
                            // Entry types 4 and 5 get their own command when online: a marked
                            // entry runs addCommand2, an unmarked type 4 runs backCommand and an
                            // unmarked type 5 runs deleteCommand3.
                            switch (conversationList.getEntryType(conversationList.selectedIndex))
                            {
                                case 4:
                                case 5:
                                    if (Config.online)
                                    {
                                        if (conversationList.getEntry(conversationList.selectedIndex).marked)
                                            commandAction(addCommand2, this);
                                        else if (conversationList.getEntryType(conversationList.selectedIndex) == 4)
                                            commandAction(backCommand, this);
                                        else
                                            commandAction(deleteCommand3, this);
                                    }
                                    else
                                    {
                                        commandAction(backCommand2, this);
                                        commandAction(deleteCommand, this);
                                    }
                                    return;
                            }
                            // Every other entry type runs addCommand2 when online. Offline, all
                            // types, 4 and 5 included, run backCommand2 and then deleteCommand.
                            if (Config.online)
                                commandAction(addCommand2, this);
                            else
                            {
                                commandAction(backCommand2, this);
                                commandAction(deleteCommand, this);
                            }
                            return;
                        default:
                            // While the text box is shown, only menu 7 reacts to FIRE
                            if (display.getCurrent() == inputBox)
                            {
                                if (currentMenuId == 7)
                                    commandAction(editCommand, this);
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
                        if (lastItem() == null && lastPending() == null && getListMenu().getItemCount() != 0)
                        {
                            alertItems.addElement(getListMenu());
                            repaintWith(0x7fffffff);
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
                            // Screens 7 and 59 both page through cacheList and repaint only when
                            // it reports a change.
                            case 7:
                            case 59:
                                if (key == '9')
                                {
                                    if (cacheList.pageDown())
                                        repaintWith(0x7fffffff);
                                }
                                else if (key == '3')
                                {
                                    if (cacheList.pageUp())
                                        repaintWith(0x7fffffff);
                                }
                                break;
                            case 50:
                                if (key == '9')
                                    friendsList.pageDown();
                                else if (key == '3')
                                    friendsList.pageUp();
                                else if (key == '1')
                                    friendsList.jumpToTop();
                                else if (key == '7')
                                    friendsList.jumpToBottom();
                                break;
                            case 6:
                                // On screen 6 the digits act on the selected conversation entry,
                                // and each repaints only when that entry reports a change.
                                if (key == '9')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).pageDown())
                                        repaintWith(0x7fffffff);
                                }
                                else if (key == '3')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).pageUp())
                                        repaintWith(0x7fffffff);
                                }
                                else if (key == '1')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).jumpToTop())
                                        repaintWith(0x7fffffff);
                                }
                                else if (key == '7')
                                {
                                    if (conversationList.getEntry(conversationList.selectedIndex).jumpToBottom())
                                        repaintWith(0x7fffffff);
                                }
                                else if (key == '*' && alertItems.size() == 0 && alertQueue.size() == 0 && activePopup == null)
                                {
                                    CachedEntry cm = conversationList.getEntry(conversationList.selectedIndex);

                                    if (cm.getKind() == 3)
                                    {
                                        if (!dispatcher.hasFlag((short) 707))
                                        {
                                            showNotice(UiUtils.getString(176));
                                            dispatcher.setFlag((short) 707, cm.key);
                                            break;
                                        }
                                    }
                                    else if (cm.getKind() == 2)
                                    {
                                        if (!dispatcher.hasFlag((short) 754))
                                        {
                                            showNotice(UiUtils.getString(264));
                                            dispatcher.setFlag((short) 754, cm.key);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 55:
                                if (key == '9')
                                    chatView.jumpDown();
                                else if (key == '3')
                                    chatView.jumpUp();
                                else if (key == '1')
                                {
                                    if (chatView.jumpToTop())
                                        repaintWith(2);
                                }
                                else if (key == '7')
                                {
                                    if (chatView.jumpToBottom())
                                        repaintWith(2);
                                }
                                // Screen 55 always ends with a full repaint, even after the 1 and
                                // 7 keys have already repainted with 2.
                                repaintWith(0x7fffffff);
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
                    repaintWith(0x7fffffff);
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
        int si = getGameAction(key);
        Menu lastItem = lastItem();
        Menu lastPending = lastPending();

        switch (si)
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
                    if ((si == Canvas.UP && lastItem.selectedIndex == 0) || (si == Canvas.DOWN && lastItem.selectedIndex == lastItem.items.size() - 1))
                        return;

                    break;
                }

                // On screen 10, held UP keeps repeating until the selection reaches index 0. Held
                // DOWN calls moveDown(true) directly instead of going through __keyPressed.
                switch (screenId)
                {
                    case 10:
                        if (si == Canvas.UP)
                        {
                            if (buddyList.getSelectedIndex() != 0)
                                break;
                        }
                        else if (si == Canvas.DOWN)
                            buddyList.moveDown(true);
                        return;

                    // On screen 55, UP repeats while lines remain above. DOWN calls lineDown(true)
                    // while lines remain below and repaints only when it moved, again without
                    // going through __keyPressed.
                    case 55:
                        if (si == Canvas.UP)
                        {
                            if (chatView.remainingAbove() != 0)
                                break;
                        }
                        else if (si == Canvas.DOWN)
                        {
                            if (chatView.remainingBelow() != 0 && chatView.lineDown(true))
                                repaintWith(2);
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
    public void keyReleased(int kc)
    {
        CalraRel.globalKeyReleased(this, kc);
    }

    public void __keyReleased(int key) {
    }
    
    /**
     * Sets every static field of the class back to zero, false or null, including those that
     * staticClinitSuperClone leaves alone, such as screenId and the fonts. Afterwards currentUser
     * and filterText are null rather than empty and colorMode is 0, so staticClinitSuperClone has
     * to run before these fields are read again.
     */
    public static
    void staticSuperCleaningRoutine()
    {
        pendingRequest = 0;
        pendingTaskArg = 0;
        menuLabels = null;
        lastMessage = null;
        firstField = null;
        lastStatus = null;
        pendingList = null;
        busy2 = false;
        currentText = null;
        expandEnabled = false;
        bottomLimit = 0;
        homeUrl = null;
        activeMenu2 = 0;
        hasFile = false;
        colorMode = (byte)0;
        activeItem = null;
        labelFont = null;
        drawContext = null;
        imageCache = null;
        splashImage = null;
        busy = false;
        pendingUrl = null;
        clientVersion = 0;
        currentEntry = null;
        boldFont = null;
        canvasWidth = 0;
        currentTitle = null;
        hasPhotos = false;
        draftEntry = null;
        labelFont2 = null;
        defaultText = null;
        hasNote = false;
        canvasHeight = 0;
        errorText = null;
        activeForm = null;
        editing = false;
        bottomBarHeight = 0;
        currentUser = null;
        lineSpacing = 0;
        hasLocation = false;
        filterText = null;
        commandCount = 0;
        dirty = false;
        defaultHost = null;
        rowCount = 0;
        hasGroups = false;
        avatarUrl = null;
        avatarSize = 0;
        isOnlineMode = false;
        isFirstRun = false;
        keyCode = 0;
        deviceId = null;
        pageIndex = 0;
        autoScroll = false;
        maxItems = 0;
        compactView = false;
        columnCount = 0;
        autoRefresh = false;
        barLeft = 0;
        fontHeight = 0;
        listIndex = 0;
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
