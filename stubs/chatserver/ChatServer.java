/*
 * Stand-in for the chat server of the main program (com.quavovia.Roshan.Config talks to it): a
 * small in-memory server on loopback with accounts, contact lists and groups, presence and status
 * messages, message relay between signed-in users (kept for users who are offline), contact
 * requests, invitations and privacy (blocking), emoticons and text styles, chat rooms
 * (directory, join, participants, kick, mute), friends' updates and notices, sign-up with a picture
 * code, mobile number checks by a code sent by SMS, SMS and calls through the server (its SMS
 * gateway and call bridge only record what they would send or connect), pictures (sent in chats,
 * uploaded to the user's online album, made the display picture) and the settings of the external
 * IM networks with their sign-in state (a user's name on a network is their address there, and
 * messages go on it between users signed in to it). Packets are unnamed.ChatItem trees, framed as an int length
 * and toBytes(); code in child 0, arguments in 1..n, replies carry 100 (0) or 101 (error).
 * One port serves both transports: a socket, or HTTP POST (any path, session in "?s="). HTTP GET
 * serves the site: language list and packs, and the web pages of a signed-in user under
 * /s/<session>/ (the site base sent at sign-in), in the markup of unnamed.ChatSession.
 * Start: java -cp target/classes chatserver.ChatServer [port]   (default 7070)
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ChatItem;

public class ChatServer implements Runnable {
    public static class Account {
        public String name, password, phone, status = "", theme = "Classic", picture, code, newPhone;
        public boolean verified = true;
        public ChatItem settings;
        int presence = 99, nextId = 1, credit = 100;
        Vector groups = new Vector(), contacts = new Vector(), blocked = new Vector(), waiting = new Vector();
        /** The user's rooms (directory list 716: made or added), friends' updates {who, text}, credit history. */
        Vector rooms = new Vector(), updates = new Vector(), history = new Vector();
        /** The ids of the pictures in the online album; the external networks signed in (2, 4, 6, 3). */
        public Vector photos = new Vector(), networks = new Vector();
        boolean subscribed;
        /** The newest server notice {text, path} that came while the user was signed out, or null. */
        String[] missed;
        /** Category id -> first room of the next directory page. */
        Hashtable pages = new Hashtable();
        Session session;
        /** Users looking out for this one: a notice to each when this one signs in. */
        Vector watchers = new Vector();
    }

    static class Contact {
        int id, group;
        String name, user, phone, detail, code, label, note;
        boolean authorized;
    }

    static class Group {
        int id;
        String name;
    }

    /** A chat room (kind 3) or group chat (kind 2). */
    static class Room {
        String name;
        int category;
        Vector members = new Vector(), muted = new Vector(), reports = new Vector();
    }

    static class Session {
        String id;
        Account account;
        DataOutputStream out; // null for HTTP: packets wait in outbox until the next poll
        Vector outbox = new Vector();
    }

    private final ServerSocket server;
    private final Hashtable accounts = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private final Hashtable invitations = new Hashtable(); // id -> {inviter, invited, other party of the chat, group chat}
    private final Vector rooms = new Vector();
    private final Vector news = new Vector();
    private static final String[] CATEGORIES = {"Public rooms", "Members' rooms"};
    private static final String[] LANGUAGES = {"en-US", "English", "de-DE", "Deutsch"};
    private static final String[] THEMES = {"Classic", "Night", "Ocean"};
    /** The external networks A..D: service id, settings key of the user name there, imType. */
    private static final int[][] NETWORKS = {{2, 15, 4}, {4, 18, 6}, {6, 24, 8}, {3, 21, 5}};
    /** Rooms per directory page. */
    private static final int PAGE = 3;
    /** Emoticons: name -> aliases typed for it; each drawn on request as a small picture. */
    private final Hashtable emoticons = new Hashtable();
    private int sequence;
    /** What the SMS gateway sent, "number text", and the calls the bridge set up, "from to". */
    public final Vector texts = new Vector(), calls = new Vector();
    /** Mail sent on the site, "from to text". */
    public final Vector mails = new Vector();
    private final Hashtable photos = new Hashtable(); // id -> picture
    public final Hashtable codes = new Hashtable(); // sign-up token -> the code in its picture
    private final java.util.Random random = new java.util.Random();

    public ChatServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        account("alice", "555-0101");
        account("bob", "555-0102");
        account("carol", "555-0103");
        befriend(account("alice"), account("bob"));
        befriend(account("bob"), account("alice"));
        String[] seeded = {"Lobby", "Music", "Sport", "Movies", "Travel"};
        for (int i = 0; i < seeded.length; i++) {
            room(seeded[i], 3, 1);
        }
        emoticons.put("smile", ":) :-)");
        emoticons.put("wink", ";) ;-)");
    }

    private Room room(String name, int kind, int category) {
        Room r = new Room();
        r.name = name;
        r.category = kind == 3 ? category : 0;
        rooms.addElement(r);
        return r;
    }

    private Room room(String name) {
        for (int i = 0; i < rooms.size(); i++) {
            if (((Room) rooms.elementAt(i)).name.equals(name)) {
                return (Room) rooms.elementAt(i);
            }
        }
        return null;
    }

    /** A server notice for every signed-in user: text, and a site path to view. */
    public synchronized void announce(String text, String path) {
        news.addElement(text);
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Account a = (Account) e.nextElement();
            if (a.session != null) {
                deliver(a.session, notice2010(text, path));
            } else {
                a.missed = new String[] {text, path};
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("chat server on 127.0.0.1:" + s.getPort() + " (users alice, bob, carol; password = user name;"
                + " a line typed here goes to everyone as a server notice)");
        Thread t = s.start();
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            s.announce(line, null);
        }
        t.join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Thread start() {
        Thread t = new Thread(this, "chat server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public void stop() throws IOException {
        server.close();
        synchronized (this) {
            for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                Session s = (Session) e.nextElement();
                if (s.out != null) {
                    s.out.close();
                }
            }
        }
    }

    /** Cuts the socket of a signed-in user, as a lost link would. */
    public synchronized void drop(String user) throws IOException {
        Session s = account(user).session;
        if (s != null && s.out != null) {
            s.out.close();
        }
    }

    public synchronized Account account(String name) {
        return (Account) accounts.get(name);
    }

    private Account account(String name, String phone) {
        Account a = new Account();
        a.name = name;
        a.password = name;
        a.phone = phone;
        accounts.put(name, a);
        Group g = new Group();
        g.id = a.nextId++;
        g.name = "Friends";
        a.groups.addElement(g);
        return a;
    }

    private static Contact befriend(Account a, Account b) {
        Contact c = new Contact();
        c.id = a.nextId++;
        c.name = b.name;
        c.user = b.name;
        c.group = ((Group) a.groups.firstElement()).id;
        c.authorized = true;
        a.contacts.addElement(c);
        return c;
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            BufferedInputStream buffered = new BufferedInputStream(socket.getInputStream());
            DataInputStream in = new DataInputStream(buffered);
            buffered.mark(4);
            byte[] head = new byte[4];
            in.readFully(head);
            buffered.reset();
            String method = new String(head, "ISO-8859-1");
            if (method.equals("POST") || method.equals("GET ")) {
                http(in, socket.getOutputStream());
                return;
            }
            session = new Session();
            session.out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                handle(session, read(in));
            }
        } catch (Exception e) {
            // the link ended
        } finally {
            if (session != null) {
                signOff(session);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** One HTTP exchange: the request body holds packets, the answer the packets queued for the session. */
    private void http(DataInputStream in, OutputStream out) throws Exception {
        String line = readLine(in);
        int length = 0;
        String host = "127.0.0.1:" + getPort();
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            } else if (h.toLowerCase().startsWith("host:")) {
                host = h.substring(5).trim();
            }
        }
        if (line.startsWith("GET ")) {
            byte[] page = site(line.split(" ")[1], host);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + page.length
                    + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(page);
            out.flush();
            return;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String path = line.split(" ")[1];
        int q = path.indexOf("?s=");
        Session session;
        synchronized (this) {
            session = q < 0 ? null : (Session) sessions.get(path.substring(q + 3));
        }
        if (session == null) {
            session = new Session();
        }
        DataInputStream packets = new DataInputStream(new ByteArrayInputStream(body));
        while (packets.available() > 0) {
            handle(session, read(packets));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        synchronized (this) {
            for (int i = 0; i < session.outbox.size(); i++) {
                write(new DataOutputStream(answer), (ChatItem) session.outbox.elementAt(i));
            }
            session.outbox.removeAllElements();
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.size()
                + "\r\n\r\n").getBytes("ISO-8859-1"));
        answer.writeTo(out);
        out.flush();
    }

    /**
     * The site. /sites/resources/language/l lists the language packs ("code|name|url" lines),
     * /sites/resources/language/<code> is a pack; the pages of a user are under /s/<session>/,
     * built from the server's data; form fields come as query parameters.
     */
    private synchronized byte[] site(String url, String host) throws IOException {
        String path = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        Hashtable q = new Hashtable();
        String[] pairs = url.substring(path.length()).replace('?', '&').split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].indexOf('=') > 0) {
                q.put(pairs[i].substring(0, pairs[i].indexOf('=')), URLDecoder.decode(pairs[i].substring(pairs[i].indexOf('=') + 1), "UTF-8"));
            }
        }
        String languages = "/sites/resources/language/";
        if (path.equals(languages + "l")) {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < LANGUAGES.length; i += 2) {
                list.append(LANGUAGES[i] + "|" + LANGUAGES[i + 1] + "|http://" + host + languages + LANGUAGES[i] + "\n");
            }
            return list.toString().getBytes("UTF-8");
        }
        if (path.startsWith(languages)) {
            // the built-in en-US of the program, or a pack built from stubs/chatserver/languages
            java.io.InputStream in = ChatServer.class.getResourceAsStream(path.endsWith("/en-US") ? "/en-US" : path.substring(languages.length()));
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                pack.write(b);
            }
            return pack.toByteArray();
        }
        if (path.startsWith("/photo/") && photos.get(path.substring(7)) != null) {
            return (byte[]) photos.get(path.substring(7));
        }
        String[] part = (path + " ").split("/");
        Session s = part.length > 3 && part[1].equals("s") ? (Session) sessions.get(part[2]) : null;
        if (s == null || s.account == null) {
            return "<title>Signed out</title>Sign in to see this page.".getBytes("UTF-8");
        }
        Account a = s.account;
        String base = "http://" + host + "/s/" + s.id + "/";
        String page = path.substring(base.length() - host.length() - 7);
        // the name in the path: profile/<u>/, photos/<u>/, room/<r>/settings, store/gift/<u>/, report/chatroom/<r>/
        String[] seg = (page + " ").split("/");
        String arg = page.startsWith("my/") || seg.length < 3 ? a.name : seg[page.startsWith("store/") || page.startsWith("report/") ? 2 : 1].trim();
        StringBuffer b = new StringBuffer();
        if (page.startsWith("profile/") || page.startsWith("my/profile/")) {
            Account u = account(arg);
            if (u == null) {
                b.append("<title>" + arg + "</title>There is no user " + arg + ".");
            } else {
                String[] shown = {"Online", "Busy", "Away", "Offline"};
                int p = u.presence == 1 ? 0 : u.presence == 4 ? 1 : u.presence == 3 ? 2 : 3;
                b.append("<title>" + u.name + "</title>" + u.name + ": " + shown[p] + "<br>" + u.status + "<br>");
                b.append(link(base + "photos/" + u.name + "/", "Photos") + link(base + "store/gift/" + u.name + "/", "Send a gift"));
            }
        } else if (page.startsWith("photos/") && seg.length > 3) {
            // a picture of an album, photos/<u>/<id>/: another user's can be saved into the own album
            Account u = account(arg);
            String id = seg[2];
            b.append("<title>Photo " + id + "</title>");
            if (u == null || !u.photos.contains(id)) {
                b.append("There is no such photo.");
            } else {
                if (q.get("save") != null && !a.photos.contains(id)) {
                    a.photos.addElement(id);
                }
                b.append("A photo of " + u.name + ".<br>" + (!a.photos.contains(id) ? "<save href=\"" + base + page + "?save=1\">"
                        : u != a ? "It is in your photos.<br>" : "") + link(base + "photos/" + u.name + "/", "Photos of " + u.name));
            }
        } else if (page.startsWith("photos/") || page.startsWith("setDisplayFromPhotos/") || page.startsWith("sendFromPhoto/")) {
            // an album (action 0 opens a picture's page); the own one to pick from (action 2 hands back the picture's
            // address) or to upload to (action 3)
            Account u = page.startsWith("photos/") ? account(arg) : a;
            String action = page.startsWith("photos/") ? "0" : "2";
            b.append("<title>Photos of " + arg + "</title>" + (u == null || u.photos.isEmpty() ? "No photos." : "") + "<br>");
            for (int i = 0; u != null && i < u.photos.size(); i++) {
                String id = (String) u.photos.elementAt(i);
                b.append("<a href=\"" + (action.equals("0") ? base + "photos/" + u.name + "/" + id + "/" : "http://" + host + "/photo/" + id)
                        + "\" action=\"" + action + "\">Photo " + id
                        + (id.equals(u.picture) || ("http://" + host + "/photo/" + id).equals(u.picture) ? " (display picture)" : "") + "</a><br>");
            }
            if (u == a && action.equals("0")) {
                b.append("<a action=\"3\">Upload a photo</a>");
            }
        } else if (page.startsWith("theme/")) {
            if (q.get("theme") != null) {
                a.theme = (String) q.get("theme");
            }
            b.append("<title>Themes</title>Your theme: " + a.theme + "<br>");
            for (int i = 0; i < THEMES.length; i++) {
                b.append(link(base + "theme/?theme=" + THEMES[i], THEMES[i]));
            }
        } else if (page.startsWith("store/gift/")) {
            Account u = account(arg);
            String gift = (String) q.get("gift");
            b.append("<title>Gifts</title>");
            if (u == null) {
                b.append("There is no user " + arg + ".");
            } else if (gift == null) {
                b.append("A gift for " + u.name + " (your credit: " + a.credit + "):<br>" + link(base + "store/gift/" + u.name + "/?gift=Rose", "Rose, 5")
                        + link(base + "store/gift/" + u.name + "/?gift=Cake", "Cake, 10"));
            } else if (!pay(a, u, gift.equals("Rose") ? 5 : 10, gift)) {
                b.append("Your credit is too low.");
            } else {
                send(u, notice2010(a.name + " sent you a " + gift, "/profile/" + a.name + "/?v=midlet"));
                b.append("Your " + gift + " was sent to " + u.name + ".");
            }
        } else if (page.startsWith("my/account/transfercredit/")) {
            String to = (String) q.get("to");
            Account u = to == null ? null : account(to);
            int amount = 0;
            try {
                amount = Integer.parseInt((String) q.get("amount"));
            } catch (NumberFormatException e) {
                // not a number: no amount given
            }
            b.append("<title>Transfer credit</title>");
            if (to == null) {
                // the empty form
            } else if (u == null) {
                b.append("There is no user " + to + ".<br>");
            } else if (amount <= 0) {
                b.append("Give an amount.<br>");
            } else if (!pay(a, u, amount, null)) {
                b.append("Your credit is too low.<br>");
            } else {
                u.credit += amount;
                b.append(amount + " sent to " + u.name + ".<br>");
            }
            b.append("Your credit: " + a.credit + "<br><input name=\"to\" value=\"\"><input name=\"amount\" value=\"\">"
                    + link(base + "my/account/transfercredit/", "Send"));
        } else if (page.startsWith("my/account/buycredit/")) {
            b.append("<title>Buy credit</title>No payment service answers: nothing was bought. Your credit: " + a.credit);
        } else if (page.startsWith("my/account/") && page.length() == 11 || page.startsWith("my/history/")) {
            b.append("<title>Account</title>Credit: " + a.credit + "<br>");
            for (int i = 0; i < a.history.size(); i++) {
                b.append(a.history.elementAt(i) + "<br>");
            }
            b.append(link(base + "my/account/transfercredit/", "Transfer credit") + link(base + "my/account/buycredit/", "Buy credit"));
        } else if (page.startsWith("my/settings/change")) {
            String field = page.startsWith("my/settings/changepassword/") ? "password" : "mobile";
            String value = (String) q.get(field);
            if (value != null && value.length() > 0) {
                if (field.equals("password")) {
                    a.password = value;
                } else {
                    a.phone = value;
                }
            }
            b.append("<title>Change " + field + "</title>" + (value != null ? "Saved.<br>" : "") + "<input name=\"" + field + "\" value=\"\">"
                    + link(base + page, "Save"));
        } else if (page.startsWith("my/settings/privacy/") || page.startsWith("my/blocklist/")) {
            if (q.get("unblock") != null) {
                a.blocked.removeElement(q.get("unblock"));
            }
            b.append("<title>Privacy</title>Blocked: " + a.blocked.size() + "<br>");
            for (int i = 0; i < a.blocked.size(); i++) {
                b.append(link(base + "my/blocklist/?unblock=" + a.blocked.elementAt(i), "Unblock " + a.blocked.elementAt(i)));
            }
        } else if (page.startsWith("my/groups/")) {
            b.append("<title>My groups</title>");
            for (int i = 0; i < a.groups.size(); i++) {
                Group g = (Group) a.groups.elementAt(i);
                b.append(g.name + " (" + members(a, g.id) + ")<br>");
            }
        } else if (page.startsWith("report/")) {
            Room r = room(arg);
            b.append("<title>Report " + arg + "</title>");
            if (r != null && q.get("reason") != null) {
                r.reports.addElement(a.name + ": " + q.get("reason"));
                b.append("Your report was recorded.");
            } else {
                b.append("What happened in " + arg + "?<input name=\"reason\" value=\"\">" + link(base + page, "Send"));
            }
        } else if (page.startsWith("room/")) {
            Room r = room(arg);
            b.append("<title>" + arg + "</title>" + (r == null ? "There is no such room." : r.members.size() + " in the room, "
                    + r.reports.size() + " reports"));
        } else if (page.startsWith("search/rooms/")) {
            String find = (String) q.get("name");
            b.append("<title>Search rooms</title><input name=\"name\" value=\"" + (find == null ? "" : find) + "\">" + link(base + page, "Search"));
            for (int i = 0; find != null && i < rooms.size(); i++) {
                Room r = (Room) rooms.elementAt(i);
                if (r.category > 0 && r.name.toLowerCase().indexOf(find.toLowerCase()) >= 0) {
                    b.append(r.name + " (" + r.members.size() + ")<br>");
                }
            }
        } else if (page.startsWith("rooms/create/")) {
            String name = (String) q.get("name");
            b.append("<title>Create a room</title>");
            if (name != null && name.trim().length() > 0 && room(name.trim()) == null) {
                room(name.trim(), 3, 2);
                a.rooms.addElement(name.trim());
                b.append("The room " + name.trim() + " was made: find it under " + CATEGORIES[1] + ".");
            } else {
                b.append((name != null ? "That name is taken.<br>" : "") + "<input name=\"name\" value=\"\">" + link(base + page, "Create"));
            }
        } else if (page.startsWith("news/")) {
            b.append("<title>News</title>");
            for (int i = news.size() - 1; i >= 0; i--) {
                b.append(news.elementAt(i) + "<br>");
            }
        } else if (page.startsWith("buzz/") || page.startsWith("lookout/")) {
            // a contact (cid): buzzed if signed in; else looked out for, a notice when they sign in
            boolean buzz = page.startsWith("buzz/");
            Contact c = q.get("cid") == null ? null : contact(a, Integer.parseInt((String) q.get("cid")));
            Account u = c == null || c.user == null ? null : account(c.user);
            boolean on = u != null && seen(a, c, u);
            b.append("<title>" + (buzz ? "Buzz" : "Look out") + "</title>");
            if (u == null) {
                b.append("There is no such contact.");
            } else if (buzz && on) {
                send(u, notice2010(a.name + " buzzes you", "/profile/" + a.name + "/?v=midlet"));
                b.append("Your buzz was sent to " + u.name + ".");
            } else if (buzz) {
                b.append(u.name + " is not signed in: nothing was sent.");
            } else if (on) {
                b.append(u.name + " is online now.");
            } else {
                if (!u.watchers.contains(a.name)) {
                    u.watchers.addElement(a.name);
                }
                b.append("You will get a notice when " + u.name + " signs in.");
            }
        } else if (page.startsWith("mail/compose/")) {
            String to = q.get("to") == null ? "" : (String) q.get("to"), text = (String) q.get("text");
            Account u = account(to);
            b.append("<title>Write mail</title>");
            if (u != null && text != null && text.trim().length() > 0) {
                mails.addElement(a.name + " " + u.name + " " + text);
                send(u, notice2010("Mail from " + a.name + ": " + text, "/mail/compose/?to=" + a.name + "&v=midlet"));
                b.append("Your mail was sent to " + u.name + ".");
            } else {
                b.append((text == null ? "" : u == null ? "There is no user " + to + ".<br>" : "Write a text.<br>") + "<input name=\"to\" value=\""
                        + to + "\"><input name=\"text\" value=\"" + (text == null ? "" : text) + "\">" + link(base + page, "Send"));
            }
        } else if (page.startsWith("contact/")) {
            String text = (String) q.get("text");
            b.append("<title>Contact us</title>");
            if (text != null && text.trim().length() > 0) {
                System.out.println("Contact us from " + a.name + ": " + text);
                b.append("Your message was recorded. Thank you.");
            } else {
                b.append((text != null ? "Write a text.<br>" : "") + "What would you like to tell us?<input name=\"text\" value=\"\">"
                        + link(base + page, "Send"));
            }
        } else if (page.startsWith("migStore/")) {
            b.append("<title>Store</title>Your credit: " + a.credit + "<br>" + link(base + "store/emoticons/", "Emoticons")
                    + link(base + "my/account/buycredit/", "Buy credit"));
        } else if (page.startsWith("store/emoticons/")) {
            String pack = (String) q.get("pack");
            int price = "Animals".equals(pack) ? 20 : "Faces".equals(pack) ? 40 : 60;
            b.append("<title>Emoticons</title>");
            if (pack != null && a.credit < price) {
                b.append("Your credit is too low.<br>");
            } else if (pack != null) {
                a.credit -= price;
                a.history.addElement(pack + " emoticons: -" + price);
                b.append("The " + pack + " emoticons are yours.<br>");
            }
            b.append("Your credit: " + a.credit + "<br>" + link(base + page + "?pack=Animals", "Animals, 20")
                    + link(base + page + "?pack=Faces", "Faces, 40") + link(base + page + "?pack=Party", "Party, 60"));
        } else if (page.startsWith("my/account/merchantcenter/")) {
            b.append("<title>Merchant center</title>A merchant sells credit to other users: they pay you, you transfer the credit to them."
                    + "<br>Your credit: " + a.credit + "<br>" + link(base + "my/account/transfercredit/", "Transfer credit"));
        } else {
            // the portal: the pages of the site
            b.append("<title>Portal</title>" + link(base + "my/profile/", "My profile") + link(base + "my/account/", "My account")
                    + link(base + "theme/", "Themes") + link(base + "my/groups/", "My groups") + link(base + "search/rooms/", "Search rooms")
                    + link(base + "news/", "News") + "<menu title=\"Portal\"><item code=\"/my/account/\">Account</item></menu>");
        }
        return b.toString().getBytes("UTF-8");
    }

    private static String link(String url, String label) {
        return "<a href=\"" + url + "\">" + label + "</a><br>";
    }

    /** Moves credit for a gift or a transfer and writes it in both histories. */
    private static boolean pay(Account from, Account to, int amount, String gift) {
        if (from.credit < amount) {
            return false;
        }
        from.credit -= amount;
        from.history.addElement((gift != null ? gift + " to " : "Sent to ") + to.name + ": -" + amount);
        to.history.addElement((gift != null ? gift + " from " : "From ") + from.name + (gift != null ? "" : ": +" + amount));
        return true;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuffer b = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("end of request");
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static ChatItem read(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        ChatItem p = new ChatItem();
        p.read(new ByteArrayInputStream(b));
        return p;
    }

    private static void write(DataOutputStream out, ChatItem p) throws IOException {
        byte[] b = p.toBytes();
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    private void deliver(Session s, ChatItem p) {
        if (s.out == null) {
            s.outbox.addElement(p);
            return;
        }
        try {
            synchronized (s.out) {
                write(s.out, p);
            }
        } catch (IOException e) {
            // the reader of that session notices the end
        }
    }

    private static ChatItem packet(int code) {
        ChatItem p = new ChatItem((short) code);
        p.put(new ChatItem((short) 0, code));
        return p;
    }

    private static void put(ChatItem p, int key, String value) {
        if (value != null) {
            p.put(new ChatItem((short) key, value));
        }
    }

    private static String text(ChatItem p, int key) {
        return p.getStringValue((short) key);
    }

    private static int number(ChatItem p, int key) {
        return p.find((short) key) == null ? -1 : p.getInt((short) key);
    }

    private synchronized void handle(Session s, ChatItem p) {
        int code = p.getInt((short) 0);
        ChatItem reply = packet(code);
        String error = s.account == null && code != 2 && code != 1001 && code != 1015 && (code < 1030 || code > 1033) ? "Not signed in" : null;
        if (error == null) {
            error = request(s, code, p, reply);
        }
        if (error != null) {
            reply.put(new ChatItem((short) 101, error));
        } else {
            reply.put(new ChatItem((short) 100, 0));
        }
        deliver(s, reply);
        if (error == null && s.account != null && code != 300 && code != 1002 && code != 1010 && code != 1012
                && (code < 700 || code > 760) && (code < 1020 || code > 1030)) {
            // the lists changed: the user and everyone who lists the user see it
            list(s.account);
            for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                Account b = (Account) e.nextElement();
                if (b != s.account && find(b, s.account.name) != null) {
                    list(b);
                }
            }
        }
        if (code == 1001 && error == null) {
            // the users looking out for this one hear that they signed in, if this one accepted them
            // a look out held back (not accepted yet) stays for a later sign-in
            for (int i = s.account.watchers.size() - 1; i >= 0; i--) {
                Account w = account((String) s.account.watchers.elementAt(i));
                Contact c = find(w, s.account.name);
                if (c != null && c.authorized) {
                    send(w, notice2010(s.account.name + " is online", "/profile/" + s.account.name + "/?v=midlet"));
                    s.account.watchers.removeElementAt(i);
                }
            }
        }
        if (code == 300) {
            signOff(s);
            if (s.out != null) {
                try {
                    s.out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Does the work of one request; returns an error text or null. */
    private String request(Session s, int code, ChatItem p, ChatItem reply) {
        Account a = s.account;
        switch (code) {
            case 2:
                if (s.id == null) {
                    s.id = "S" + (++sequence);
                    sessions.put(s.id, s);
                }
                put(reply, 1, s.id);
                return null;
            case 1001: {
                Account u = account(text(p, 1));
                if (u == null || !u.password.equals(text(p, 2))) {
                    return "Wrong user name or password";
                }
                if (s.id == null) {
                    request(s, 2, p, packet(2));
                }
                if (u.session != null && u.session != s) {
                    signOff(u.session);
                }
                s.account = u;
                u.session = s;
                u.presence = number(p, 3);
                // 2012: the emoticon names and their aliases, and the text styles (colour codes 0..7)
                ChatItem words = packet(2012);
                StringBuffer names = new StringBuffer(), aliases = new StringBuffer();
                for (Enumeration e = emoticons.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    names.append(name).append(' ');
                    aliases.append(emoticons.get(name)).append(' ');
                }
                put(words, 1, names.toString());
                put(words, 2, aliases.toString());
                put(words, 3, "0 1 2 3 4 5 6 7");
                deliver(s, words);
                put(reply, 1, u.phone);
                reply.put(new ChatItem((short) 2, u.verified ? 1 : 0));
                String site = "http://www.site.example/s/" + s.id;
                put(reply, 3, site + "/profile/" + u.name + "/");
                put(reply, 4, site + "/");
                if (u.missed != null) {
                    // the notice missed: its page when it has one, else its text
                    put(reply, u.missed[1] != null ? 8 : 7, u.missed[1] != null ? site + u.missed[1] : u.missed[0]);
                    u.missed = null;
                }
                reply.put(new ChatItem((short) 6, 1)); // calls can be made with a call back
                reply.put(u.settings != null ? u.settings : new ChatItem((short) 906));
                for (int i = 0; i < u.waiting.size(); i++) {
                    deliver(s, (ChatItem) u.waiting.elementAt(i));
                }
                u.waiting.removeAllElements();
                return null;
            }
            case 300:
                return null;
            case 1002: {
                if (number(p, 1) == 2) {
                    // imType 2: an SMS to a phone number
                    sms(text(p, 2), a.name + ": " + text(p, 4));
                    return null;
                }
                Contact c = contact(a, number(p, 3));
                Account to = account(c != null && c.user != null ? c.user : text(p, 2));
                int type = 1;
                String from = a.name;
                for (int k = 0; k < NETWORKS.length; k++) {
                    if (number(p, 1) == NETWORKS[k][2]) {
                        // on an external network: to the user with that name there, while both are signed in to it
                        Integer service = new Integer(NETWORKS[k][0]);
                        to = null;
                        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                            Account b = (Account) e.nextElement();
                            String name = b.settings == null ? null : text(b.settings, NETWORKS[k][1]);
                            to = name != null && name.equals(text(p, 2)) && b.networks.contains(service) && a.networks.contains(service) ? b : to;
                        }
                        type = NETWORKS[k][2];
                        from = to != null ? text(a.settings, NETWORKS[k][1]) : from;
                    }
                }
                if (to == null) {
                    return text(p, 2) + " cannot get messages";
                }
                if (!to.blocked.contains(a.name)) {
                    ChatItem m = packet(1002);
                    m.put(new ChatItem((short) 1, type));
                    put(m, 2, from);
                    put(m, 4, text(p, 4));
                    m.put(new ChatItem((short) 6, number(p, 6)));
                    m.put(new ChatItem((short) 7, number(p, 7)));
                    if (p.find((short) 5) != null) {
                        m.put(p.find((short) 5));
                    }
                    send(to, m);
                }
                return null;
            }
            case 1003:
                a.presence = number(p, 1);
                return null;
            case 1004:
                a.status = text(p, 1);
                // an update for everyone who lists the user
                for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                    Account b = (Account) e.nextElement();
                    Contact c = find(b, a.name);
                    if (c != null && c.authorized) {
                        String[] u = {a.name, a.status};
                        b.updates.addElement(u);
                        if (b.subscribed && b.session != null) {
                            deliver(b.session, update(u));
                        }
                    }
                }
                return null;
            case 1005: {
                String user = text(p, 3);
                Contact c = new Contact();
                c.group = number(p, 8) != -1 ? number(p, 8) : ((Group) a.groups.firstElement()).id;
                if (user != null) {
                    Account to = account(user);
                    if (to == null || to == a) {
                        return "No user " + user;
                    }
                    if (find(a, user) != null) {
                        return user + " is already a contact";
                    }
                    c.user = user;
                    c.name = text(p, 1) != null ? text(p, 1) : user;
                    if (!to.blocked.contains(a.name)) {
                        ChatItem r = packet(2006);
                        put(r, 1, a.name);
                        put(r, 2, a.name + " would like to add you as a contact");
                        send(to, r);
                    }
                } else {
                    c.name = text(p, 1);
                    c.phone = text(p, 2);
                }
                c.id = a.nextId++;
                a.contacts.addElement(c);
                return null;
            }
            case 1006: {
                Group g = new Group();
                g.id = a.nextId++;
                g.name = text(p, 1);
                a.groups.addElement(g);
                return null;
            }
            case 1007: {
                Group g = group(a, number(p, 2));
                if (g == null) {
                    return "No such group";
                }
                g.name = text(p, 1);
                return null;
            }
            case 409: {
                Group g = group(a, number(p, 1));
                if (g == null || members(a, g.id) > 0) {
                    return "The group is not empty";
                }
                a.groups.removeElement(g);
                return null;
            }
            case 406: {
                Contact c = contact(a, number(p, 1));
                if (c == null) {
                    return "No such contact";
                }
                a.contacts.removeElement(c);
                return null;
            }
            case 1008: {
                Contact c = contact(a, number(p, 8));
                if (c == null) {
                    return "No such contact";
                }
                c.name = text(p, 1);
                c.phone = text(p, 2);
                c.detail = text(p, 4);
                c.code = text(p, 5);
                c.label = text(p, 6);
                c.note = text(p, 7);
                if (group(a, number(p, 9)) != null) {
                    c.group = number(p, 9);
                }
                return null;
            }
            case 1009: {
                Contact c = contact(a, number(p, 1));
                int g = number(p, 2) != -1 ? number(p, 2) : ((Group) a.groups.firstElement()).id;
                if (c == null || group(a, g) == null) {
                    return "No such contact or group";
                }
                c.group = g;
                return null;
            }
            case 1013: {
                // answer to a contact request: allow, add back, block
                Account from = account(text(p, 1));
                Contact c = from == null ? null : find(from, a.name);
                if (c == null) {
                    return "No such request";
                }
                if (number(p, 2) == 1) {
                    c.authorized = true;
                    if (number(p, 3) == 1 && find(a, from.name) == null) {
                        befriend(a, from);
                    }
                } else {
                    from.contacts.removeElement(c);
                    send(from, notice(a.name + " declined your contact request"));
                }
                if (number(p, 4) == 1 && !a.blocked.contains(from.name)) {
                    a.blocked.addElement(from.name);
                }
                list(from);
                return null;
            }
            case 1011: {
                String user = text(p, 1);
                a.blocked.removeElement(user);
                if (number(p, 2) == 1) {
                    a.blocked.addElement(user);
                }
                return null;
            }
            case 1012: {
                Account to = account(text(p, 2));
                if (to == null || to.blocked.contains(a.name)) {
                    return "Cannot invite " + text(p, 2);
                }
                if (text(p, 3) != null && (room(text(p, 3)) == null || !room(text(p, 3)).members.contains(a.name))) {
                    return "You are not in " + text(p, 3);
                }
                int id = ++sequence;
                invitations.put(new Integer(id), new Object[] {a, to, text(p, 1), text(p, 3)});
                ChatItem r = packet(2005);
                r.put(new ChatItem((short) 1, id));
                r.put(new ChatItem((short) 2, 1));
                r.put(new ChatItem((short) 3, 1));
                put(r, 4, a.name + " invites you to chat");
                send(to, r);
                return null;
            }
            case 1010: {
                Object[] invitation = (Object[]) invitations.remove(new Integer(number(p, 2)));
                if (invitation == null || invitation[1] != a) {
                    return "No such invitation";
                }
                Account from = (Account) invitation[0];
                if (number(p, 1) == 1 && (invitation[2] != null || invitation[3] != null)) {
                    // into a chat: the one-to-one chat with the other party becomes a group chat (kind 2), or the group chat takes one more
                    Room r = invitation[3] != null ? room((String) invitation[3]) : null;
                    if (r == null) {
                        r = room("chat" + (++sequence), 2, 0);
                        r.members.addElement(from.name);
                        if (account((String) invitation[2]) != null) {
                            r.members.addElement(invitation[2]);
                        }
                    }
                    if (!r.members.contains(a.name)) {
                        r.members.addElement(a.name);
                    }
                    say(r, a.name + " has entered");
                } else if (number(p, 1) == 1) {
                    ChatItem open = packet(2008);
                    put(open, 1, from.name);
                    send(a, open);
                    open = packet(2008);
                    put(open, 1, a.name);
                    send(from, open);
                } else {
                    send(from, notice(a.name + " declined your invitation"));
                }
                return null;
            }
            case 713: // the rooms directory: its categories
                for (int i = 0; i < CATEGORIES.length; i++) {
                    reply.put(row(10 + i, CATEGORIES[i], i + 1));
                }
                return null;
            case 716: // the user's rooms
                for (int i = 0; i < a.rooms.size(); i++) {
                    Room r = room((String) a.rooms.elementAt(i));
                    reply.put(row(10 + i, r.name, r.members.size()));
                }
                return null;
            case 1027: // a room into the user's rooms, 1028 out of them
                if (room(text(p, 1)) == null) {
                    return "There is no room " + text(p, 1);
                }
                a.rooms.removeElement(text(p, 1));
                a.rooms.addElement(text(p, 1));
                return null;
            case 1028:
                a.rooms.removeElement(text(p, 1));
                return null;
            case 1020: { // a page of the rooms of a category: mode 1 the first, 0 the next one
                Integer id = new Integer(number(p, 1));
                Vector in = new Vector();
                for (int i = 0; i < rooms.size(); i++) {
                    if (((Room) rooms.elementAt(i)).category == id.intValue()) {
                        in.addElement(rooms.elementAt(i));
                    }
                }
                int from = number(p, 2) == 1 || !a.pages.containsKey(id) ? 0 : ((Integer) a.pages.get(id)).intValue();
                int to = Math.min(from + PAGE, in.size());
                a.pages.put(id, new Integer(to));
                reply.put(new ChatItem((short) 1, id.intValue()));
                reply.put(new ChatItem((short) 2, number(p, 2)));
                put(reply, 4, to < in.size() ? "More rooms" : null);
                for (int i = from; i < to; i++) {
                    Room r = (Room) in.elementAt(i);
                    reply.put(row(10 + i - from, r.name, r.members.size()));
                }
                return null;
            }
            case 1021: { // join
                Room r = room(text(p, 1));
                if (r == null || r.category == 0 && !r.members.contains(a.name)) {
                    return "There is no room " + text(p, 1);
                }
                put(reply, 1, r.name);
                if (!r.members.contains(a.name)) {
                    r.members.addElement(a.name);
                    say(r, a.name + " has entered");
                }
                return null;
            }
            case 1022: { // a line to a room or group chat
                Room r = room(text(p, 2));
                if (r == null || !r.members.contains(a.name)) {
                    return "You are not in " + text(p, 2);
                }
                if (r.muted.contains(a.name)) {
                    return "You are muted in " + r.name;
                }
                // a picture (content type 2) comes without a text
                ChatItem m = line(r, a.name, text(p, 3) != null ? text(p, 3) : "sent a picture");
                if (p.find((short) 5) != null) {
                    m.put(p.find((short) 5));
                }
                for (int i = 0; i < r.members.size(); i++) {
                    if (!a.name.equals(r.members.elementAt(i))) {
                        send(account((String) r.members.elementAt(i)), m);
                    }
                }
                return null;
            }
            case 704: // leave a room or a group chat
            case 753:
            case 707: // its participants
            case 754:
            case 706: // kick, mute, unmute a participant
            case 709:
            case 710: {
                int at = code == 706 || code == 709 || code == 710 ? 2 : 1;
                Room r = room(text(p, at));
                if (r == null || !r.members.contains(a.name)) {
                    return "You are not in " + text(p, at);
                }
                String who = text(p, 1);
                if (code == 704 || code == 753) {
                    r.members.removeElement(a.name);
                    say(r, a.name + " has left");
                } else if (code == 707 || code == 754) {
                    put(reply, 1, r.name);
                    for (int i = 0; i < r.members.size(); i++) {
                        String m = (String) r.members.elementAt(i);
                        reply.put(row(10 + i, m, r.muted.contains(m) ? 1 : 0));
                    }
                } else if (!r.members.contains(who)) {
                    return who + " is not in " + r.name;
                } else if (code == 706) {
                    r.members.removeElement(who);
                    r.muted.removeElement(who);
                    ChatItem out = line(r, null, "You were removed from " + r.name + " by " + a.name);
                    out.put(new ChatItem((short) 5, 1));
                    send(account(who), out);
                    say(r, who + " was removed by " + a.name);
                } else {
                    r.muted.removeElement(who);
                    if (code == 709) {
                        r.muted.addElement(who);
                    }
                    say(r, who + (code == 709 ? " was muted by " : " may speak again, says ") + a.name);
                }
                return null;
            }
            case 1029: // friends' updates on (1) or off
                a.subscribed = number(p, 1) == 1;
                for (int i = 0; a.subscribed && i < a.updates.size(); i++) {
                    deliver(s, update((String[]) a.updates.elementAt(i)));
                }
                return null;
            case 1030: // a help text
                put(reply, 1, HELP[Math.min(Math.max(number(p, 1), 0), HELP.length - 1)]);
                return null;
            case 1014:
            case 1015:
                return null;
            case 206:
            case 302: {
                // the external networks 2, 4, 6, 3 (user name keys in NETWORKS): this stand-in signs in to none
                // for real, it keeps who is signed in while the settings hold a user name
                Integer service = new Integer(number(p, 1));
                int key = 21;
                for (int k = 0; k < NETWORKS.length; k++) {
                    key = NETWORKS[k][0] == service.intValue() ? NETWORKS[k][1] : key;
                }
                a.networks.removeElement(service);
                reply.put(new ChatItem((short) 1, service.intValue()));
                if (code == 206) {
                    if (a.settings == null || text(a.settings, key) == null || text(a.settings, key).length() == 0) {
                        return "The network is not set up";
                    }
                    a.networks.addElement(service);
                }
                return null;
            }
            case 1031: {
                // sign-up: number prefix, a token, and the picture of a code to type
                String token = "T" + (++sequence), answer = String.valueOf(1000 + random.nextInt(9000));
                codes.put(token, answer);
                put(reply, 1, "1");
                put(reply, 2, token);
                reply.put(new ChatItem((short) 3, picture(answer)));
                return null;
            }
            case 1032: {
                String answer = (String) codes.get(String.valueOf(text(p, 4)));
                if (answer == null || !answer.equals(text(p, 5))) {
                    return "The code does not match the picture";
                }
                if (account(text(p, 1)) != null) {
                    return "The user name " + text(p, 1) + " is taken";
                }
                codes.remove(text(p, 4));
                Account u = account(text(p, 1), text(p, 3));
                u.password = text(p, 2);
                u.verified = false;
                // the number is checked by a code sent to it, as a change of number is (205)
                sendCode(u, u.phone);
                return null;
            }
            case 1033: {
                // account help: the user name and password go by SMS to the account's number
                Account u = null;
                for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                    Account b = (Account) e.nextElement();
                    u = digits(b.phone).equals(digits(text(p, 1))) ? b : u;
                }
                if (u == null) {
                    return "No account has the number " + text(p, 1);
                }
                sms(u.phone, "Your user name: " + u.name + ", password: " + u.password);
                put(reply, 1, "We sent your account details to " + u.phone + " by SMS.");
                return null;
            }
            case 205:
                sendCode(a, text(p, 1));
                return null;
            case 204:
                if (a.code == null || !a.code.equals(text(p, 1))) {
                    return "The code is wrong";
                }
                a.phone = a.newPhone;
                a.verified = true;
                a.code = null;
                put(reply, 1, digits(a.phone));
                put(reply, 2, "Your number " + a.phone + " is verified.");
                return null;
            case 1026:
                sms(text(p, 1), text(p, 2) + " invites you to chat with them here. Sign up with your phone.");
                put(reply, 1, "The invitation went to " + text(p, 1) + ".");
                return null;
            case 1034:
                // a call from the own number to another: the program dials the bridge's access number,
                // or (option 0) the bridge calls the own number back; a user name stands for the account's number
                for (int i = 1; i <= 2; i++) {
                    if (phone(text(p, i)) == null || !phone(text(p, i)).matches("\\+?[0-9][0-9 -]*")) {
                        return "No user or number " + text(p, i);
                    }
                }
                calls.addElement(phone(text(p, 1)) + " " + phone(text(p, 2)) + (number(p, 4) == 0 ? " (call back)" : ""));
                if (number(p, 4) != 0) {
                    put(reply, 1, "5550100" + calls.size());
                }
                return null;
            case 1025: {
                // a picture into the online album; mode 1 makes it the display picture
                byte[] data = p.getResourceBytes((short) 2);
                if (data == null) {
                    return "No picture";
                }
                String id = String.valueOf(++sequence);
                photos.put(id, data);
                a.photos.addElement(id);
                if (number(p, 4) == 1) {
                    a.picture = id;
                }
                put(reply, 1, id);
                return null;
            }
            case 1024:
                a.picture = text(p, 1);
                return null;
            case 1023: {
                // an emoticon: 1 type (1 = one image), 2 name, 3 aliases, 4 the caption under the picker
                // (its first alias), 5 the picture
                String aliases = (String) emoticons.get(text(p, 1));
                if (aliases == null) {
                    return "No picture " + text(p, 1);
                }
                reply.put(new ChatItem((short) 1, 1));
                put(reply, 2, text(p, 1));
                put(reply, 3, aliases);
                put(reply, 4, aliases.substring(0, aliases.indexOf(' ')));
                reply.put(new ChatItem((short) 5, picture(text(p, 1).hashCode())));
                return null;
            }
            case 905:
            case 906:
                if (code == 906) {
                    a.settings = p.find((short) 906);
                }
                reply.put(a.settings != null ? a.settings : new ChatItem((short) 906));
                return null;
            default:
                return "Request " + code + " is not served by this server";
        }
    }

    /** A new number of the account, verified (204) by the code this sends to it. */
    private void sendCode(Account a, String number) {
        a.newPhone = number;
        a.code = String.valueOf(1000 + random.nextInt(9000));
        sms(number, "Your code: " + a.code);
    }

    /** The SMS gateway: records what it sends. */
    private void sms(String number, String text) {
        texts.addElement(number + " " + text);
        System.out.println("SMS to " + number + ": " + text);
    }

    /** The number of the account with this user name, or the number as given. */
    private String phone(String number) {
        return number != null && account(number) != null ? account(number).phone : number;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replace("+", "").replace("-", "");
    }

    /** The sign-up picture: the code drawn in black on white, as a PNG. */
    private static byte[] picture(String code) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 60, 20);
        g.setColor(java.awt.Color.BLACK);
        g.drawString(code, 8, 15);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return png.toByteArray();
    }

    private static final String[] HELP = {"Help is not written for this page.",
        "Chat rooms: open a category to see its rooms, Select joins a room. Options in a room lists its participants.",
        "Help is not written for this page.", "Help is not written for this page.",
        "Calls: the server calls your phone, then connects you to the number you gave.",
        "Register: choose a user name and a password, give your mobile number and type the code of the picture."};

    /** A list row: 1 name, 2 a number (category id, members, muted). */
    private static ChatItem row(int key, String name, int n) {
        ChatItem r = new ChatItem((short) key);
        put(r, 1, name);
        r.put(new ChatItem((short) 2, n));
        return r;
    }

    /** 2011: a line in a room or group chat, 3 sender (none: from the room itself), 4 text; 5 = 1: removed. */
    private static ChatItem line(Room r, String from, String text) {
        ChatItem m = packet(2011);
        put(m, 1, r.name);
        m.put(new ChatItem((short) 2, r.category == 0 ? 2 : 3));
        put(m, 3, from);
        put(m, 4, text);
        return m;
    }

    private void say(Room r, String text) {
        for (int i = 0; i < r.members.size(); i++) {
            send(account((String) r.members.elementAt(i)), line(r, null, text));
        }
    }

    /** 2009: a friend's update, 1 who, 2 text, 3 the page it links to. */
    private static ChatItem update(String[] u) {
        ChatItem m = packet(2009);
        put(m, 1, u[0]);
        put(m, 2, u[1]);
        put(m, 3, "/profile/" + u[0] + "/?v=midlet");
        return m;
    }

    /** 2010: a server notice, 4 text, 5 a site path to view. */
    private static ChatItem notice2010(String text, String path) {
        ChatItem m = packet(2010);
        put(m, 4, text);
        put(m, 5, path != null ? path : "/news/?v=midlet");
        return m;
    }

    /** A 16x16 PNG: a disc in a colour of its own. */
    private static byte[] picture(int colour) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(colour | 0xC0C000));
        g.fillOval(0, 0, 15, 15);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            // in memory
        }
        return png.toByteArray();
    }

    private static ChatItem notice(String text) {
        ChatItem r = packet(2005);
        r.put(new ChatItem((short) 2, 2));
        put(r, 4, text);
        return r;
    }

    /** Sends now, or when the user signs in next. */
    private void send(Account to, ChatItem p) {
        if (to.session != null) {
            deliver(to.session, p);
        } else {
            to.waiting.addElement(p);
        }
    }

    /** Whether a sees its contact c, the user b (or null), signed in: not if b has not accepted or blocks a. */
    private static boolean seen(Account a, Contact c, Account b) {
        return c.authorized && b != null && b.session != null && !b.blocked.contains(a.name);
    }

    private static Contact find(Account a, String user) {
        for (int i = 0; i < a.contacts.size(); i++) {
            Contact c = (Contact) a.contacts.elementAt(i);
            if (user.equals(c.user)) {
                return c;
            }
        }
        return null;
    }

    private static Contact contact(Account a, int id) {
        for (int i = 0; i < a.contacts.size(); i++) {
            if (((Contact) a.contacts.elementAt(i)).id == id) {
                return (Contact) a.contacts.elementAt(i);
            }
        }
        return null;
    }

    private static Group group(Account a, int id) {
        for (int i = 0; i < a.groups.size(); i++) {
            if (((Group) a.groups.elementAt(i)).id == id) {
                return (Group) a.groups.elementAt(i);
            }
        }
        return null;
    }

    private static int members(Account a, int group) {
        int n = 0;
        for (int i = 0; i < a.contacts.size(); i++) {
            n += ((Contact) a.contacts.elementAt(i)).group == group ? 1 : 0;
        }
        return n;
    }

    /** 2001: the contact list of a signed-in user: own row (status in 11), groups, contacts with what they may see. */
    private void list(Account a) {
        if (a.session == null) {
            return;
        }
        ChatItem p = packet(2001);
        ChatItem own = new ChatItem((short) 1);
        own.put(new ChatItem((short) 1, 8));
        put(own, 3, a.name);
        put(own, 11, a.status);
        p.put(own);
        // the home row (kind 6) and a link row (kind 7, its page in 8)
        ChatItem home = new ChatItem((short) 2);
        home.put(new ChatItem((short) 1, 6));
        put(home, 11, "Home");
        p.put(home);
        ChatItem link = new ChatItem((short) 3);
        link.put(new ChatItem((short) 1, 7));
        put(link, 8, "http://www.site.example/s/" + a.session.id + "/news/");
        put(link, 11, "News");
        p.put(link);
        short n = 4;
        for (int i = 0; i < a.groups.size(); i++) {
            Group g = (Group) a.groups.elementAt(i);
            ChatItem r = new ChatItem(n++);
            r.put(new ChatItem((short) 1, 0));
            r.put(new ChatItem((short) 2, g.id));
            put(r, 3, g.name);
            p.put(r);
        }
        for (int i = 0; i < a.contacts.size(); i++) {
            Contact c = (Contact) a.contacts.elementAt(i);
            Account b = c.user == null ? null : account(c.user);
            boolean seen = seen(a, c, b);
            ChatItem r = new ChatItem(n++);
            r.put(new ChatItem((short) 1, 1));
            r.put(new ChatItem((short) 2, c.group));
            put(r, 3, c.name);
            r.put(new ChatItem((short) 4, c.id));
            r.put(new ChatItem((short) 5, seen ? b.presence : 99));
            put(r, 6, c.user);
            put(r, 7, c.phone != null ? c.phone : b != null ? b.phone : null);
            put(r, 9, c.detail);
            put(r, 10, c.code);
            put(r, 11, c.label);
            put(r, 12, c.note);
            for (int k = 0; b != null && b.settings != null && k < NETWORKS.length; k++) {
                // the address on each network A..D: the user name set up there (13, 15, ...), with the presence there
                String name = text(b.settings, NETWORKS[k][1]);
                if (name != null && name.length() > 0) {
                    put(r, 13 + 2 * k, name);
                    r.put(new ChatItem((short) (14 + 2 * k), seen && b.networks.contains(new Integer(NETWORKS[k][0])) ? b.presence : 99));
                }
            }
            p.put(r);
        }
        deliver(a.session, p);
    }

    private synchronized void signOff(Session s) {
        sessions.remove(s.id);
        Account a = s.account;
        if (a != null && a.session == s) {
            a.session = null;
            a.presence = 99;
            a.networks.removeAllElements();
            for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                Account b = (Account) e.nextElement();
                if (find(b, a.name) != null) {
                    list(b);
                }
            }
        }
    }
}
