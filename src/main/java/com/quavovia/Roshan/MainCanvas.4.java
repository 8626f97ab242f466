/*
 * Holds the main canvas's shared state and helpers: the two active soft commands, vectors of Menu
 * alerts, a cache of named entries with aliases, two space-separated word lists, and record-store
 * routines. Words set by setWordLists feed both matchWords and rebuildCache, which resolves each
 * word through findEntry into the cacheList carousel. Outgoing traffic goes through the connection
 * field, and setPending allows one outstanding request until clearPending runs. checkPending
 * advances cursorX through the alert stages, and getStatusText names the current stage. Each
 * record-store helper opens a store, works on it and closes it in finally, turning any failure
 * into an empty or zero result.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.Carousel;
import unnamed.CachedEntry;
import unnamed.ContactList;
import unnamed.ChatItem;
import unnamed.Menu;
import unnamed.DownloadTask;
import unnamed.ListItem;
import unnamed.ScrollableMenu;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Bitmask that only grows by OR in repaintWithFlag; nothing shown here clears it.
     */
    private static int repaintFlags;
    private static String[] inputHint;
    /**
     * Number passed to the outstanding request; while it is non-null setPending refuses new
     * requests.
     */
    private static String pendingUrl;
    public static int selectedIndex;
    public static boolean hasFile;
    public static byte currentKey;
    public static int scrollOffset;
    public static ChatItem selectedItem;
    public static String statusText;
    public static boolean forceLayout;
    public static String currentPlaceholder;
    public static boolean hasLocation;
    public static String titleText;
    public static int cacheCount;
    public static boolean isDirty;
    public static boolean hasGroups;
    public static int layoutDirty;
    public static int keyHeld;
    public static int listIndex;
    public static int holdFrames;
    public static int screenId;
    public static int appConfig;

    private Command deleteLabelCommand2;
    private int menuWidthCache;
    private int historyIndex;
    private Command okCommand;
    private Main midlet;
    private DownloadTask downloadTask;
    private ContactList contactList;
    private ListItem responseRecord;
    private Connection connection;
    private TextBox inputBox;
    /**
     * Slots 0 and 1 hold the pair last passed to setCommands, compared by reference to skip
     * needless command swaps.
     */
    private Command[] activeCommands;
    private Command deleteLabelCommand;
    private Carousel cardView;
    private Command selectCommand;
    private Command deleteCommand;
    private Command manageCommand;
    private Command confirmCommand;
    private Command closeCommand;
    private Command takePhotoCommand;
    private Command importCommand;
    private Command exportCommand;
    private Command previousCommand;
    private Command optionsCommand;
    private Command nextCommand;
    private Command nextCommand2;
    private Command addLabelCommand2;
    private Vector audioTypes;
    /**
     * Words from the first list of setWordLists, in input order; matchWords and rebuildCache lock
     * and read it.
     */
    private Vector contactItems;
    private Command actionCommand;
    /**
     * Words from the second list of setWordLists, tried by matchWords only where no word of
     * contactItems matched.
     */
    private Vector excludedWords;
    private Command infoCommand;
    private Vector queuedItems;
    private Command detailSelectCommand;
    private Command detailsCommand;
    private Command gotoCommand;
    private boolean dragging;
    private Command clearCommand;
    private boolean ready;
    public ScrollableMenu screenMenu;
    public Carousel contactCarousel;
    public Menu activePopup;
    /**
     * Holds two kinds of values: a CachedEntry under its own name, and a String holding that name
     * under each alias.
     */
    public Hashtable entryCache;
    public Menu activeMenu;
    public Carousel cacheList;
    /**
     * Menus in order of addition, newest last, which is the one lastItem and setItemValue use.
     */
    public Vector alertItems;
    public Vector alertQueue;
    public Vector favoriteIds;
    /**
     * Current alert stage, 85 to 88, read by checkPending and getStatusText.
     */
    public int cursorX;
    public int cursorY;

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

    private void resetScreen() {
        screenId = 23;
        screenMenu = new ScrollableMenu(UiUtils.getString(158), 23, null, null);
        clearItems();
        // Integer.MAX_VALUE sets every flag bit except the sign bit, so the whole screen is marked
        // for repaint.
        repaintWithFlag(Integer.MAX_VALUE);
    }

    private void showDialog() {
        showTextBox(UiUtils.getString(323), UiUtils.getString(162), 320, 0, 54);
    }

    /**
     * Leaves manageCommand, actionCommand, infoCommand and detailSelectCommand attached; only
     * createCommands removes those.
     */
    private void removeCommands() {
        removeCommand(deleteCommand);
        removeCommand(deleteLabelCommand);
        removeCommand(okCommand);
        removeCommand(confirmCommand);
        removeCommand(deleteLabelCommand2);
        removeCommand(closeCommand);
        removeCommand(selectCommand);
        removeCommand(importCommand);
        removeCommand(exportCommand);
        removeCommand(previousCommand);
        removeCommand(addLabelCommand2);
        removeCommand(nextCommand2);
        removeCommand(optionsCommand);
        removeCommand(nextCommand);
        removeCommand(detailsCommand);
        removeCommand(gotoCommand);
        removeCommand(clearCommand);
        removeCommand(takePhotoCommand);
        clearMenuCommands();
    }

    public final void createCommands() {
        // The old instances must come off first, because the new Command objects are different
        // references and a still-attached old one would stay on screen next to its replacement.
        removeCommand(manageCommand);
        removeCommand(deleteLabelCommand);
        removeCommand(deleteCommand);
        removeCommand(confirmCommand);
        removeCommand(deleteLabelCommand2);
        removeCommand(importCommand);
        removeCommand(okCommand);
        removeCommand(selectCommand);
        removeCommand(closeCommand);
        removeCommand(exportCommand);
        removeCommand(previousCommand);
        removeCommand(addLabelCommand2);
        removeCommand(actionCommand);
        removeCommand(infoCommand);
        removeCommand(detailSelectCommand);
        removeCommand(nextCommand2);
        removeCommand(optionsCommand);
        removeCommand(nextCommand);
        removeCommand(detailsCommand);
        removeCommand(gotoCommand);
        removeCommand(clearCommand);
        removeCommand(takePhotoCommand);
        // OK-type commands and BACK-type commands all get priority 1, so the device decides their
        // order within each type.
        manageCommand = new Command(UiUtils.getString(281), Command.OK, 1);
        deleteLabelCommand = new Command(UiUtils.getString(191), Command.OK, 1);
        deleteCommand = new Command(UiUtils.getString(278), Command.OK, 1);
        confirmCommand = new Command(UiUtils.getString(106), Command.OK, 1);
        deleteLabelCommand2 = new Command(UiUtils.getString(88), Command.OK, 1);
        importCommand = new Command(UiUtils.getString(53), Command.OK, 1);
        okCommand = new Command(UiUtils.getString(74), Command.BACK, 1);
        selectCommand = new Command(UiUtils.getString(29), Command.BACK, 1);
        closeCommand = new Command(UiUtils.getString(121), Command.BACK, 1);
        exportCommand = new Command(UiUtils.getString(348), Command.OK, 1);
        previousCommand = new Command(UiUtils.getString(214), Command.BACK, 1);
        addLabelCommand2 = new Command(UiUtils.getString(153), Command.OK, 1);
        actionCommand = new Command(UiUtils.getString(154), Command.OK, 1);
        infoCommand = new Command(UiUtils.getString(60), Command.OK, 1);
        detailSelectCommand = new Command(UiUtils.getString(155), Command.OK, 1);
        nextCommand2 = new Command(UiUtils.getString(103), Command.OK, 1);
        optionsCommand = new Command(UiUtils.getString(222), Command.OK, 1);
        nextCommand = new Command(UiUtils.getString(52), Command.BACK, 1);
        detailsCommand = new Command(UiUtils.getString(29), Command.BACK, 1);
        gotoCommand = new Command(UiUtils.getString(342), Command.BACK, 1);
        clearCommand = new Command(UiUtils.getString(251), Command.OK, 1);
        takePhotoCommand = new Command(UiUtils.getString(244), Command.BACK, 1);
    }

    // Steps through the alert stages 85..88, raising the next one whose setting and flag are on
    public final synchronized void checkPending() {
        // Only one event is raised per call, since each branch returns. Stage 85 keeps cursorX
        // unchanged, and the <= tests let a later stage take over from an earlier one. For
        // example, with cursorX 85, setting 5 off and setting 3 on with hasFile set, cursorX jumps
        // to 87 and event 6 is raised.
        if (readSetting(4) == 1 && cursorX == 85 && hasLocation) {
            connection.raiseEvent((short) 206, 2, 1, false);
            return;
        }
        if (readSetting(5) == 1 && cursorX <= 86 && isDirty) {
            cursorX = 86;
            connection.raiseEvent((short) 206, 4, 1, false);
            return;
        }
        if (readSetting(3) == 1 && cursorX <= 87 && hasFile) {
            cursorX = 87;
            connection.raiseEvent((short) 206, 6, 1, false);
            return;
        }
        if (readSetting(7) == 1 && cursorX <= 88 && hasGroups) {
            cursorX = 88;
            connection.raiseEvent((short) 206, 3, 1, false);
            return;
        }
        // Reached when no stage applies; cursorX keeps its last value.
        cursorY = 4;
    }

    private String getStatusText() {
        // Maps stage 85 to string 206, 86 to 344, 87 to 141 and 88 to 18; any other value gives
        // null.
        if (cursorX == 85) {
            return UiUtils.getString(206);
        }
        if (cursorX != 86) {
            if (cursorX == 87) {
                return UiUtils.getString(141);
            }
            if (cursorX == 88) {
                return UiUtils.getString(18);
            }
            return null;
        }
        return UiUtils.getString(344);
    }

    public final void sendContactList() {
        // The two commands go first, then one sendContact per carousel item, in carousel order and
        // always with flag 1.
        connection.sendCommand((short) 713);
        connection.sendCommand((short) 716);
        Vector items = contactCarousel.getItems();
        for (int i = 0; i < items.size(); i++) {
            connection.sendContact(((ChatItem) items.elementAt(i)).id, (byte) 1);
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

    public final void rebuildFavorites() {
        cardView.clear();
        for (int i = 0; i < favoriteIds.size(); i++) {
            // favoriteIds must hold Integer objects; any other element fails this cast.
            int id = ((Integer) favoriteIds.elementAt(i)).intValue();
            cardView.add(new ListItem(id));
        }
    }

    private void rebuildCache() {
        cacheList.clear();
        // Keeps the order of contactItems. A found entry with data uses that data; without data it
        // uses its first frame. If it has neither, the word is skipped. A word with no entry still
        // gets an item that carries only the word.
        for (int i = 0; i < contactItems.size(); i++) {
            CachedEntry entry = findEntry(contactItems.elementAt(i).toString());
            if (entry != null) {
                if (entry.data == null) {
                    if (entry.dataFrames != null) {
                        cacheList.add(new ListItem(entry.title, entry.name, entry.dataFrames[0]));
                    }
                } else {
                    cacheList.add(new ListItem(entry.title, entry.name, entry.data));
                }
            } else {
                cacheList.add(new ListItem(null, contactItems.elementAt(i).toString(), null));
            }
        }
    }

    public final void showMessage(String msg, boolean urgent) {
        // A non-urgent call shows the notice first; the message is sent in both cases.
        if (!urgent) {
            showNotice(UiUtils.getString(170));
        }
        connection.sendMessage(msg, false);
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

    public final void setData(byte[] data, String type) {
        // Only one ListItem runs at a time; data arriving while the previous item is not done is
        // dropped, not queued.
        if (responseRecord == null || responseRecord.isDone()) {
            responseRecord = new ListItem(data);
            responseRecord.start();
        }
    }

    public final void repaintWithFlag(int flag) {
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
        if (!connection.isPending((short) 922)) {
            connection.sendText(text);
        }
    }

    public final synchronized void setPending(String number, int timeout) {
        // Both this method and clearPending are synchronized on the canvas, so checking and
        // setting pendingUrl cannot interleave with its reset. Nothing is requested while
        // Connection.active is false.
        if (pendingUrl == null && Connection.active) {
            pendingUrl = number;
            connection.request(number, timeout);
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
        pendingUrl = null;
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
                if (entry.data == null) {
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
    private String matchWords(String text, String result) {
        // Locks contactItems and then excludedWords, the same order setWordLists uses, though it
        // takes them one at a time.
        synchronized (contactItems) {
            synchronized (excludedWords) {
                if (result == null) {
                    result = null;
                }
                // Every start position is tried. Earlier words in a list win, and a match skips
                // past the word: i gains its length minus one before the loop's own increment.
                for (int i = 0; i < text.length(); i++) {
                    boolean found = false;
                    int j = 0;
                    while (j < contactItems.size()) {
                        String word = contactItems.elementAt(j).toString();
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
                        while (k < excludedWords.size()) {
                            String word = excludedWords.elementAt(k).toString();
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

    public final void setWordLists(String words, String excluded) {
        synchronized (contactItems) {
            contactItems.removeAllElements();
            if (words != null) {
                // Each list is trimmed and split on single spaces, and replaces the old contents
                // completely; null leaves the list empty.
                String trimmed = words.trim();
                int end;
                for (int start = 0; start < trimmed.length(); start = end + 1) {
                    end = trimmed.indexOf(" ", start);
                    if (end == -1) {
                        end = trimmed.length();
                    }
                    contactItems.addElement(trimmed.substring(start, end));
                }
            }
        }
        synchronized (excludedWords) {
            excludedWords.removeAllElements();
            if (excluded != null) {
                String trimmed = excluded.trim();
                int end;
                for (int start = 0; start < trimmed.length(); start = end + 1) {
                    end = trimmed.indexOf(" ", start);
                    if (end == -1) {
                        end = trimmed.length();
                    }
                    excludedWords.addElement(trimmed.substring(start, end));
                }
            }
        }
        // cacheList is derived from contactItems, so it is rebuilt after each change.
        rebuildCache();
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
}
