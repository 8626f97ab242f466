/*
 * Stand-in for the chat server of the main program (com.quavovia.Roshan.Config talks to it): a
 * small in-memory server on loopback with accounts, contact lists and groups, presence and status
 * messages, message relay between signed-in users (kept for users who are offline), contact
 * requests, invitations and privacy (blocking), emoticons and text styles. Packets are
 * unnamed.ChatItem trees, framed as an int length and toBytes(); code in child 0, arguments in
 * 1..n, replies carry 100 (0) or 101 (error).
 * One port serves both transports: a socket, or HTTP POST (any path, session in "?s=").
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ChatItem;

public class ChatServer implements Runnable {
    static class Account {
        String name, password, phone, status = "";
        ChatItem settings;
        int presence = 99, nextId = 1;
        Vector groups = new Vector(), contacts = new Vector(), blocked = new Vector(), waiting = new Vector();
        Session session;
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

    static class Session {
        String id;
        Account account;
        DataOutputStream out; // null for HTTP: packets wait in outbox until the next poll
        Vector outbox = new Vector();
    }

    private final ServerSocket server;
    private final Hashtable accounts = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private final Hashtable invitations = new Hashtable(); // id -> {inviter, invited}
    /** Emoticons: name -> aliases typed for it; each drawn on request as a small picture. */
    private final Hashtable emoticons = new Hashtable();
    private int sequence;

    public ChatServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        account("alice", "555-0101");
        account("bob", "555-0102");
        account("carol", "555-0103");
        befriend(account("alice"), account("bob"));
        befriend(account("bob"), account("alice"));
        emoticons.put("smile", ":) :-)");
        emoticons.put("wink", ";) ;-)");
    }

    public static void main(String[] args) throws IOException {
        ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("chat server on 127.0.0.1:" + s.getPort() + " (users alice, bob, carol; password = user name)");
        s.run();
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
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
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
        String error = s.account == null && code != 2 && code != 1001 ? "Not signed in" : null;
        if (error == null) {
            error = request(s, code, p, reply);
        }
        if (error != null) {
            reply.put(new ChatItem((short) 101, error));
        } else {
            reply.put(new ChatItem((short) 100, 0));
        }
        deliver(s, reply);
        if (error == null && s.account != null && code != 300 && code != 1002 && code != 1010 && code != 1012) {
            // the lists changed: the user and everyone who lists the user see it
            list(s.account);
            for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                Account b = (Account) e.nextElement();
                if (b != s.account && find(b, s.account.name) != null) {
                    list(b);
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
                // 2009: the emoticon names and their aliases, and the text styles (colour codes 0..7)
                ChatItem words = packet(2009);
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
                reply.put(new ChatItem((short) 2, 1));
                for (int i = 0; i < u.waiting.size(); i++) {
                    deliver(s, (ChatItem) u.waiting.elementAt(i));
                }
                u.waiting.removeAllElements();
                return null;
            }
            case 300:
                return null;
            case 1002: {
                Contact c = contact(a, number(p, 3));
                Account to = account(c != null && c.user != null ? c.user : text(p, 2));
                if (to == null) {
                    return text(p, 2) + " cannot get messages";
                }
                if (!to.blocked.contains(a.name)) {
                    ChatItem m = packet(1002);
                    m.put(new ChatItem((short) 1, 1));
                    put(m, 2, a.name);
                    put(m, 4, text(p, 4));
                    m.put(new ChatItem((short) 6, number(p, 6)));
                    m.put(new ChatItem((short) 7, number(p, 7)));
                    send(to, m);
                }
                return null;
            }
            case 1003:
                a.presence = number(p, 1);
                return null;
            case 1004:
                a.status = text(p, 1);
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
                if (c == null || group(a, number(p, 2)) == null) {
                    return "No such contact or group";
                }
                c.group = number(p, 2);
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
                int id = ++sequence;
                invitations.put(new Integer(id), new Account[] {a, to});
                ChatItem r = packet(2005);
                r.put(new ChatItem((short) 1, id));
                r.put(new ChatItem((short) 2, 1));
                r.put(new ChatItem((short) 3, 1));
                put(r, 4, a.name + " invites you to chat");
                send(to, r);
                return null;
            }
            case 1010: {
                Account[] pair = (Account[]) invitations.remove(new Integer(number(p, 2)));
                if (pair == null || pair[1] != a) {
                    return "No such invitation";
                }
                if (number(p, 1) == 1) {
                    ChatItem open = packet(2008);
                    put(open, 1, pair[0].name);
                    send(a, open);
                    open = packet(2008);
                    put(open, 1, a.name);
                    send(pair[0], open);
                } else {
                    send(pair[0], notice(a.name + " declined your invitation"));
                }
                return null;
            }
            case 1014:
            case 1015:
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
        short n = 2;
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
            boolean seen = c.authorized && b != null && b.session != null && !b.blocked.contains(a.name);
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
            for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                Account b = (Account) e.nextElement();
                if (find(b, a.name) != null) {
                    list(b);
                }
            }
        }
    }
}
