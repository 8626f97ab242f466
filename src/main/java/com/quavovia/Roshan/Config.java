/*
 * Network dispatcher of MainCanvas. It keeps the
 * session with the chat server: requests from the canvas are queued as ChatItem packets and sent
 * by this thread, replies and server pushes come back through receiveQueue and are handed to the
 * canvas, the buddy list and the conversations. A packet is a ChatItem container keyed by its code
 * whose child 0 repeats the code and children 1..n carry the arguments in call order; replies
 * carry 100 (result, 0 = ok) and 101 (error text). On the wire each packet is an int length and
 * its toBytes(). Transport 2 is a socket (optionally to the host:port proxy), 1 is HTTP POST with
 * polling (optionally through the URL proxy). The server address is the app property Chat-Server;
 * the site's addresses (http://www.site.example/...) point at the app property Web-Base.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import calrarel.io.FakeConnector;

import unnamed.BuddyList;
import unnamed.CachedEntry;
import unnamed.Carousel;
import unnamed.ChatItem;
import unnamed.ConversationList;
import unnamed.Menu;
import unnamed.ScrollableMenu;

public class Config extends Thread {
    /** Signed in: menus enabled, requests allowed. */
    public static boolean enabled;
    /** URL proxy for HTTP ("http://host/"), host:port proxy for the socket. */
    public static String proxyUrl;
    public static String proxyHost;
    public static String proxyPort;

    /** 1 = no link, 2 = link open (handshake sent). */
    public int state = 1;
    public String sessionInfo;
    public Vector sendQueue = new Vector();
    public Vector receiveQueue = new Vector();
    public Vector leftRooms = new Vector();
    public Vector leftGroupChats = new Vector();
    public boolean reconnecting;
    /** Signed out with a sign-in pending (reconnect). */
    public boolean busy;
    public boolean refreshing;
    public Timer reconnectTimer;
    public long reconnectDelay = 2000;

    private MainCanvas canvas;
    private Main midlet;
    private BuddyList buddyList;
    private ConversationList conversationList;
    /** Codes of the requests waiting for their reply. */
    private Hashtable outstanding = new Hashtable();
    private String user;
    private String password;
    private Connection link;
    private DataOutputStream out;

    public Config(MainCanvas canvas, Main midlet, BuddyList buddyList, ConversationList conversationList) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.buddyList = buddyList;
        this.conversationList = conversationList;
    }

    // ---- requests ------------------------------------------------------------------------

    public void login(String user, String password) {
        this.user = user;
        this.password = password;
        send(1001, new Object[] {user, password, new Integer(canvas.signInStatus)});
    }

    /** 2 handshake, 300 logout, 905 external-account settings, 713/716 rooms directory. */
    public void sendRequest(short code) {
        if (code == 2) {
            // a handshake goes over a new link, made with the connection settings as they are now
            close();
        }
        send(code, new Object[0]);
    }

    /** 204/205 verification, 704/707/753/754 rooms and group chats. */
    public void sendCommand(short code, String arg) {
        send(code, new Object[] {arg});
    }

    /** 406 delete contact, 409 delete group. */
    public void sendCommand(short code, int id) {
        send(code, new Object[] {new Integer(id)});
    }

    public boolean awaitsReply(short code) {
        return outstanding.containsKey(new Integer(code));
    }

    /** Reloads the rooms directory. */
    public void reloadRooms() {
        sendRequest((short) 713);
        sendRequest((short) 716);
    }

    public void requestRoomPage(int id, byte mode) {
        send(1020, new Object[] {new Integer(id), new Integer(mode)});
    }

    /** Joins a chat room. */
    public void joinRoom(String room, boolean quiet) {
        leftRooms.removeElement(room);
        send(1021, new Object[] {room, new Integer(quiet ? 1 : 0)});
    }

    /** Private message (type 9 = note to a contact who is not online). */
    public void sendMessage(short imType, String to, int cid, String text, byte[] data, short contentType, int style) {
        send(1002, new Object[] {new Integer(imType), to, new Integer(cid), text, data, new Integer(contentType), new Integer(style)});
    }

    public void sendRoomMessage(short imType, String room, String text, int kind, byte[] data, short contentType, int style) {
        send(1022, new Object[] {new Integer(imType), room, text, new Integer(kind), data, new Integer(contentType), new Integer(style)});
    }

    public void sendText(String text) {
        send(922, new Object[] {text});
    }

    /** Asks for a missing resource (emoticon or image) by name. */
    public void requestResource(String name, int timeout) {
        send(1023, new Object[] {name, new Integer(timeout)});
    }

    /** 206 sign in to / 302 sign out of an external account. */
    public void toggleService(short code, int service, int value, boolean quiet) {
        send(code, new Object[] {new Integer(service), new Integer(value)});
    }

    public void sendSettings(byte mode) {
        ChatItem p = packet(906);
        p.put(canvas.networkSettings);
        post(p);
    }

    public void changeStatus(int presence, int old) {
        send(1003, new Object[] {new Integer(presence), new Integer(old)});
    }

    public void setStatusMessage(String text, String old) {
        send(1004, new Object[] {text, old});
    }

    public void setDisplayPicture(String id, String old) {
        send(1024, new Object[] {id, old});
    }

    public void uploadPhoto(short kind, byte[] data, short protocol, byte mode) {
        send(1025, new Object[] {new Integer(kind), data, new Integer(protocol), new Integer(mode)});
    }

    /** Creates a contact group. */
    public void addGroup(String name) {
        send(1006, new Object[] {name});
    }

    /** Renames a contact group. */
    public void renameGroup(String name, int groupId) {
        send(1007, new Object[] {name, new Integer(groupId)});
    }

    /** Invites a friend to the service by phone. */
    public void inviteByPhone(String number, String name) {
        send(1026, new Object[] {number, name});
    }

    /** Adds a contact: by user name (a contact request) or by phone number. */
    public void addContact(String name, String phone, String user, String detail, String code, String label, String note, int groupId, boolean share, String extra) {
        send(1005, new Object[] {name, phone, user, detail, code, label, note, new Integer(groupId), new Integer(share ? 1 : 0), extra});
    }

    public void updateContact(String name, String phone, String user, String detail, String code, String label, String note, int contactId, int groupId) {
        send(1008, new Object[] {name, phone, user, detail, code, label, note, new Integer(contactId), new Integer(groupId)});
    }

    public void moveContact(int contactId, int groupId) {
        send(1009, new Object[] {new Integer(contactId), new Integer(groupId)});
    }

    public void respondToAlert(byte accept, int id) {
        send(1010, new Object[] {new Integer(accept), new Integer(id)});
    }

    /** Answer to a contact request: allow, then the two options of view 53. */
    public void answerContactRequest(String handle, byte allow, byte addBack, byte blockRequests) {
        send(1013, new Object[] {handle, new Integer(allow), new Integer(addBack), new Integer(blockRequests)});
    }

    /** Blocks (true) or unblocks a user. */
    public void setBlocked(String name, boolean block) {
        send(1011, new Object[] {name, new Integer(block ? 1 : 0)});
    }

    /** 706 kick, 709 mute, 710 unmute a room participant. */
    public void sendRoomCommand(short code, String name, String room) {
        send(code, new Object[] {name, room});
    }

    public void addToMyRooms(String room) {
        send(1027, new Object[] {room});
    }

    /** Invites a contact into the chat with contactName (or into the named chat). */
    public void inviteToChat(String contactName, String invited, String room) {
        send(1012, new Object[] {contactName, invited, room});
    }

    public void removeFromMyRooms(String room, int id) {
        send(1028, new Object[] {room, new Integer(id)});
    }

    /** 1 = subscribe to the updates feed, 0 = unsubscribe. */
    public void requestUpdate(byte on) {
        send(1029, new Object[] {new Integer(on)});
    }

    /** Signs in again after the link dropped, or asks for the contact list again. */
    public void refreshPresence() {
        refreshing = true;
        if (user != null && !enabled) {
            login(user, password);
        } else {
            send(1014, new Object[0]);
        }
    }

    public void requestHelp(int topic) {
        send(1030, new Object[] {new Integer(topic)});
    }

    public void requestSignUp() {
        send(1031, new Object[0]);
    }

    public void register(String user, String password, String phone, String token, String answer) {
        send(1032, new Object[] {user, password, phone, token, answer});
    }

    public void verifyNumber(String phone) {
        send(1033, new Object[] {phone});
    }

    public void placeCall(String destination, String source, int a, int b) {
        send(1034, new Object[] {destination, source, new Integer(a), new Integer(b)});
    }

    public void setLanguage(String code) {
        send(1015, new Object[] {code});
    }

    /** Fetches the list of language packs ("code|name|url" lines) into menu 57. */
    public void downloadLanguageList(String url) {
        fetch(url, null);
    }

    /** Fetches a language pack and makes it the language of the program. */
    public void downloadLanguage(String url) {
        fetch(url, url);
    }

    /** Fetches on a thread of its own; what came is applied on the display's thread, between paints and commands. */
    private void fetch(final String url, final String pack) {
        new Thread() {
            public void run() {
                HttpConnection c = null;
                ChatItem p = new ChatItem();
                final Menu list = new Menu(57, UiUtils.getString(172));
                String error = null;
                try {
                    c = (HttpConnection) FakeConnector.open(web(url));
                    InputStream in = c.openInputStream();
                    if (pack != null) {
                        p.read(in);
                    } else {
                        StringBuffer line = new StringBuffer();
                        for (int b = in.read(); b != -1; b = in.read()) {
                            if (b != '\n') {
                                line.append((char) b);
                                continue;
                            }
                            String[] f = UiUtils.split(line.toString(), "|");
                            list.insertItem(-1, list.getItemCount(), f[1], (byte) 1, f[0], f[2], false, null, false);
                            line.setLength(0);
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    error = UiUtils.getString(317) + e.getMessage();
                } finally {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
                final ChatItem got = error == null && pack != null ? p : null;
                final String failed = error;
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        if (failed != null) {
                            canvas.queueMenu(failed, 43, UiUtils.getString(152), MainCanvas.screenId, 2, -1);
                        } else if (got != null) {
                            canvas.saveLanguage(got);
                            canvas.createCommands();
                            canvas.clearItems();
                            canvas.removeLastQueued();
                            canvas.currentForm = null;
                            canvas.infoForm = null;
                            setLanguage(got.getStringValue((short) 1));
                        } else {
                            canvas.pushMenu(list);
                        }
                        canvas.releasePending();
                        canvas.repaintWithFlag(Integer.MAX_VALUE);
                    }
                });
            }
        }.start();
    }

    /** The site's addresses are served by the Web-Base setting (this machine). */
    private String web(String url) {
        String site = "http://www.site.example/";
        return url != null && url.startsWith(site) ? midlet.getAppProperty("Web-Base") + url.substring(site.length()) : url;
    }

    /** The user cancelled the progress popup: its late reply is ignored. */
    public void cancelRequest() {
        outstanding.clear();
    }

    public void clearOutstanding() {
        outstanding.clear();
    }

    /** Drops the link after resetSession so that the next request connects again. */
    public void disconnect() {
        close();
    }

    /** The MIDlet is destroyed: no more sign-ins, and the link is dropped. */
    public void release() {
        reconnecting = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        close();
    }

    /** Run by DispatchTask: signs in again with the stored credentials. */
    void reconnect() {
        if (reconnecting && user != null) {
            login(user, password);
        }
    }

    private static ChatItem packet(int code) {
        ChatItem p = new ChatItem((short) code);
        p.put(new ChatItem((short) 0, code));
        return p;
    }

    private void send(int code, Object[] args) {
        ChatItem p = packet(code);
        for (int i = 0; i < args.length; i++) {
            short key = (short) (i + 1);
            if (args[i] instanceof String) {
                p.put(new ChatItem(key, (String) args[i]));
            } else if (args[i] instanceof Integer) {
                p.put(new ChatItem(key, ((Integer) args[i]).intValue()));
            } else if (args[i] instanceof byte[]) {
                p.put(new ChatItem(key, (byte[]) args[i]));
            }
        }
        post(p);
    }

    private void post(ChatItem p) {
        int code = p.getInt((short) 0);
        outstanding.put(new Integer(code), p);
        synchronized (this) {
            sendQueue.addElement(p);
            notify();
        }
    }

    // ---- transport -----------------------------------------------------------------------

    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    if (receiveQueue.isEmpty() && sendQueue.isEmpty()) {
                        wait(state == 2 && http() ? 1000 : 0);
                    }
                }
                if (!sendQueue.isEmpty() && state == 1) {
                    open();
                }
                if (state == 2) {
                    if (http()) {
                        exchange();
                    } else {
                        while (!sendQueue.isEmpty()) {
                            write(out, (ChatItem) sendQueue.elementAt(0));
                            sendQueue.removeElementAt(0);
                        }
                        out.flush();
                    }
                }
            } catch (Exception e) {
                lost();
            }
            while (!receiveQueue.isEmpty()) {
                ChatItem p = (ChatItem) receiveQueue.elementAt(0);
                receiveQueue.removeElementAt(0);
                canvas.beginPaint();
                try {
                    handle(p);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                canvas.endPaint();
            }
        }
    }

    private boolean http() {
        return MainCanvas.connectionType == 1;
    }

    private String server() {
        return midlet.getAppProperty("Chat-Server");
    }

    /** Opens the link and puts the handshake in front of the queued requests. */
    private void open() throws Exception {
        if (!http()) {
            String address = proxyHost != null ? proxyHost + ":" + proxyPort : server();
            StreamConnection c = (StreamConnection) FakeConnector.open("socket://" + address, Connector.READ_WRITE, true);
            link = c;
            out = c.openDataOutputStream();
            final DataInputStream in = c.openDataInputStream();
            final Connection mine = c;
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            byte[] b = new byte[in.readInt()];
                            in.readFully(b);
                            receive(b);
                        }
                    } catch (Exception e) {
                        if (link == mine) {
                            lost();
                        }
                    }
                }
            }.start();
        }
        if (((ChatItem) sendQueue.elementAt(0)).getInt((short) 0) != 2) {
            sendQueue.insertElementAt(packet(2), 0);
        }
        state = 2;
    }

    /** One HTTP POST: the queued packets go out, the server's packets for this session come back. */
    private void exchange() throws Exception {
        String url = (proxyUrl != null ? proxyUrl + server() + "/" : "http://" + server() + "/")
                + (sessionInfo != null ? "?s=" + sessionInfo : "");
        HttpConnection c = (HttpConnection) FakeConnector.open(url, Connector.READ_WRITE, true);
        try {
            c.setRequestMethod(HttpConnection.POST);
            DataOutputStream o = c.openDataOutputStream();
            int n = sendQueue.size();
            for (int i = 0; i < n; i++) {
                write(o, (ChatItem) sendQueue.elementAt(i));
            }
            o.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            for (int i = 0; i < n; i++) {
                sendQueue.removeElementAt(0);
            }
            InputStream response = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = response.read(); b != -1; b = response.read()) {
                body.write(b);
            }
            response.close();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
            while (in.available() > 0) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                receive(b);
            }
        } finally {
            c.close();
        }
    }

    private static void write(DataOutputStream o, ChatItem p) throws IOException {
        byte[] b = p.toBytes();
        o.writeInt(b.length);
        o.write(b);
    }

    private void receive(byte[] b) throws Exception {
        ChatItem p = new ChatItem();
        p.read(new ByteArrayInputStream(b));
        synchronized (this) {
            receiveQueue.addElement(p);
            notify();
        }
    }

    private void close() {
        Connection c = link;
        link = null;
        state = 1;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /** The link failed or dropped. */
    private void lost() {
        close();
        refreshing = false;
        if (awaitsReply((short) 300)) {
            // after a logout the server's reply, queued before the link ended, ends the session
            return;
        }
        sessionInfo = null;
        sendQueue.removeAllElements();
        if (enabled) {
            canvas.resetSession(true);
            busy = true;
        } else if (reconnecting) {
            retryLater();
        } else if (!outstanding.isEmpty()) {
            // a connect or sign-in that did not get through: the connection screen offers retry
            outstanding.clear();
            canvas.releasePending();
            MainCanvas.screenId = 54;
            canvas.repaintWithFlag(Integer.MAX_VALUE);
        }
    }

    private void retryLater() {
        reconnectDelay = Math.min(reconnectDelay * 2, 300000);
        // a new timer each time: the phone's timer can sleep through a task added while it runs one
        reconnectTimer.cancel();
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new DispatchTask(this), reconnectDelay);
    }

    // ---- replies and pushes -------------------------------------------------------------

    private static int number(ChatItem p, int key) {
        return p.find((short) key) == null ? -1 : p.getInt((short) key);
    }

    private void handle(ChatItem p) {
        int code = p.getInt((short) 0);
        ChatItem request = (ChatItem) outstanding.remove(new Integer(code));
        boolean asked = request != null;
        String error = p.getStringValue((short) 101);
        if (code == 206 && canvas.serviceStep == 1) {
            // the sign-in to the external networks after login goes on with the next one
            canvas.serviceId++;
            canvas.signInNextNetwork();
        }
        if (code == 409 && asked) {
            // the confirm dialog of a group's deletion stays up until the reply
            canvas.removeLastQueued();
        }
        if (error != null) {
            // a refused sign-in ends the session; others only tell the user
            canvas.releasePending();
            if (code == 1001) {
                reconnecting = false;
                busy = false;
                canvas.releaseCurrent();
                refreshing = false;
                close();
                canvas.queueMenu(error, 12, UiUtils.getString(152), 15, 2, -1);
            } else if (asked) {
                canvas.queueMenu(error, 43, UiUtils.getString(152), MainCanvas.screenId, 2, -1);
            }
            canvas.repaintWithFlag(Integer.MAX_VALUE);
            return;
        }
        switch (code) {
            case 2:
                sessionInfo = p.getStringValue((short) 1);
                boolean first = MainCanvas.loadString("25") == null;
                if (first) {
                    // the first link that worked: the next start shows the login form
                    MainCanvas.saveString("25", sessionInfo);
                    MainCanvas.saveSetting(10, MainCanvas.connectionType);
                }
                if (asked) {
                    // first run, retry or connection form: sign in again if that was cut off
                    canvas.releasePending();
                    if (user != null) {
                        login(user, password);
                    } else if (first) {
                        MainCanvas.screenId = 43;
                    } else {
                        canvas.showLoginForm();
                    }
                }
                break;
            case 1001:
                enabled = true;
                refreshing = false;
                MainCanvas.numberVerified = number(p, 2) == 1;
                MainCanvas.accountNumber = p.getStringValue((short) 1);
                MainCanvas.avatarUrl = web(p.getStringValue((short) 4));
                MainCanvas.homeUrl = web(p.getStringValue((short) 3));
                // the newest server notice missed while signed out: 7 its text, shown, or 8 its page, opened
                MainCanvas.noticeText = p.getStringValue((short) 7);
                MainCanvas.noticePage = web(p.getStringValue((short) 8));
                MainCanvas.noticeShownAsText = (byte) (MainCanvas.noticePage == null ? 1 : 0);
                MainCanvas.callBackEnabled = number(p, 6) == 1;
                canvas.networkSettings = p.find((short) 906);
                networks(canvas.networkSettings);
                canvas.currentStatus = canvas.signInStatus;
                MainCanvas.userSettings.put(new ChatItem((short) 1, user.toLowerCase()));
                MainCanvas.userSettings.put(new ChatItem((short) 2,
                        MainCanvas.userSettings.getIntegerValue((short) 8).intValue() == 1 ? password : ""));
                MainCanvas.saveUserSettings();
                canvas.releasePending();
                // the sign-in popup (or the reconnect one) closes
                canvas.releaseCurrent();
                busy = false;
                if (reconnecting) {
                    reconnecting = false;
                    reconnectDelay = 2000;
                } else {
                    canvas.handleBackLevel(0);
                }
                break;
            case 300:
                enabled = false;
                close();
                midlet.quit();
                return;
            case 906:
                canvas.networkSettings = p.find((short) 906);
                networks(canvas.networkSettings);
                canvas.releasePending();
                if (MainCanvas.screenId == 22) {
                    // the account form was saved
                    MainCanvas.screenId = 10;
                }
                if (canvas.serviceStep == 3) {
                    // step 3: an account was removed, its dialog (30) closes
                    canvas.serviceStep = 4;
                    canvas.removeLastQueued();
                }
                break;
            case 206:
            case 302:
                // signed in to (out of) an external network: 2, 4, 6, 3 for stages 85..88
                int service = p.getInt((short) 1);
                boolean on = code == 206;
                MainCanvas.networkASignedIn = service == 2 ? on : MainCanvas.networkASignedIn;
                MainCanvas.networkBSignedIn = service == 4 ? on : MainCanvas.networkBSignedIn;
                MainCanvas.networkCSignedIn = service == 6 ? on : MainCanvas.networkCSignedIn;
                MainCanvas.networkDSignedIn = service == 3 ? on : MainCanvas.networkDSignedIn;
                break;
            case 1031:
                // the sign-up data for the registration form: number prefix, token, picture of the code
                canvas.releasePending();
                ScrollableMenu.signUpData = p;
                MainCanvas.screenId = 30;
                break;
            case 1032:
                // the new account signs in
                canvas.releasePending();
                MainCanvas.screenId = 10;
                canvas.signInStatus = MainCanvas.userSettings.getIntegerValue((short) 7).intValue() == 1 ? 99 : 1;
                login(request.getStringValue((short) 1), request.getStringValue((short) 2));
                break;
            case 1033:
            case 1026:
                // the server sent the account details (the invitation) by SMS
                canvas.releasePending();
                canvas.queueMenu(p.getStringValue((short) 1), 43, UiUtils.getString(152), code == 1026 ? 10 : 15, 2, -1);
                break;
            case 205:
                // a code went to the number: it is typed on view 41
                canvas.releasePending();
                MainCanvas.screenId = 41;
                break;
            case 204:
                MainCanvas.numberVerified = true;
                MainCanvas.accountNumber = p.getStringValue((short) 1);
                canvas.releasePending();
                canvas.queueMenu(p.getStringValue((short) 2), 18, UiUtils.getString(8), 10, 2, -1);
                break;
            case 1025:
                canvas.releasePending();
                if (request.getInt((short) 4) == 1) {
                    // the upload is the new display picture (settings key 3)
                    MainCanvas.userSettings.put(new ChatItem((short) 3, p.getStringValue((short) 1)));
                    MainCanvas.saveUserSettings();
                }
                break;
            case 1034:
                // call through the server: dial its access number, or wait for its call back
                canvas.releasePending();
                if (p.getStringValue((short) 1) != null) {
                    canvas.dialNumber(p.getStringValue((short) 1));
                }
                break;
            case 2001:
                contacts(p);
                break;
            case 1005:
            case 1008:
            case 1013:
                // a contact added or edited, a contact request answered: back to the tab shown before
                canvas.releasePending();
                conversationList.selectEntry(conversationList.selectedIndex);
                break;
            case 2012:
                // the emoticons that may appear in a text, and the text styles; an automatic
                // sign-in runs before the canvas has made its pickers (styleIds comes last)
                while (canvas.styleIds == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                canvas.setWordLists(p.getStringValue((short) 1), p.getStringValue((short) 2));
                canvas.styleIds.removeAllElements();
                String styles = p.getStringValue((short) 3);
                for (int i = 0, end; i < styles.length(); i = end + 1) {
                    end = styles.indexOf(' ', i) < 0 ? styles.length() : styles.indexOf(' ', i);
                    canvas.styleIds.addElement(Integer.valueOf(styles.substring(i, end)));
                }
                canvas.rebuildStyles();
                break;
            case 1023:
                // a picture asked for by requestResource(): the picker may ask for the next one
                canvas.storeResource(number(p, 1), p.getStringValue((short) 2), p.getStringValue((short) 3), p.getStringValue((short) 4), p.getResourceBytes((short) 5));
                canvas.clearPending();
                break;
            case 1002:
                if (p.find((short) 100) != null) {
                    // the reply to a message sent (a note to an offline contact waits under a notice)
                    canvas.releasePending();
                } else {
                    incoming(p);
                }
                break;
            case 2005:
                alert(p);
                break;
            case 2006:
                // a contact request: view 53 asks to allow it
                MainCanvas.requesterName = p.getStringValue((short) 1);
                canvas.currentForm = new ScrollableMenu(MainCanvas.requesterName, 53, p.getStringValue((short) 2), null);
                MainCanvas.screenId = 53;
                break;
            case 2008:
                // an accepted invitation: the chat with that user opens
                openChat(p.getStringValue((short) 1), 1);
                break;
            case 713:
            case 716:
            case 1020:
                directory(code, p);
                break;
            case 1021:
                // joined: the room's tab opens
                canvas.releasePending();
                room(p.getStringValue((short) 1), 3, true);
                break;
            case 707:
            case 754: {
                // the participants: menu 45, a muted one keyed "*"
                canvas.releasePending();
                Menu m = new Menu(45, p.getStringValue((short) 1));
                for (short i = 10; p.find(i) != null; i++) {
                    m.addItem(-1, p.find(i).getStringValue((short) 1), (byte) 1, number(p.find(i), 2) == 1 ? "*" : null, -1, false, null);
                }
                canvas.pushMenu(m);
                break;
            }
            case 2011: {
                // a room or group-chat line; late traffic for a left one is dropped
                String name = p.getStringValue((short) 1);
                if ((number(p, 2) == 3 ? leftRooms : leftGroupChats).contains(name)) {
                    break;
                }
                CachedEntry room = room(name, number(p, 2), false);
                room.addMessage(p.getStringValue((short) 3) != null ? 1 : 2, p.getStringValue((short) 3), p.getStringValue((short) 4), null,
                        (short) (p.getStringValue((short) 3) != null ? 1 : 6), -1, -1, null);
                room.expanded = number(p, 5) != 1;
                canvas.refreshConversations();
                break;
            }
            case 2009: {
                // a friend's update
                ChatItem u = new ChatItem();
                u.title = p.getStringValue((short) 1);
                u.text = p.getStringValue((short) 2);
                u.target = p.getStringValue((short) 3);
                canvas.updatesList.addItem(u);
                break;
            }
            case 2010:
                // a server notice: View opens its page
                p.put(new ChatItem((short) 5, UiUtils.resolveUrlWithBase(p.getStringValue((short) 5), null)));
                canvas.queueNotice(p);
                break;
            case 1030:
                // a help text, on screen 36 for the registration form, else 18
                canvas.releasePending();
                MainCanvas.screenId = MainCanvas.screenId == 30 ? 36 : 18;
                canvas.infoForm = new ScrollableMenu(UiUtils.getString(145), MainCanvas.screenId, p.getStringValue((short) 1), null);
                break;
            case 1027:
                // a room added to the user's rooms: they are listed again, as the rooms tab's left key does
                sendRequest((short) 716);
            default:
                if (asked) {
                    canvas.releasePending();
                    canvas.clearItems();
                }
                break;
        }
        canvas.repaintWithFlag(Integer.MAX_VALUE);
    }

    /** Container 906: an external network is set up while its user name is there (85..88: 15, 18, 24, 21). */
    private static void networks(ChatItem settings) {
        MainCanvas.hasNetworkA = named(settings, 15);
        MainCanvas.hasNetworkB = named(settings, 18);
        MainCanvas.hasNetworkC = named(settings, 24);
        MainCanvas.hasNetworkD = named(settings, 21);
        MainCanvas.networkASignedIn &= MainCanvas.hasNetworkA;
        MainCanvas.networkBSignedIn &= MainCanvas.hasNetworkB;
        MainCanvas.networkCSignedIn &= MainCanvas.hasNetworkC;
        MainCanvas.networkDSignedIn &= MainCanvas.hasNetworkD;
    }

    private static boolean named(ChatItem settings, int key) {
        return settings != null && settings.getStringValue((short) key) != null && settings.getStringValue((short) key).length() > 0;
    }

    /**
     * The rooms directory (tab 8): 713 its categories, 716 the user's rooms above them, 1020 a
     * page of a category's rooms in place of its waiting row, with a "more" row (labelled 4) when
     * more follow. A list row carries 1 name, 2 a number (category id, members).
     */
    private void directory(int code, ChatItem p) {
        Carousel list = canvas.roomDirectory;
        synchronized (list) {
            Vector rows = list.getItems();
            int at = 0;
            if (code == 1020) {
                int id = number(p, 1);
                if (list.findItem(id) == null || list.findItem(id).state != 1) {
                    return;
                }
                for (int i = rows.size() - 1; i >= 0; i--) {
                    ChatItem r = (ChatItem) rows.elementAt(i);
                    if (r.id == id && r.state != 1 && (number(p, 2) == 1 || !r.visible)) {
                        rows.removeElementAt(i);
                    }
                }
                at = rows.indexOf(list.findItem(id)) + 1;
                while (at > 0 && at < rows.size() && ((ChatItem) rows.elementAt(at)).state != 1) {
                    at++;
                }
            } else if (code == 716) {
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (((ChatItem) rows.elementAt(i)).inUserList) {
                        rows.removeElementAt(i);
                    }
                }
            } else {
                list.syncing = false;
            }
            for (short i = 10; p.find(i) != null; i++) {
                String name = p.find(i).getStringValue((short) 1);
                ChatItem r = code == 713 ? new ChatItem(name, 1, number(p.find(i), 2), -1, null, null)
                        : new ChatItem(name, 2, number(p, 1), -1, name, null);
                r.inUserList = code == 716;
                r.childrenPending = code == 713;
                if (code != 713 || list.findItem(r.id) == null) {
                    rows.insertElementAt(r, code == 713 ? rows.size() : at++);
                }
            }
            if (p.getStringValue((short) 4) != null) {
                rows.insertElementAt(new ChatItem(p.getStringValue((short) 4), 3, number(p, 1), -1, null, null), at);
            }
        }
    }

    /** The tab of a room (kind 3) or group chat (kind 2), opened when missing (and selected). */
    private CachedEntry room(String name, int kind, boolean select) {
        synchronized (conversationList) {
            int i = conversationList.indexOfEntry(kind == 3 ? 5 : 4, name);
            if (i < 0) {
                conversationList.addEntry(kind == 3 ? 5 : 4, new CachedEntry(name, kind, 1), select);
                i = conversationList.indexOfEntry(kind == 3 ? 5 : 4, name);
            } else if (select) {
                conversationList.selectEntry(i);
            }
            conversationList.getEntry(i).expanded = true;
            return conversationList.getEntry(i);
        }
    }

    /** 2001: the whole contact list, children 1..n: own row (kind 8), home row (6), link rows (7), groups (0), contacts (1). */
    private void contacts(ChatItem p) {
        Vector rows = new Vector();
        for (short i = 1; p.find(i) != null; i++) {
            ChatItem c = p.find(i);
            ChatItem row = new ChatItem(c.getStringValue((short) 3), number(c, 1), number(c, 5), 0);
            row.rowKind = number(c, 1);
            row.groupId = number(c, 2);
            if (row.rowKind == 0) {
                row.groupName = c.getStringValue((short) 3);
                // the group menu's title
                row.label = row.groupName;
                row.expanded = true;
            } else {
                row.contactId = number(c, 4);
                row.presence = number(c, 5);
                row.displayName = c.getStringValue((short) 3);
                row.userName = c.getStringValue((short) 6);
                // the address on this service (menu 25's first entry), usable while online
                row.appAddress = row.userName;
                row.appPresence = row.presence;
                row.number = c.getStringValue((short) 7);
                row.detail = c.getStringValue((short) 9);
                row.code = c.getStringValue((short) 10);
                row.label = c.getStringValue((short) 11);
                row.note = c.getStringValue((short) 12);
                // a link row's page; the addresses on networks A..D (menu 25), each with the presence there
                row.url = web(c.getStringValue((short) 8));
                row.addressA = c.getStringValue((short) 13);
                row.presenceA = number(c, 14);
                row.addressB = c.getStringValue((short) 15);
                row.presenceB = number(c, 16);
                row.addressC = c.getStringValue((short) 17);
                row.presenceC = number(c, 18);
                row.addressD = c.getStringValue((short) 19);
                row.presenceD = number(c, 20);
            }
            rows.addElement(row);
        }
        buddyList.setList(rows);
    }

    /** 1002 from the server: 1 imType, 2 sender, 4 text, 6 content type, 7 style. */
    private void incoming(ChatItem p) {
        String from = p.getStringValue((short) 2);
        String text = p.getStringValue((short) 4);
        // the emoticons in the text are drawn as pictures, as in one's own lines
        openChat(from, number(p, 1)).addMessage(1, from, text, canvas.matchWords(text, null), (short) 1, -1, number(p, 7), null);
        canvas.vibrate(500);
    }

    private CachedEntry openChat(String name, int imType) {
        synchronized (conversationList) {
            int i = conversationList.indexOf(name);
            if (i < 0) {
                ChatItem seed = new ChatItem(name, 1, 1, 0);
                seed.setAttribute(57, name);
                // the chat at that address on that network (one opened from menu 25), or a new one
                i = conversationList.openChat(seed, imType, 0);
            }
            return conversationList.getEntry(i);
        }
    }

    /** 2005: an invitation (kind 1, answered by respondToAlert) or a notice (kind 2). */
    private void alert(ChatItem p) {
        ChatItem a = new ChatItem();
        a.id = number(p, 1);
        a.kind = number(p, 2);
        a.status = number(p, 3);
        a.text = p.getStringValue((short) 4);
        a.title = a.text;
        a.direction = 1;
        a.subtype = 0;
        canvas.incomingAlerts.addElement(a);
    }
}
