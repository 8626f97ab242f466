package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.Animation;
import unnamed.BuddyList;
import unnamed.ChatItem;
import unnamed.ChatView;
import unnamed.ConversationList;
import unnamed.DownloadTask;
import unnamed.ListItem;
import unnamed.ListScreen;
import unnamed.Menu;
import unnamed.Panel;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{

    private static String[] menuLabels;

    public static boolean chatVisible;

    public static int bottomLimit;

    public static int activeMenu2;

    public static byte colorMode;

    public static ChatItem activeItem;

    public static Font labelFont;

    public static Graphics drawContext;

    public static Hashtable imageCache;

    public static boolean expandEnabled;

    public static String longValue;

    public static int clientVersion;

    public static ChatItem currentEntry;

    public static Font boldFont;

    public static int canvasWidth;

    public static boolean loginPending;

    public static ChatItem draftEntry;

    public static Font labelFont2;

    public static boolean syncPending;

    public static int canvasHeight;

    public static ChatItem activeForm;

    public static boolean uploadPending;

    public static int bottomBarHeight;

    public static String filterText;

    public static int fontHeight;

    public static String currentUser;

    public static int commandCount;

    public static int columnCount;

    public static int avatarSize;

    public static int keyCode;

    public static int listIndex;

    public static int maxItems;

    public static int flushCount;

    public static int barLeft;

    public static int contentWidth;

    public static int screenId;

    private int focusIndex;

    private int focusIndex2;

    private int captureStep;

    private Main midlet;

    private DownloadTask dataModel;

    private Animation animation;

    private ListItem selectedItem;

    private IonData dispatcher;

    private TextBox textBox;

    private Thread worker;

    private Command[] activeCommands;

    private Panel activePanel;

    private String draftText;

    private Vector contactItems;

    private Vector excludedWords;

    private Vector historyStack;

    private boolean dirty;

    private boolean dragging;

    private boolean active;

    private boolean command;

    public Vector contacts;

    public Vector demoItems;

    public long timestamp;

    public Form parameterForm;

    public FakeDisplay display;

    public Vector attachments;

    public ListScreen signInForm;

    public Panel mainPanel;

    public ChatView chatView;

    public BuddyList buddyList;

    public ConversationList pane;

    public Vector narrative;

    public Hashtable entryCache;

    public ListScreen rosterForm;

    public Menu currentMenu;

    public Vector buddyItems;

    public Panel secondaryPanel;

    public Vector profileItems;

    public Vector groupList;

    public Vector blockedUsers;

    public Vector appointmentItems;

    public Vector emoticons;

    public Vector juncture;

    public Vector alertItems;

    public Vector alertQueue;

    public Vector blockedItems;

    public boolean visible;

    public boolean paused;

    public boolean autoRefresh;

    public boolean refreshPending;

    public boolean disconnected;

    public int viewMode;

    public int lastSelectedIndex;

    public int pictureMode;

    public int cursorX;

    public int cursorY;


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
        textInput = new StringBuffer().append("CT:").append(clientVersion).append(":").append(textInput).toString();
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
            return UiUtils.getImage(132);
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
                        trimRecordStore();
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
                        trimRecordStore();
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


    public MainCanvas(Main mainFromUser)
    {
        pane = null;
        buddyList = null;
        viewMode = 1;
        dispatcher = null;
        chatView = null;
        visible = true;
        paused = false;
        autoRefresh = true;
        refreshPending = false;
        focusIndex = -1;
        draftText = null;
        signInForm = null;
        rosterForm = null;
        cursorX = 1;
        focusIndex2 = 0;
        disconnected = false;
        secondaryPanel = null;
        activePanel = null;
        selectedItem = null;
        cursorY = 0;
        animation = null;
        dataModel = null;
        dirty = true;
        dragging = false;
        active = false;
        captureStep = 1;
        command = false;
        midlet = mainFromUser;
        longValue = midlet.getAppProperty("MIDlet-Version");
        int nResolution = readSetting(10);
        clientVersion = 2;
        if (nResolution == 1)
        {
            clientVersion = 1;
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
        activeForm = settings;
        activeItem = loadSettings(false);
        draftEntry = loadLanguage(false);
        lastSelectedIndex = 99;
        pictureMode = 99;
        entryCache = new Hashtable();
        activeCommands = new Command[2];
        contactItems = new Vector();
        excludedWords = new Vector();
        historyStack = new Vector();
        blockedItems = new Vector();
        imageCache = new Hashtable();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        drawContext = Image.createImage(1, 1).getGraphics();
        drawContext.setFont(Font.getFont(64, 0, 8));
        listIndex = getTextBaseline(drawContext);
        labelFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        Font.getFont(64, 0, 0);
        labelFont2 = Font.getFont(64, 0, 16);
        columnCount = labelFont.stringWidth("...");
        activeMenu2 = boldFont.stringWidth("...");
        labelFont.stringWidth("(25/25)");
        avatarSize = boldFont.stringWidth("(25/25)");
        keyCode = labelFont.stringWidth(" ");
        bottomBarHeight = listIndex + 6 + 3;
        bottomLimit = canvasHeight - bottomBarHeight;
        barLeft = listIndex + 6;
        fontHeight = bottomLimit - 4;
        commandCount = canvasWidth - 4;
        if (drawContext.getFont().getHeight() > 5)
        {
            maxItems = drawContext.getFont().getHeight();
        }
        else
        {
            maxItems = drawContext.getFont().getBaselinePosition() + 3;
        }
        attachments = new Vector();
        narrative = new Vector();
        buddyItems = new Vector();
        profileItems = new Vector();
        contacts = new Vector();
        groupList = new Vector();
        blockedUsers = new Vector();
        appointmentItems = new Vector();
        demoItems = new Vector();
        emoticons = new Vector();
        juncture = new Vector();
        parameterForm = new Form(UiUtils.getString(130));
        contentWidth = (getTextBaseline(drawContext) + 6 << 1) - 2;
        flushCount = readSetting(12);
        alertItems = new Vector();
        alertQueue = new Vector();
        display = FakeDisplay.getDisplay(midlet);
        showProgress(4, UiUtils.getString(177));
        worker = new Thread(this);
        worker.start();
    }


    public static ChatItem loadSettings(boolean isSync)
    {
        RecordStore recordStore = null;
        ChatItem settings = null;
        if (!isSync && verifyStoredHash())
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
        if (language != null && activeForm.getString((short) 6).equals(language.getString((short) 1)))
        {
            activeForm.put(new ChatItem((short) 6, language.getString((short) 1)));
        }
        else
        {
            activeForm.put(new ChatItem((short) 6, "en-US"));
            language = loadResource("en-US");
        }
        saveSettings();
        return language;
    }


    private void signIn(String username, String password)
    {
        buddyList.reset();
        currentMenu = new Menu(this, 5, UiUtils.getString(83));
        currentMenu.show();
        if (username.toLowerCase().equals(activeForm.getString((short) 1)))
        {
            if (readStringRecord(1) != null && (!buddyList.isLoaded() || !buddyList.isComplete()))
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
                pane.clear();
            }
            catch (Exception ignored)
            {
            }
        }
        screenId = 10;
        dispatcher.login(username, password);
        repaintWith(Integer.MAX_VALUE);
    }


    public final synchronized void resetSession(boolean isLoggedOut)
    {
        if (IonData.connected)
        {
            releasePending();
            clearItems();
            pane.showView(pane.currentView);
            disconnected = true;
            IonData.connected = false;
            loginPending = false;
            syncPending = false;
            chatVisible = false;
            uploadPending = false;
            pictureMode = lastSelectedIndex;
            lastSelectedIndex = 99;
            dispatcher.sendQueue.removeAllElements();
            dispatcher.receiveQueue.removeAllElements();
            dispatcher.clearQueues();
            dispatcher.state = 1;
            dispatcher.sessionId = null;
            buddyList.setAllOffline();
            ConversationList conversationList = pane;
            String statusMsg = UiUtils.getString(102);
            synchronized (conversationList.items)
            {
                for (int i = 0; i < conversationList.items.size(); ++i)
                {
                    switch (((ListItem) conversationList.items.elementAt(i)).type)
                    {
                        case 4:
                        case 5:
                            ((ListItem) conversationList.items.elementAt(i)).chat.addMessage(2, null, statusMsg, null, (short) 6, -1, 16711680, null);
                            ((ListItem) conversationList.items.elementAt(i)).chat.active = false;
                            break;
                        case 3:
                        case 6:
                            ((ListItem) conversationList.items.elementAt(i)).chat.addMessage(2, null, statusMsg, null, (short) 6, -1, 16711680, null);
                            break;
                        default:
                            break;
                    }
                }
            }
            mainPanel.invalidated = true;
            chatView.reset();
            if (isLoggedOut)
            {
                currentMenu = new Menu(this, 5, UiUtils.getString(265));
                currentMenu.show();
                dispatcher.reconnecting = true;
                dispatcher.reconnectTimer = new Timer();
                dispatcher.reconnectTimer.schedule(new DispatchTask(dispatcher), dispatcher.reconnectDelay);
            }
            dispatcher.refresh();
            display.setCurrent(this);
            repaintWith(Integer.MAX_VALUE);
        }
    }


    public void keyRepeated(int i)
    {
        CalraRel.globalKeyRepeated(this, i);
    }


    public void keyPressed(int i)
    {
        CalraRel.globalKeyPressed(this, i);
    }

}
