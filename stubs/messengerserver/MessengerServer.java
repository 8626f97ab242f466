/*
 * Stand-in for the messenger server that unnamed.ServerSession talks to, which can't be had: a
 * small working server on loopback, in memory, over HTTP (form posts answered in headers, events
 * in the body) and over a socket (k=v; lines, events pushed as they happen). It keeps users and
 * their sessions, other networks' logins, contacts and contact requests, blocking, presence,
 * messages, typing and buzzes between users, rooms and invitations, files and pictures. Ads and
 * billing are plain stand-ins: every account is unpaid, a banner is a blank placeholder image.
 * Event lines are type:time:network:from:k=v;... with the types 1 message, 2 typing, 3 presence,
 * 4 contact request, 5 invitation, 6 buzz, 7 file, 8 room (e_event joined/left/declined), 9 picture.
 *
 * Start: java messengerserver.MessengerServer [httpPort socketPort [user:password ...]]
 */
package messengerserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One synchronized handle method serves both the HTTP and the socket transport, so every request
 * from every thread changes the shared tables under the server's lock; HTTP replies carry the
 * caller's events in the body, while socket replies are followed by events pushed as they are
 * queued.
 */
public final class MessengerServer implements HttpHandler, Runnable {
    /**
     * Comma-separated list that network_support returns as e_networks.
     */
    private static final String NETWORKS = "MSN,YAHOO";
    /**
     * Cycled through by request_dyk, using the tips counter modulo three.
     */
    private static final String[] TIPS = {"You can chat in rooms with several contacts at once.",
        "A buzz gets a contact's attention.", "Pictures can be sent to any contact."};

    /** Every request that reached the server, oldest first. */
    public final Vector requests = new Vector();
    private final HttpServer http;
    private final ServerSocket sockets;
    /**
     * User name to User; entries are only added or replaced, never removed.
     */
    private final Hashtable users = new Hashtable();
    /** Signed-in users by hash and by cookie. */
    private final Hashtable sessions = new Hashtable();
    /** Room id to the names of its members. */
    private final Hashtable rooms = new Hashtable();
    /** URL to the bytes of a sent file, picture or banner. */
    private final Hashtable files = new Hashtable();
    /**
     * Source of session hashes and cookies; masking with Long.MAX_VALUE clears the sign bit, so
     * the base-36 text never starts with a minus sign.
     */
    private final Random random = new Random();
    /**
     * Last time handed out by now(), kept so that event times strictly increase.
     */
    private long lastTime;
    /**
     * Count of tips served so far; the next tip is TIPS[tips % 3].
     */
    private int tips;
    /**
     * Action whose next request gets no answer; null when none is pending.
     */
    private String failNext;

    /** Listens on loopback; a port 0 takes a free one. */
    public MessengerServer(int httpPort, int socketPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of 0 lets the system choose its default.
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        // Every path reaches this handler, because the action travels in the form body, not in the
        // path.
        http.createContext("/", this);
        http.start();
        sockets = new ServerSocket(socketPort, 0, loopback);
        // The accept loop runs on its own thread, so the constructor returns as soon as both
        // listeners are open.
        new Thread(this).start();
    }

    public static void main(String[] args) throws IOException {
        // Ports from the arguments are used only when both are given; a single argument is ignored
        // and 18080 and 18081 apply.
        MessengerServer server = new MessengerServer(args.length > 1 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? Integer.parseInt(args[1]) : 18081);
        for (int i = 2; i < args.length; i++) {
            // Splits at the first colon, so "ann:a:b" adds user ann with password "a:b"; an
            // argument with no colon throws StringIndexOutOfBoundsException.
            server.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        // Prints the ports actually bound, which matters when 0 was asked for.
        System.out.println("HTTP " + server.getHttpPort() + ", socket " + server.getSocketPort());
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return sockets.getLocalPort();
    }

    public synchronized void addUser(String name, String password) {
        // A user of the same name is replaced by a fresh one with no contacts, logins or events.
        users.put(name, new User(name, password));
    }

    /** The next request of this action is not answered (an outage). */
    public synchronized void failNext(String action) {
        // Only one action can be pending; a second call replaces the first. When it matches,
        // handle returns null, which HTTP answers with 503 and the socket answers by closing the
        // connection.
        failNext = action;
    }

    public void stop() throws IOException {
        http.stop(0);
        sockets.close();
        // Closing each signed-in socket makes that Conn thread's read fail, which ends its loop.
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            if (u.conn != null) {
                u.conn.socket.close();
            }
        }
    }

    /** HTTP: a form post, answered by headers, with the data or the user's new events as body. */
    public void handle(HttpExchange x) throws IOException {
        // Any request body is decoded as UTF-8 and split into fields on '&'.
        Hashtable q = parse(new String(readAll(x.getRequestBody()), "UTF-8"), '&');
        // The local address the client reached; it becomes e_server and the host of every URL
        // handed out.
        String self = x.getLocalAddress().getAddress().getHostAddress();
        // A null connection marks an HTTP request, so the reply carries events in its body; a null
        // port leaves e_port out of check replies.
        Hashtable r = handle(q, null, self + ":" + getHttpPort(), null);
        if (r == null) {
            x.sendResponseHeaders(503, -1);
        } else {
            // The "" entry holds the body bytes; removing it first keeps it from being sent as a
            // header.
            byte[] data = r.containsKey("") ? (byte[]) r.remove("") : new byte[0];
            for (Enumeration e = r.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                x.getResponseHeaders().set(k, (String) r.get(k));
            }
            // A length of -1 tells HttpServer there is no body, and writing the empty array then
            // adds nothing.
            x.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            x.getResponseBody().write(data);
        }
        x.close();
    }

    /** Socket: takes connections, each served line by line on its own thread. */
    public void run() {
        try {
            while (true) {
                // Each accepted socket gets its own thread; an IOException, as when stop closes
                // the listener, ends the loop.
                new Thread(new Conn(sockets.accept())).start();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns null for an outage, or the reply fields with e_result OK or KO, plus "" for body
     * bytes. The order of the else-if chain matters: actions that need no sign-in come first, then
     * the NOT_SIGNED_IN gate, then checks on logins, rooms, the target user and blocking, each
     * guarding only the branches below it.
     */
    private synchronized Hashtable handle(Hashtable q, Conn conn, String self, String port) {
        // Every request is recorded, including those that fail or are dropped.
        requests.addElement(q);
        String a = (String) q.get("e_action");
        // The outage is used up by the first matching request.
        if (a.equals(failNext)) {
            failNext = null;
            return null;
        }
        Hashtable r = new Hashtable();
        r.put("e_result", "OK");
        // The caller; v is the user named by e_user, and members is null when the room is unknown.
        User u = who(q, conn);
        String name = (String) q.get("e_user");
        User v = name == null ? null : (User) users.get(name);
        String net = (String) q.get("e_network");
        String room = (String) q.get("e_room");
        Vector members = room == null ? null : (Vector) rooms.get(room);
        byte[] data = null;
        String base = "http://" + self.substring(0, self.indexOf(':') < 0 ? self.length() : self.indexOf(':'))
                + ":" + getHttpPort() + "/";
        if (a.equals("check")) {
            r.put("e_status", "0");
            r.put("e_server", self);
            if (port != null) {
                r.put("e_port", port);
            }
            r.put("e_time", String.valueOf(now()));
        } else if (a.equals("ea_login") || a.equals("ea_create") || a.equals("recover")) {
            if (a.equals("ea_create")) {
                if (v != null) {
                    return error(r, "USER_EXISTS");
                }
                v = new User(name, (String) q.get("e_password"));
                v.email = (String) q.get("e_email");
                v.newsletter = (String) q.get("e_newsletter");
                users.put(name, v);
            } else if (v == null || !v.password.equals(q.get("e_password"))
                    || a.equals("recover") && sessions.get(q.get("e_hash")) != v) {
                return error(r, "WRONG_LOGIN");
            }
            // Recover keeps the client's hash, while login and create issue a new one. Every
            // sign-in gets a new cookie, and sessions issued earlier stay valid.
            String hash = a.equals("recover") ? (String) q.get("e_hash") : Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            String cookie = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            sessions.put(hash, v);
            sessions.put(cookie, v);
            r.put("e_hash", hash);
            // Over HTTP this becomes the Set-Cookie header; over the socket it is an ordinary
            // reply field.
            r.put("set-cookie", "JSESSIONID=" + cookie + "; Path=/");
            r.put("e_phone_uuid", q.get("e_phone_uuid") != null ? q.get("e_phone_uuid") : "phone-" + cookie);
            r.put("e_paid", "false");
            if (conn != null) {
                // Events after the client's time go out on this connection.
                conn.user = v;
                conn.pushed = 0;
                while (conn.pushed < v.events.size() && q.get("e_time") != null
                        && time((String) v.events.elementAt(conn.pushed)) <= Long.parseLong((String) q.get("e_time"))) {
                    conn.pushed++;
                }
                // Later events for this user are pushed on this connection, which replaces any
                // earlier one.
                v.conn = conn;
            }
            if (q.get("e_status") != null) {
                presence(v, (String) q.get("e_status"), v.message);
            }
            // Makes the signed-in user the caller, so an HTTP login reply ends with that user's
            // events.
            u = v;
        } else if (a.equals("ea_availability")) {
            // "yes" means the name is free.
            r.put("e_available", v == null ? "yes" : "no");
            if (v != null) {
                r.put("e_error", "USER_EXISTS");
            }
        } else if (a.equals("ea_retrieve_password")) {
            // Only checks that the user exists; nothing is sent.
            if (v == null) {
                return error(r, "UNKNOWN_USER");
            }
        } else if (a.equals("network_support")) {
            r.put("e_networks", NETWORKS);
        } else if (a.equals("request_dyk")) {
            r.put("e_dyk", TIPS[tips++ % TIPS.length]);
        } else if (a.equals("get_banner")) {
            // Named by the number of stored files, so each banner gets a new URL; the table only
            // grows.
            String url = base + "banner/" + files.size() + ".png";
            // e_width and e_height are required; a missing one throws NumberFormatException.
            files.put(url, blankImage(Integer.parseInt((String) q.get("e_width")), Integer.parseInt((String) q.get("e_height"))));
            r.put("e_timeout", "60");
            r.put("e_banner_id", url);
        } else if (a.equals("retrieve_file") || a.equals("proxy")) {
            // Any stored file, picture or banner can be fetched by URL without signing in.
            data = (byte[]) files.get(q.get("e_url"));
            if (data == null) {
                return error(r, "NOT_FOUND");
            }
        } else if (u == null && !a.equals("set_protocol") && !a.equals("ping") && !a.equals("logout")) {
            return error(r, "NOT_SIGNED_IN");
        } else if (a.equals("set_protocol") || a.equals("ping") || a.equals("poll")) {
            // Nothing but the events the reply carries.
        } else if (a.equals("logout")) {
            // A MASTER logout sets the user offline, tells their watchers, and drops every hash
            // and cookie of the user; for another network it only marks that login offline.
            if (u != null && "MASTER".equals(net)) {
                presence(u, "FLN", "");
                for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
                    Object k = e.nextElement();
                    if (sessions.get(k) == u) {
                        sessions.remove(k);
                    }
                }
            } else if (u != null && u.logins.get(net) != null) {
                ((Hashtable) u.logins.get(net)).put("e_status", "FLN");
            }
        } else if (a.equals("ea_get_profile")) {
            r.put("e_user", u.name);
            r.put("e_email", u.email == null ? "" : u.email);
            r.put("e_newsletter", u.newsletter == null ? "false" : u.newsletter);
        } else if (a.equals("ea_update_profile")) {
            // Only the fields present in the request are replaced.
            u.password = q.get("e_password") != null ? (String) q.get("e_password") : u.password;
            u.email = q.get("e_email") != null ? (String) q.get("e_email") : u.email;
            u.newsletter = q.get("e_newsletter") != null ? (String) q.get("e_newsletter") : u.newsletter;
        } else if (a.equals("save_profile")) {
            u.profile = (String) q.get("e_profile");
        } else if (a.equals("screen")) {
            u.screen = (String) q.get("e_screen");
        } else if (a.equals("feature_log")) {
            u.log.addElement(q.get("e_log"));
        } else if (a.equals("request_survey")) {
            // The survey is enabled only on the first request, because surveyed is set right
            // after.
            r.put("e_enabled", String.valueOf(!u.surveyed));
            r.put("e_url", base + "survey");
            r.put("e_name", "Feedback");
            u.surveyed = true;
        } else if (a.equals("ea_add_login")) {
            // The login keeps a copy of every request field; its status starts as e_initial.
            Hashtable login = new Hashtable(q);
            login.put("e_status", q.get("e_initial"));
            u.logins.put(q.get("e_service"), login);
        } else if (a.startsWith("ea_") && !u.logins.containsKey(q.get("e_service"))) {
            return error(r, "NO_LOGIN");
        } else if (a.equals("ea_login_network")) {
            ((Hashtable) u.logins.get(q.get("e_service"))).put("e_status", q.get("e_status"));
        } else if (a.equals("ea_update_login")) {
            Hashtable login = (Hashtable) u.logins.get(q.get("e_service"));
            // The new name is e_newuser, or otherwise the request's e_user.
            login.put("e_user", q.get("e_newuser") != null ? q.get("e_newuser") : name);
            login.put("e_password", q.get("e_password") != null ? q.get("e_password") : login.get("e_password"));
            login.put("e_signin", q.get("e_signin"));
        } else if (a.equals("ea_remove_login")) {
            u.logins.remove(q.get("e_service"));
        } else if (a.equals("status")) {
            presence(u, (String) q.get("e_status"), (String) q.get("e_message"));
        } else if (a.equals("get_contacts")) {
            StringBuffer list = new StringBuffer();
            // Lists only the contacts on the requested network, one "name,group,status" line each,
            // such as "bob,Friends,NLN", with the status as this user sees it.
            for (Enumeration e = u.contacts.keys(); e.hasMoreElements();) {
                String c = (String) e.nextElement();
                String[] entry = (String[]) u.contacts.get(c);
                User w = (User) users.get(c);
                if (entry[0].equals(net)) {
                    list.append(c + "," + entry[1] + "," + statusFor(w, u) + "\n");
                }
            }
            data = list.toString().getBytes();
        } else if (a.equals("set_picture")) {
            // The URL holds the owner's name and a new index; the old picture stays stored.
            u.picture = store(base + "picture/" + u.name + "/" + files.size() + ".jpg", (String) q.get("e_data"));
        } else if (room != null && !a.equals("invite_contact") && (members == null
                || (a.endsWith("_invitation") ? !u.invites.contains(room) : !members.contains(u.name)))) {
            return error(r, "NOT_IN_ROOM");
        } else if (room != null) {
            // Inviting to an unknown room creates it with the inviter as its only member. The
            // early return also skips the events an HTTP reply would otherwise carry.
            if (a.equals("invite_contact")) {
                if (v == null || members != null && !members.contains(u.name)) {
                    return error(r, v == null ? "UNKNOWN_USER" : "NOT_IN_ROOM");
                }
                if (members == null) {
                    rooms.put(room, members = new Vector());
                    members.addElement(u.name);
                }
                v.invites.addElement(room);
                event(v, 5, net, u.name, "e_room", room, "e_message", (String) q.get("e_message"));
                return r;
            } else if (a.equals("accept_invitation") || a.equals("decline_invitation")) {
                // removeElement drops a single occurrence, so an invitation repeated for the same
                // room needs one answer per copy.
                u.invites.removeElement(room);
                if (a.startsWith("accept")) {
                    members.addElement(u.name);
                }
                // The event is put into q and the action is renamed, so the shared broadcast below
                // sends a type 8 event with joined or declined.
                q.put("e_event", a.startsWith("accept") ? "joined" : "declined");
                a = "room";
            } else if (a.equals("leave_room")) {
                members.removeElement(u.name);
                q.put("e_event", "left");
                a = "room";
            }
            // send_message_room gives 1, typing_room 2, buzz_room 6, and any other room action 8.
            int type = a.equals("send_message_room") ? 1 : a.equals("typing_room") ? 2 : a.equals("buzz_room") ? 6 : 8;
            // Every member except the sender is told; a decliner or a leaver is not a member at
            // this point, so all remaining members get the event.
            for (Enumeration e = members.elements(); e.hasMoreElements();) {
                User w = (User) users.get(e.nextElement());
                if (w != u) {
                    event(w, type, net, u.name, "e_room", room, type == 1 ? "e_message" : type == 2 ? "e_mode" : "e_event",
                            type == 1 ? (String) q.get("e_message") : type == 2 ? "on" : type == 6 ? "buzz" : (String) q.get("e_event"));
                }
            }
        } else if (v == null) {
            return error(r, "UNKNOWN_USER");
        } else if (a.equals("add_contact")) {
            // Re-adding overwrites the network and group. The request and its event are sent only
            // once, and not at all when the target has blocked the caller.
            u.contacts.put(name, new String[] {net, (String) q.get("e_group")});
            if (!v.blocked.contains(u.name) && !v.requests.contains(u.name)) {
                v.requests.addElement(u.name);
                event(v, 4, net, u.name, "e_group", (String) q.get("e_group"), null, null);
            }
        } else if (a.equals("accept_contact")) {
            // Fails unless the named user has a pending request to this user.
            if (!u.requests.removeElement(name)) {
                return error(r, "NO_REQUEST");
            }
            if ("true".equals(q.get("e_add")) && !u.contacts.containsKey(name)) {
                u.contacts.put(name, new String[] {net, ""});
                // Tells the requester this user's current status, as the requester sees it.
                event(v, 3, net, u.name, "e_status", statusFor(u, v), "e_message", u.message);
            }
            if ("true".equals(q.get("e_block"))) {
                u.blocked.addElement(name);
            }
        } else if (a.equals("delete_contact")) {
            if (u.contacts.remove(name) == null) {
                return error(r, "NOT_A_CONTACT");
            }
        } else if (a.equals("block_contact")) {
            // Removing first keeps a single entry when a contact is blocked twice.
            u.blocked.removeElement(name);
            u.blocked.addElement(name);
        } else if (a.equals("unblock_contact")) {
            u.blocked.removeElement(name);
        } else if (a.equals("request_picture")) {
            if (v.picture == null) {
                return error(r, "NO_PICTURE");
            }
            // The event goes to the caller, not to the picture's owner, and carries the owner as
            // sender.
            event(u, 9, net, name, "e_url", v.picture, null, null);
        } else if (v.blocked.contains(u.name)) {
            return error(r, "BLOCKED");
        } else if (a.equals("send_message")) {
            event(v, 1, net, u.name, "e_message", (String) q.get("e_message"), null, null);
        } else if (a.equals("typing")) {
            // Mode defaults to "on".
            event(v, 2, net, u.name, "e_mode", q.get("e_mode") != null ? (String) q.get("e_mode") : "on", null, null);
        } else if (a.equals("buzz")) {
            event(v, 6, net, u.name, "e_event", "buzz", null, null);
        } else if (a.equals("leave")) {
            event(v, 8, net, u.name, "e_event", "left", null, null);
        } else if (a.equals("send_file")) {
            String base64 = (String) q.get("e_data");
            // e_length must equal the length of the base64 text, not the decoded size: "aGk="
            // needs e_length "4".
            if (!String.valueOf(base64.length()).equals(q.get("e_length"))) {
                return error(r, "FILE_TRANSFER_SIZE_MISMATCH");
            }
            String url = store(base + "file/" + files.size() + "/" + q.get("e_file"), base64);
            event(v, 7, net, u.name, "e_url", url, "e_file", (String) q.get("e_file"));
        } else {
            return error(r, "UNKNOWN_ACTION");
        }
        // Over HTTP only, the reply body lists the caller's events newer than e_time, or all of
        // them when e_time is absent; replies that already have data, such as get_contacts, carry
        // no events.
        if (data == null && conn == null && u != null) {
            StringBuffer body = new StringBuffer();
            long since = q.get("e_time") == null ? 0 : Long.parseLong((String) q.get("e_time"));
            for (Enumeration e = u.events.elements(); e.hasMoreElements();) {
                String line = (String) e.nextElement();
                if (time(line) > since) {
                    body.append(line).append('\n');
                }
            }
            data = body.toString().getBytes();
        }
        if (data != null) {
            r.put("", data);
        }
        return r;
    }

    private static Hashtable error(Hashtable r, String error) {
        r.put("e_result", "KO");
        r.put("e_error", error);
        return r;
    }

    /** The user a request comes from: by hash, by session cookie, or by its socket. */
    private User who(Hashtable q, Conn conn) {
        // Read from request fields, not HTTP headers. The value after the first '=' is used:
        // "JSESSIONID=abc" gives "abc", and text without '=' is used whole.
        String cookie = (String) (q.get("jsessionid") != null ? q.get("jsessionid") : q.get("Cookie"));
        // A hash wins over a cookie.
        Object key = q.get("e_hash") != null ? q.get("e_hash")
                : cookie == null ? null : cookie.substring(cookie.indexOf('=') + 1);
        User u = key == null ? null : (User) sessions.get(key);
        // Over the socket, the connection's signed-in user is used when the fields name none.
        return u == null && conn != null ? conn.user : u;
    }

    /** Sets a user's status and tells each user who has them as a contact. */
    private void presence(User u, String status, String message) {
        u.status = status;
        u.message = message == null ? "" : message;
        // Each watcher is told on the network recorded in their contact entry, with the status as
        // they see it.
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User w = (User) e.nextElement();
            String[] entry = (String[]) w.contacts.get(u.name);
            if (entry != null) {
                event(w, 3, entry[0], u.name, "e_status", statusFor(u, w), "e_message", u.message);
            }
        }
    }

    /** A user's status as another user sees it: offline when invisible or when blocking them. */
    private static String statusFor(User u, User viewer) {
        // Invisible (HDN) shows as offline (FLN), and so does anyone who has blocked the viewer.
        return u.status.equals("HDN") || u.blocked.contains(viewer.name) ? "FLN" : u.status;
    }

    /** Queues an event for a user, and pushes it if the user is on a socket. */
    private void event(User to, int type, String network, String from, String k1, String v1, String k2, String v2) {
        // Keys and values are URL-encoded, so a colon in them becomes %3A and field 1 stays the
        // time: type 1 from ann with "hi there" gives "1:T:MSN:ann:e_message=hi+there;".
        String line = type + ":" + now() + ":" + network + ":" + from + ":" + encode(k1) + "=" + encode(v1) + ";"
                + (k2 == null ? "" : encode(k2) + "=" + encode(v2) + ";");
        // Events are never removed; the index on each connection and e_time over HTTP decide what
        // is sent again.
        to.events.addElement(line);
        if (to.conn != null) {
            to.conn.flush();
        }
    }

    private String store(String url, String base64) {
        // Malformed base64 throws IllegalArgumentException.
        files.put(url, java.util.Base64.getDecoder().decode(base64));
        return url;
    }

    private long now() {
        // Two events in the same millisecond get t and t+1, so the strict comparison against
        // e_time neither repeats nor skips one.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static long time(String line) {
        return Long.parseLong(line.split(":")[1]);
    }

    private static byte[] blankImage(int width, int height) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            // Null becomes "", so a missing value gives an empty field.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pairs k=v, URL-encoded, separated by sep. */
    private static Hashtable parse(String s, char sep) throws IOException {
        Hashtable q = new Hashtable();
        // Keys are kept raw and values are URL-decoded; pieces with no '=' or an empty key are
        // skipped, and later keys overwrite earlier ones. "a=1&b&=2" gives only a=1.
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.indexOf(sep, start) < 0 ? s.length() : s.indexOf(sep, start);
            int eq = s.indexOf('=', start);
            if (eq > start && eq < end) {
                q.put(s.substring(start, eq), URLDecoder.decode(s.substring(eq + 1, end), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final class User {
        final String name;
        String password;
        String email;
        String newsletter;
        String profile;
        String screen;
        /**
         * A new user starts offline.
         */
        String status = "FLN";
        String message = "";
        String picture;
        boolean surveyed;
        /**
         * The socket signed in as this user, or null; events are pushed through it.
         */
        Conn conn;
        /** Network to the login fields (e_user, e_password, e_status, e_signin). */
        final Hashtable logins = new Hashtable();
        /** Contact name to {network, group}. */
        final Hashtable contacts = new Hashtable();
        final Vector blocked = new Vector();
        /**
         * Names of users waiting for this user to accept them.
         */
        final Vector requests = new Vector();
        /**
         * Ids of rooms with pending invitations, which may repeat.
         */
        final Vector invites = new Vector();
        /**
         * Every event line for this user, oldest first.
         */
        final Vector events = new Vector();
        final Vector log = new Vector();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** One socket connection: a reply line per request line, and the user's events pushed. */
    private final class Conn implements Runnable {
        final Socket socket;
        User user;
        /**
         * Index in user.events of the next event to push on this connection.
         */
        int pushed;
        /**
         * Null until run starts, which makes an earlier flush write nothing.
         */
        private OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Reads byte by byte up to '\n'; the line is taken as ISO-8859-1 and split into
                // fields on ';'.
                for (int b; (b = in.read()) >= 0;) {
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    Hashtable q = parse(line.toString("ISO-8859-1"), ';');
                    line.reset();
                    // Passes the socket port, so check replies over the socket include e_port.
                    Hashtable r = handle(q, this, socket.getLocalAddress().getHostAddress(), String.valueOf(getSocketPort()));
                    if (r == null) {
                        break;
                    }
                    // The "" key is removed before the fields are written, so it is never sent as
                    // a field.
                    byte[] data = (byte[]) r.remove("");
                    StringBuffer reply = new StringBuffer();
                    if (data != null) {
                        // Tells the client how many body bytes follow the reply line.
                        r.put("e_length", String.valueOf(data.length));
                    }
                    for (Enumeration e = r.keys(); e.hasMoreElements();) {
                        String k = (String) e.nextElement();
                        reply.append(k).append('=').append(encode((String) r.get(k))).append(';');
                    }
                    // Holds the same lock as flush, so an event pushed from another thread can't
                    // land between the reply line and its body.
                    synchronized (this) {
                        out.write((reply + "\n").getBytes());
                        out.write(data == null ? new byte[0] : data);
                        out.flush();
                    }
                    // Pushes any events this request queued for its own user.
                    if (user != null) {
                        flush();
                    }
                }
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** Writes the user's events not yet sent on this connection. */
        synchronized void flush() {
            try {
                // Sends from the saved index up to the current end, advancing it, so each event
                // goes out once on this connection; write errors are ignored.
                for (; out != null && pushed < user.events.size(); pushed++) {
                    out.write((user.events.elementAt(pushed) + "\n").getBytes());
                }
                out.flush();
            } catch (IOException e) {
            }
        }
    }
}
