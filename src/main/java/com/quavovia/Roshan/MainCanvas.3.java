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
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.Carousel;
import unnamed.ConversationList;
import unnamed.ChatItem;
import unnamed.Menu;
import unnamed.ChatSession;
import unnamed.BuddyList;
import unnamed.ScrollableMenu;

/**
 * The main Canvas class, called from the Main MIDlet class
 */

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys 
{
	/**
	 * Shared static flags. buildOptionsMenu adds an entry only while hasLocation, dirty, hasFile
	 * or hasGroups is false, and buildContactMenu needs hasPhotos, hasNote, expandEnabled or
	 * editing to be true for its matching entry.
	 */
	public static boolean editing, dirty, compactView, 
		hasLocation, hasNote, hasFile, busy, expandEnabled, hasPhotos, hasGroups;

	/**
	 * screenId is set to 15 by showLoginForm and to 41 by handleBackLevel. currentMenuId 33 adds
	 * an extra first entry in buildListMenu, and handleBackLevel sets it to 14 before connecting.
	 */
	public static int maxItems, screenId, currentMenuId, canvasWidth, contentWidth, avatarSize, flushCount, drainCount, pageIndex;

    public static int clientVersion; 
    /**
     * When this is 1, handleBackLevel shows a notification at back level 2 instead of connecting
     * to defaultHost.
     */
    public static byte colorMode;

    /**
     * At back level 2, handleBackLevel acts only if currentText or defaultHost is non-null;
     * showHome stores its destination in filterText.
     */
    public static String currentText, defaultHost, filterText, statusText;

    /**
     * In userSettings, key 1 holds the user name, which is also written to store "37". Key 2 holds
     * the password, key 8 the remember flag, and saveProfile adds key 6.
     */
    public static ChatItem activeItem, activeForm, savedProfile, userSettings;

    public static Font labelFont, boldFont, largeBoldFont;

    public static Graphics offscreenGraphics;

    public static Hashtable imageCache;

	public static Image splashImage;

    private static int timerRef;

    private static String[] stringTable;

    /**
     * True from the first beginPaint until endPaint brings focusIndex2 back to zero or below; it
     * makes sure only the first nested begin calls notify.
     */
    private static boolean busy2;
	
	public ConversationList conversationList;
	public Carousel chatView;
	public ChatSession chatSession;
	public BuddyList buddyList;
	public ScrollableMenu loginForm;

    public ChatItem activeChat, pendingEntry;    
    public Hashtable entryCache;
    public Vector alertItems;
    public Vector alertQueue;
    public int cursorX, cursorY;

    private Command backCommand5, addCommand2;
    private Main midlet;
    private Carousel cardView;
    /**
     * popHistory locks the canvas but peekHistory locks this vector, so the two calls do not
     * exclude each other.
     */
    private Vector historyStack;
	private boolean dirty3;
    /**
     * Nesting count for beginPaint and endPaint, read and written only under the canvas lock.
     */
    private int focusIndex2;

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
        // clearPairRecords runs first so that the two adds below start a new pair rather than
        // extending an old one.
        clearPairRecords();
        try 
        {
            store = CalraRel.openRecordStore("32", true, "com.quavovia.Roshan.g");
            byte[] bytes = String.valueOf(first).getBytes();
            // The int is added before the long, so readPairRecord(1) and readPairRecord(2) return
            // them in that order as text.
            store.addRecord(bytes, 0, bytes.length);
            byte[] bytes2 = String.valueOf(second).getBytes();
            store.addRecord(bytes2, 0, bytes2.length);
        } 
        catch (Exception e) 
        {
            // On any failure the partly written pair is cleared again and the caller gets false.
            clearPairRecords();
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
    public static void saveLoginData(ChatItem data) 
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
            byte[] user = userSettings.getString((short) 1).getBytes();
            store.addRecord(user, 0, user.length);
        } 
        catch (Exception e) {} 
        finally 
        {
            closeStore(store);
        }
    }

    public final boolean saveProfile(ChatItem profile) 
    {
        RecordStore store = null;
        boolean saved = true;
        try 
        {
            // Deleting the store first leaves the new profile as its only record.
            CalraRel.deleteRecordStore("45", "com.quavovia.Roshan.g");
        } 
        catch (Exception e) {}
        
        try 
        {
            byte[] bs = profile.toBytes();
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
        
        // The in-memory profile and userSettings key 6 are updated only after the store write
        // succeeds, and the settings are then persisted to store "46".
        if (saved) 
        {
            savedProfile = profile;
            userSettings.add(new ChatItem((short) 6, profile.getString((short) 1)));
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
        java.io.DataInputStream dis = null;
        Object[] temp = new Object[2];
        
        try {
        
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            inputStream = bais;
            dis = new DataInputStream(bais);
            
            int sourceLength = dis.readInt();
            // A length that is negative or larger than the bytes left throws; for example, 500
            // with 300 bytes remaining goes to the catch.
            checkBlockLength(sourceLength, dis);
            
            /* Create the destination so we can create the Image object */
            byte[] araiData = new byte[sourceLength];
            // Because the length was checked against available(), a ByteArrayInputStream fills the
            // whole buffer in this single read.
            dis.read(araiData, 0 , sourceLength);
            
            /* Create the image object from araiData */
            temp[0] = Image.createImage(araiData, 0, araiData.length);
            
            // Read the second block
            sourceLength = dis.readInt();
            checkBlockLength(sourceLength, dis);
            
            araiData = new byte[sourceLength];
            dis.read(araiData, 0 , sourceLength);
            
            /* Wrap the second block as a stream */
            temp[1] = new ByteArrayInputStream(araiData);
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (dis != null) dis.close();
            } catch (Exception e) {}
        }
        return temp;
    }
    
    /**
     * Expects an int count followed by that many length-prefixed image blocks. It returns the
     * decoded images in order, or null on any failure.
     */
    public static Image[] parseImageArray(byte[] imageData) {
        InputStream inputStream = null;
        java.io.DataInputStream dis = null;
        
        try {
        
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            inputStream = bais;
            dis = new DataInputStream(bais);
            
            int read = dis.readInt();
            // Each entry needs at least its 4-byte length, so the count is capped at
            // available()/4; with 20 bytes left, at most 5 images are accepted.
            if (read < 0 || read > dis.available() / 4) throw new java.io.IOException();
            
            Image[] temp = new Image[read];
            
            for (int c = 0; c <read; c++) 
            {
                int sourceLength = dis.readInt();
                checkBlockLength(sourceLength, dis);
                
                /* Create the destination so we can create the Image object */
                byte[] araiData = new byte[sourceLength];
                dis.read(araiData, 0 , sourceLength);
                
                /* Create the image object from araiData */
                temp[c] = Image.createImage(araiData, 0, araiData.length);
            }
            
            return temp;
            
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
    private static void checkBlockLength(int length, DataInputStream dis) throws java.io.IOException 
    {
        if (length < 0 || length > dis.available()) throw new java.io.IOException();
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
    
    private static Menu buildOptionsMenu(boolean home, String title) 
    {
    	// Each entry, with ids 85 to 88, is shown only while its matching flag is false, so the
    	// menu can be empty.
    	Menu form = new Menu(27, title);
        if (!hasLocation)
            form.addItem(-1, UiUtils.getString(206), (byte) 1, null, 85, false, null);
        
        if (!dirty)
            form.addItem(-1, UiUtils.getString(344), (byte) 1, null, 86, false, null);
        
        if (!hasFile)
            form.addItem(-1, UiUtils.getString(141), (byte) 1, null, 87, false, null);
        
        if (!hasGroups)
            form.addItem(-1, UiUtils.getString(18), (byte) 1, null, 88, false, null);
            
        form.build();
        
        return form;
    }

    private static Menu addDefaultItems(Menu form) 
    {
        int style;
        // Config.singleLineMenus picks style 1, otherwise style 2. The last item always uses style
        // 1.
        if (Config.singleLineMenus) style = 1;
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
		this.loginForm = new ScrollableMenu(UiUtils.getString(183), screenId, null, null);
		
		// Prefill the saved credentials only when they are to be remembered
		boolean remembered = userSettings.getInteger((short) 8).intValue() == 1;
		ScrollableMenu form = this.loginForm;
		String user = remembered ? userSettings.getString((short) 1) : null;
		String password = remembered ? userSettings.getString((short) 2) : null;
		form.setFields(user, password);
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
        
        if (saved != null && (userSettings.getString((short) 1) == null || 
                !userSettings.getString((short) 1).equals(saved))) return false;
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
            // Every call is counted, even when busy2 is already set, so each must be matched by
            // one endPaint.
            focusIndex2++;
            if (busy2) return;

            // Only the first request wakes a waiting thread
            busy2 = true;                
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
    		// clientVersion is 1; otherwise level 0 falls through to the next check.
    		if (backLevel == 0 && readSetting(10) == 2 && clientVersion == 1) 
    		{
                addNotification(UiUtils.getString(354), 20, UiUtils.getString(152), screenId, 1, -1);
                return;
            }
    		
    		// Levels 0 and 1 while not busy switch to screen 41 and reset dirty3.
    		if (backLevel <= 1 && !busy) 
    		{
                screenId = 41;
                dirty3 = false;
            } 
    		else if (backLevel <= 2 && (currentText != null || defaultHost != null)) 
    		{
    			if (colorMode == 1) {
	                addNotification(currentText, 14, UiUtils.getString(21), screenId, 1, -1);    
	                compactView = true;
	                return;
    			}
                // The menu id is set before connectToUrl, which repaints using the current state.
                currentMenuId = 14;
    			connectToUrl(defaultHost, null, false, true);
            } 
    		else if (backLevel <= 3) 
    		{
    	        clearItems();
    	        cursorY = 1;
    	        cursorX = 85; 
    	        checkPending();
            }
    	}
    }

    private void showHome(String dest) 
    {
		// When busy, the current buddy becomes activeChat and a text box is opened, with dest kept
		// in filterText for later use. Otherwise a notification is shown and a full repaint is
		// requested.
		if (busy) 
		{
			activeChat = buddyList.findItem(buddyList.currentKey());
            pendingEntry = null;
            
            clearItems();
			showTextBox(UiUtils.getString(301), "", 160, 0, 1);
			filterText = dest;
		} 
		else 
		{
			addNotification(UiUtils.getString(7), 23, UiUtils.getString(152), screenId, 3, -1);
			repaintWith(Integer.MAX_VALUE);
		}
	}
	
    public final void connectToUrl(String url, String uuid, boolean closeExisting, boolean processLinks) 
    {
        CalraRel.out.println("URL:" + url);
        // URLs not starting with "P" have their spaces encoded before use.
        if (!url.startsWith("P")) url = UiUtils.encodeSpaces(url);
        
        // An index of -1 means no matching conversation yet, so one is added with type 7, and the
        // method returns early if that fails. An existing one is removed first only when
        // closeExisting is set.
        int t = conversationList.findIndex();
    	if (t == -1) 
        {
            if (!conversationList.tryAdd(7, null, closeExisting)) return;
    		conversationList.findIndex();
    	} 
        else if (closeExisting) conversationList.removeAt(t);
 
    	chatSession.openChat(url, uuid, false, processLinks);
        
        clearItems();
       
        repaintWith(Integer.MAX_VALUE);
    }
    
    /**
     * Joins the names of the selected chat-view items, each followed by a space; for example, two
     * selected items give "ann bob ". With nothing selected, an empty string is saved.
     */
    public final void joinSelectedNames() 
    {
        String saved = "";
        
        Vector labels = chatView.getItems();
        for (int counter=0; counter<labels.size(); counter++)
        {
            ChatItem container = ((ChatItem)labels.elementAt(counter));
            if (container.selected) 
            {
                if (saved.length() > 0) saved += container.name + " ";
                else saved = container.name + " ";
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

        Vector items = buddyList.getItems();
        for (int c = 0; c<items.size(); c++)
            form.addItem(-1, ((ChatItem)items.elementAt(c)).title, (byte) 1, null, ((ChatItem)items.elementAt(c)).itemId, false, null);

        form.build();
        return form;
    }
    
    private static Menu buildContactMenu(ChatItem t) 
    {
    	Menu form = new Menu(25, UiUtils.getString(237));
        
        // Each media entry needs the field to be present and its type to be other than 99. All but
        // the first also need a feature flag; the entry ids are 1, 4, 6, 8 and 5.
        if (t.photo != null && t.photoType != 99)
            form.addItem(-1, UiUtils.getString(63), (byte) 1, null, 1, false, null);
        
        if (hasPhotos && t.thumb != null && t.thumbType != 99)
            form.addItem(-1, UiUtils.getString(64), (byte) 1, null, 4, false, null);
        
        if (hasNote && t.avatar != null && t.avatarType != 99)
            form.addItem(-1, UiUtils.getString(68), (byte) 1, null, 6, false, null);
        
        if (expandEnabled && t.file != null && t.fileType != 99)
            form.addItem(-1, UiUtils.getString(62), (byte) 1, null, 8, false, null);
        
        if (editing && t.location != null && t.locationType != 99)
            form.addItem(-1, UiUtils.getString(61), (byte) 1, null, 5, false, null);
            
        form.build();
        return form;
    }

    public final void endPaint() 
    {
        synchronized (this) 
        {
        	// With two begins followed by two ends, the count goes 1, 2, 1, 0, and busy2 is
        	// cleared only at 0.
        	focusIndex2--;
	        if (focusIndex2 <= 0) busy2 = false;
        }
    }

    /**
	 * Remove the top entry of the history stack
	 */
	private void popHistory() 
	{
		synchronized (this) 
		{
			// The stack must not be empty; removeElementAt(-1) throws
			// ArrayIndexOutOfBoundsException.
			historyStack.removeElementAt(historyStack.size() - 1);
		}
	}

	private ChatItem peekHistory() 
	{
		synchronized (historyStack) 
		{
			// Returns the top entry without removing it, or null when the stack is empty.
			if (historyStack.size() > 0) return (ChatItem) historyStack.elementAt(historyStack.size() - 1);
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
}
