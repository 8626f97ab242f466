/*
 * Runs ServerSession's send methods after starting AppMIDlet through start(), which rewrites the
 * JAD so the session reaches one shared MessengerServer over HTTP (mode 1) or its socket (mode 2).
 * Each test checks three things. The requests logged in server.requests are read through sent().
 * The events a second user gets are read by polling over HTTP with post() and events(). The
 * StringItem lines on the first Form are read through shown() and awaitShown(). After every test,
 * stopSession shuts the session down and waits for it to finish, and all waiting goes through
 * Phone.await with a condition.
 */
package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ebuddy.messenger.AppMIDlet;
import com.ebuddy.messenger.AppModel;
import com.ebuddy.messenger.Controller;
import com.ebuddy.messenger.Conversation;
import com.ebuddy.messenger.MasterAccount;
import com.ebuddy.messenger.Network;
import com.ebuddy.messenger.Status;

import messengerserver.MessengerServer;
import testsupport.Phone;
import unnamed.Account;
import unnamed.Contact;
import unnamed.ServerSession;
import unnamed.UploadProgress;

/**
 * ServerSession's jobs, group by group, from AppMIDlet's start against the stand-in server: what
 * reached the server, what the other user (a second client over HTTP) got, and what the
 * application showed. One server serves the whole class: ServerSession reads its address once.
 */
public class ServerSessionTest {
    /**
     * Replaced at the end of signsInRecoversAndSignsOut by a server on the same HTTP and socket
     * ports, so the ports in the address match both servers.
     */
    private static MessengerServer server;
    /**
     * Index in server.requests where the requests of the MIDlet last started begin. If 12 requests
     * were logged before start(), sent() scans down from the newest to index 12 and never sees
     * earlier tests' requests.
     */
    private static int firstRequest;
    /**
     * Only this Form object is read by screen(); text on any later Displayable is not seen.
     */
    private Form form;

    @BeforeClass
    public static void startServer() throws Exception {
        // The ports actually used are read back through getHttpPort and getSocketPort.
        server = new MessengerServer(0, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Also called directly inside a test to end one session before starting the next. Once the
     * session is finished, getSession is asked again here after the test.
     */
    @After
    public void stopSession() throws Exception {
        final ServerSession session = Controller.getInstance().getSession();
        session.shutdown(true);
        Phone.await("session end", () -> session.isFinished());
    }

    @Test
    public void signsInRecoversAndSignsOut() throws Exception {
        server.addUser("ann", "secret");
        ServerSession s = start(1, "ann", "secret");
        awaitShown("Signed in");
        assertEquals("1.0.0", sent("check").get("e_build"));
        assertEquals("emulator", sent("check").get("e_device"));
        String hash = AppModel.getInstance().getMasterAccount().getHash();
        // The next ea_get_profile fails, so the first sendGetProfile meets an outage and the
        // second one leads to a recover request carrying the stored hash and password.
        server.failNext("ea_get_profile");
        s.sendGetProfile();
        Phone.await("outage", () -> sent("ea_get_profile") != null);
        Thread.sleep(1000);
        s.sendGetProfile();
        Phone.await("recover", () -> sent("recover") != null);
        assertEquals(hash, sent("recover").get("e_hash"));
        assertEquals("secret", sent("recover").get("e_password"));
        awaitShown("Reconnected");
        assertTrue(shown("Connection lost"));
        s.sendLogout();
        s.shutdown(false);
        Phone.await("logout", () -> s.isFinished());
        // After logout the old hash no longer signs anything in; the server's reply carries
        // e_error as a header, which post() stores under its lower-cased name.
        assertEquals("NOT_SIGNED_IN", post(hash, "e_action", "poll").get("e_error"));
        // stopped while the server is down: what could not be sent is given up and the session ends
        ServerSession t = start(2, "ann", "secret");
        awaitShown("Signed in");
        // The ports are saved so the finally block can bring a server back on them for later tests
        // and for stopSession.
        int httpPort = server.getHttpPort(), socketPort = server.getSocketPort();
        server.stop();
        try {
            t.sendLogout();
            t.shutdown(false);
            Phone.await("session end", () -> t.isFinished());
        } finally {
            server = new MessengerServer(httpPort, socketPort);
        }
    }

    @Test
    public void createsAndUpdatesAccount() throws Exception {
        server.addUser("bea", "secret");
        // With no user, start() leaves the login form unfilled, so nothing signs in until
        // sendCreateAccount.
        ServerSession s = start(1, null, null);
        s.sendAvailability("bea");
        awaitShown("Name not free: USER_EXISTS");
        s.sendAvailability("carl");
        awaitShown("Name is free");
        MasterAccount carl = new MasterAccount("carl", "pw1");
        carl.setProfile("carl@mail.example", "m", "1990-01-01", true);
        AppModel.getInstance().setMasterAccount(carl);
        s.sendCreateAccount(carl);
        awaitShown("Signed in");
        carl.setPassword("pw2");
        s.sendUpdateProfile(carl, false, true, false);
        s.sendRetrievePassword("carl");
        Phone.await("password", () -> sent("ea_retrieve_password") != null);
        assertEquals("carl@mail.example", sent("ea_create").get("e_email"));
        // login() calls addUser for carl with pw2 before it posts the sign-in.
        assertEquals("OK", login("carl", "pw2").get("e_result"));
    }

    @Test
    public void managesOtherNetworksLogins() throws Exception {
        server.addUser("nina", "secret");
        ServerSession s = start(2, "nina", "secret");
        awaitShown("Signed in");
        MasterAccount master = AppModel.getInstance().getMasterAccount();
        // Never filed through account(); the last check shows the model holds this object after
        // the sends.
        Account msn = new Account(Network.MSN, "nina@msn", "pw", Status.ONLINE, true);
        s.sendNetworkSupport();
        awaitShown("Networks: MSN,YAHOO");
        s.sendAddLogin(msn, master);
        s.sendLoginNetwork(msn, Status.BUSY);
        s.sendUpdateLogin(msn, master, "nina2@msn");
        s.sendRemoveLogin(msn);
        s.sendNetworkLogout(msn);
        // Only the last send is awaited; the earlier requests are then read from the log by
        // sent(). By the checks, ONLINE goes out as NLN and BUSY as BSY.
        Phone.await("network logout", () -> sent("logout") != null);
        assertEquals(master.getHash(), sent("ea_add_login").get("e_hash"));
        assertEquals("NLN", sent("ea_add_login").get("e_initial"));
        assertEquals("BSY", sent("ea_login_network").get("e_status"));
        assertEquals("nina2@msn", sent("ea_update_login").get("e_newuser"));
        assertEquals("MSN", sent("logout").get("e_network"));
        assertEquals(msn, AppModel.getInstance().findAccount("nina@msn", Network.MSN));
    }

    @Test
    public void managesContacts() throws Exception {
        server.addUser("cora", "secret");
        ServerSession s = start(2, "cora", "secret");
        awaitShown("Signed in");
        Account acct = account("cora", Network.MSN);
        String dan = login("dan", "secret").get("e_hash");
        s.sendAddContact(acct, "dan", "Friends");
        // An event line reads :network:sender: followed by key=value pairs, each ended by a
        // semicolon.
        Phone.await("request", () -> events(dan).contains(":MSN:cora:e_group=Friends;"));
        post(dan, "e_action", "accept_contact", "e_user", "cora", "e_add", "true", "e_network", "MSN");
        awaitShown("presence MSN dan");
        s.sendGetContacts(acct);
        awaitShown("dan,Friends,NLN");
        s.sendAddContact(acct, "nobody", "Friends");
        awaitShown("Contact not added: UNKNOWN_USER");
        post(dan, "e_action", "add_contact", "e_user", "cora", "e_network", "MSN", "e_group", "Work");
        awaitShown("contact request MSN dan");
        s.sendAcceptContact(acct, "dan", true);
        Phone.await("accept", () -> sent("accept_contact") != null);
        assertEquals("false", sent("accept_contact").get("e_block"));
        post(dan, "e_action", "set_picture", "e_data", "AQID");
        Contact contact = contact(acct, "dan");
        s.sendRequestPicture(contact);
        awaitShown("picture MSN dan {e_url=http://");
        contact.setLocked(true);
        s.sendBlockContact(contact);
        Phone.await("block", () -> sent("block_contact") != null);
        // After the block, dan's message is refused with e_error BLOCKED in the reply headers.
        assertEquals("BLOCKED", post(dan, "e_action", "send_message", "e_user", "cora", "e_message", "hi").get("e_error"));
        s.sendDeleteContact(contact);
        s.sendGetContacts(acct);
        // The trailing bar comes from screen(); an empty list leaves only the blank line after the
        // heading.
        Phone.await("empty list", () -> shown("contacts:\n\n|"));
    }

    @Test
    public void sendsPresenceAndStatus() throws Exception {
        server.addUser("pia", "secret");
        String quin = login("quin", "secret").get("e_hash");
        // quin asks for pia as a contact before pia signs in.
        post(quin, "e_action", "add_contact", "e_user", "pia", "e_network", "MSN", "e_group", "Team");
        ServerSession s = start(2, "pia", "secret");
        awaitShown("Signed in");
        MasterAccount master = AppModel.getInstance().getMasterAccount();
        Account acct = account("pia", Network.MSN);
        master.setStatus(Status.BUSY, "in a meeting");
        s.sendStatus(master);
        // Values in events are form-encoded, so spaces arrive as plus signs.
        Phone.await("busy", () -> events(quin).contains(":MSN:pia:e_status=BSY;e_message=in+a+meeting;"));
        s.sendStatusMessage(acct, Status.OFFLINE, "gone");
        // The event carries an empty message for OFFLINE even though "gone" was passed.
        Phone.await("offline", () -> events(quin).contains(":MSN:pia:e_status=FLN;e_message=;"));
        s.sendScreen(acct, "chat");
        s.sendSaveProfile(master, "about me");
        s.sendAcceptContact(acct, "quin", true);
        Phone.await("accept", () -> sent("accept_contact") != null);
        post(quin, "e_action", "status", "e_status", "AWY", "e_message", "lunch", "e_network", "MSN");
        awaitShown("presence MSN quin");
        assertTrue(shown("lunch"));
        assertEquals("chat", sent("screen").get("e_screen"));
        assertEquals("about me", sent("save_profile").get("e_profile"));
    }

    @Test
    public void exchangesMessagesTypingAndRooms() throws Exception {
        server.addUser("rita", "secret");
        ServerSession s = start(2, "rita", "secret");
        awaitShown("Signed in");
        Account msn = account("rita", Network.MSN);
        Account yahoo = account("rita", Network.YAHOO);
        String sam = login("sam", "secret").get("e_hash");
        s.sendMessage(contact(msn, "sam"), "hi sam");
        Phone.await("message", () -> events(sam).contains(":MSN:rita:e_message=hi+sam;"));
        post(sam, "e_action", "send_message", "e_user", "rita", "e_message", "hello rita", "e_network", "MSN");
        awaitShown("message MSN sam {e_message=hello rita}");
        s.sendTyping(contact(yahoo, "sam"), true);
        Phone.await("typing", () -> events(sam).contains(":YAHOO:rita:e_mode=on;"));
        s.sendTyping(contact(msn, "sam"), true);
        // events() returns everything since time 0, so counts and contains checks are cumulative.
        Phone.await("typing repeated", () -> count(events(sam), ":MSN:rita:e_mode=on;") == 2);
        s.sendTyping(contact(msn, "sam"), false);
        // A one-to-one chat with sam; the room conversation below gives r1 and no user.
        Conversation chat = new Conversation(msn, null, "sam");
        s.sendBuzz(chat);
        s.sendLeaveRoom(chat);
        Phone.await("buzz, leave", () -> events(sam).contains(":MSN:rita:e_event=buzz;")
                && events(sam).contains(":MSN:rita:e_event=left;"));
        s.sendInviteContact(msn, "r1", "sam", "join us");
        Phone.await("invitation", () -> events(sam).contains(":MSN:rita:e_room=r1;e_message=join+us;"));
        post(sam, "e_action", "accept_invitation", "e_room", "r1", "e_network", "MSN");
        awaitShown("room MSN sam");
        assertTrue(shown("e_event=joined"));
        Conversation room = new Conversation(msn, "r1", null);
        s.sendRoomMessage(room, "welcome");
        s.sendTypingRoom(room, true);
        Phone.await("room message, typing", () -> events(sam).contains(":MSN:rita:e_room=r1;e_message=welcome;")
                && events(sam).contains(":MSN:rita:e_room=r1;e_mode=on;"));
        s.sendTypingRoom(room, false);
        s.sendLeaveRoom(room);
        Phone.await("left", () -> events(sam).contains(":MSN:rita:e_room=r1;e_event=left;"));
        post(sam, "e_action", "invite_contact", "e_room", "r2", "e_user", "rita", "e_network", "MSN", "e_message", "come");
        post(sam, "e_action", "invite_contact", "e_room", "r3", "e_user", "rita", "e_network", "MSN", "e_message", "come");
        awaitShown("invitation MSN sam");
        s.sendAcceptInvitation(msn, "r2");
        s.sendDeclineInvitation(msn, "r3");
        Phone.await("joined, declined", () -> events(sam).contains(":MSN:rita:e_room=r2;e_event=joined;")
                && events(sam).contains(":MSN:rita:e_room=r3;e_event=declined;"));
    }

    @Test
    public void sendsAndRetrievesFiles() throws Exception {
        server.addUser("tess", "secret");
        ServerSession s = start(2, "tess", "secret");
        awaitShown("Signed in");
        Account acct = account("tess", Network.MSN);
        String uma = login("uma", "secret").get("e_hash");
        s.sendPicture(new byte[] {1, 2, 3, 4, 5});
        Phone.await("picture", () -> sent("set_picture") != null);
        post(uma, "e_action", "request_picture", "e_user", "tess", "e_network", "MSN");
        assertTrue(events(uma).contains(":MSN:tess:e_url="));
        // The connection handler is passed as the progress listener, which is why the upload lines
        // reach the screen.
        s.sendFile(new byte[300], contact(acct, "uma"), (UploadProgress) Controller.getInstance().getConnectionHandler());
        awaitShown("File sent");
        assertTrue(shown("Upload 100%") && shown("Upload done"));
        // Takes the text after the last URL event for tess; the marker ":MSN:tess:e_url=" is 16
        // characters long, hence the offset. The value runs to the next semicolon and is
        // form-decoded before use.
        String event = events(uma).substring(events(uma).lastIndexOf(":MSN:tess:e_url=") + 16);
        String url = URLDecoder.decode(event.substring(0, event.indexOf(';')), "UTF-8");
        s.sendRetrieveFile(url, "uma", 100000, "jpg");
        awaitShown("retrieve_file " + url + ": 300 bytes");
        s.sendProxy(url);
        awaitShown("proxy " + url + ": 300 bytes");
        // A URL the server does not hold gives both a not-received line and a warning with
        // NOT_FOUND.
        s.sendRetrieveFile(url + "x", "uma", 100000, "jpg");
        awaitShown("Not received: " + url + "x");
        assertTrue(shown("Warning: Receiving failed: NOT_FOUND"));
    }

    @Test
    public void getsTipsSurveyAndBanner() throws Exception {
        server.addUser("vic", "secret");
        ServerSession s = start(1, "vic", "secret");
        awaitShown("Signed in");
        MasterAccount master = AppModel.getInstance().getMasterAccount();
        s.sendRequestDyk();
        awaitShown("Did you know? ");
        s.sendRequestSurvey(master);
        awaitShown("Survey Feedback: http://");
        s.sendFeatureLog(master, "opened settings");
        s.sendGetBanner(176, 30, "png", 0, 1);
        Phone.await("banner", () -> AppModel.getInstance().getBannerManager().getBannerId() != null);
        assertTrue(AppModel.getInstance().getBannerManager().isAdsEnabled());
        assertEquals("LOGOUT", sent("get_banner").get("e_area"));
        assertEquals("opened settings", sent("feature_log").get("e_log"));
    }

    @Test
    public void retriesFailedSignInOnceWithLowerCaseFirstLetter() throws Exception {
        server.addUser("walt", "secret");
        start(1, "walt", "Secret");
        awaitShown("Signed in");
        // The server stores "secret", so the accepted sign-in is the retry with the first letter
        // lower-cased, and the newest ea_login shows it.
        assertEquals("secret", sent("ea_login").get("e_password"));
        assertFalse(shown("Sign-in failed"));
        stopSession();
        // "Wrong" fails both as given and as "wrong", so the failure reaches the screen.
        start(1, "walt", "Wrong");
        awaitShown("Error: WRONG_LOGIN");
        assertEquals("wrong", sent("ea_login").get("e_password"));
        assertTrue(shown("Sign-in failed"));
    }

    /**
     * Starts the MIDlet with its JAD, pointed at the server's ports, in mode 1 (HTTP) or 2 (socket),
     * and signs in with the user and password given.
     */
    private ServerSession start(int mode, String user, String password) throws Exception {
        // Set before the MIDlet starts, so every request it sends falls at or after this index.
        firstRequest = server.requests.size();
        Properties jad = new Properties();
        // The path is relative to the working directory, so tests must run from the project root.
        try (InputStream in = new FileInputStream("src/main/jad/messenger.jad")) {
            jad.load(in);
        }
        // These three keys override the JAD's own server address and mode.
        jad.setProperty("X-Server-Http", "127.0.0.1:" + server.getHttpPort() + "/dispatch");
        jad.setProperty("X-Server-Socket", "127.0.0.1:" + server.getSocketPort());
        jad.setProperty("X-Server-Mode", String.valueOf(mode));
        final AppMIDlet app = (AppMIDlet) Phone.start(AppMIDlet.class.getName(), jad);
        Phone.await("screen", () -> Display.getDisplay(app).getCurrent() != null);
        // The first screen must be a Form; anything else fails this cast.
        form = (Form) Display.getDisplay(app).getCurrent();
        if (user != null) {
            ((TextField) form.get(0)).setString(user);
            ((TextField) form.get(1)).setString(password);
            // A null command is passed; the fields at positions 0 and 1 must be text fields
            // holding user and password.
            app.commandAction(null, form);
        }
        return Controller.getInstance().getSession();
    }

    /** The lines on the screen, each ended by |. */
    private String screen() {
        // Only StringItems count: items "Signed in" and "x" give "Signed in|x|", and text fields
        // are skipped.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                lines.append(((StringItem) item).getText()).append('|');
            }
        }
        return lines.toString();
    }

    private boolean shown(String text) {
        return screen().contains(text);
    }

    private void awaitShown(String text) throws Exception {
        try {
            Phone.await("\"" + text + "\" on the screen", () -> shown(text));
        } catch (AssertionError e) {
            // Rethrows with the whole screen appended so a failure shows what was there; the
            // original stack trace is dropped.
            throw new AssertionError(e.getMessage() + "; screen: " + screen());
        }
    }

    /** The last request of this action that reached the server from the MIDlet last started. */
    private static Hashtable sent(String action) {
        // Scanning backwards returns the newest match. Requests from post() carry from=peer and
        // are skipped, and null on no match is why waits test sent(...) != null first.
        for (int i = server.requests.size() - 1; i >= firstRequest; i--) {
            Hashtable request = (Hashtable) server.requests.elementAt(i);
            if (action.equals(request.get("e_action")) && request.get("from") == null) {
                return request;
            }
        }
        return null;
    }

    /** An account of the signed-in user on a network, filed in the model. */
    private static Account account(String user, Network network) {
        // The password "secret" matches the one each test gives addUser.
        Account account = new Account(network, user, "secret", Status.ONLINE, true);
        AppModel.getInstance().addAccount(account.getKey(), user, account);
        return account;
    }

    private static Contact contact(Account account, String user) {
        // The contact's key is its user name, as the server addresses it.
        Contact contact = new Contact(null, user);
        contact.setKey(user);
        contact.setAccount(account);
        return contact;
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty parts, so a match at the end still counts: "aXbX"
        // split on "X" gives three parts, one more than the two matches. The part is taken as a
        // regular expression.
        return text.split(part, -1).length - 1;
    }

    /** Signs another user in over HTTP, as a second phone would. */
    private static Hashtable<String, String> login(String user, String password) throws Exception {
        // The user is added with this password first, so the post signs in even for a name the
        // test never added.
        server.addUser(user, password);
        // The reply's e_hash header is the hash later passed to post() and events().
        return post(null, "e_action", "ea_login", "e_user", user, "e_password", password, "e_network", "MASTER",
                "e_status", "NLN");
    }

    /** Every event the server has for the user with this hash. */
    private static String events(String hash) throws Exception {
        return post(hash, "e_action", "poll", "e_time", "0").get("body");
    }

    /** Posts a request (pairs of key and value) and gives back the reply's headers and body. */
    private static Hashtable<String, String> post(String hash, String... pairs) throws Exception {
        // The from field marks the request as not the MIDlet's, which sent() relies on.
        StringBuilder form = new StringBuilder("from=peer" + (hash == null ? "" : "&e_hash=" + hash));
        // Keys go out as they are and values form-encoded; an odd count of pairs throws at pairs[i
        // + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/dispatch").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        Hashtable<String, String> reply = new Hashtable<>();
        for (Map.Entry<String, java.util.List<String>> h : c.getHeaderFields().entrySet()) {
            // The null key holds the HTTP status line and is left out; each header keeps only its
            // first value.
            if (h.getKey() != null) {
                reply.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // HttpURLConnection throws here on an error status, so the test fails on the post itself.
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
        }
        // A header named body would be overwritten by this entry.
        reply.put("body", body.toString("UTF-8"));
        return reply;
    }
}
