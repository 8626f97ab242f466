/*
 * Tests the group's browser code against a loopback HTTP site started once for the class. In the
 * first test, a page Engine loads on another thread, becomes the session's loader, and then serves
 * the body through reads until cancel. In the second, NetworkTask runs on the test thread to save
 * one found and one missing file under a temporary user home, then shows the downloads overlay
 * naming them. Both tests share the one group MIDlet that GroupPhone starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ebuddy.messenger.Controller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import calrarel.FakeDisplay;
import testsupport.Phone;

public class BrowserTest {
    private static HttpServer server;
    private static String site;

    /** A loopback site whose every path answers with the path itself; none under /missing/ is found. */
    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 lets the system pick a free port; the site address is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes();
                // The status is chosen by path prefix, and the body length is known beforehand, so
                // the response is sent with its exact length.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing/") ? 404 : 200,
                        body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopSite() {
        server.stop(0);
    }

    @Test
    public void engineLoadsThePageAndServesItsReads() throws Exception {
        GroupPhone.start();
        Browser.session = new BrowserSession(Controller.getInstance(), "file:///c/");
        final Engine engine = new Engine(site + "/index.html");
        // The engine works on another thread, so the test polls until the session's loader is this
        // engine and its page has arrived.
        Phone.await("page", new Phone.Condition() {
            public boolean holds() {
                return Browser.session.loader == engine && engine.page != null;
            }
        });
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // A 4-byte buffer makes the 16-byte body "page /index.html" take four reads, which
        // exercises partial reads before the end.
        byte[] buffer = new byte[4];
        for (int n; (n = engine.page.read(buffer, 0, buffer.length)) > 0;) {
            read.write(buffer, 0, n);
        }
        assertEquals("page /index.html", read.toString());
        assertEquals(-1, engine.page.read());
        assertFalse(engine.page.isPending());
        engine.page.cancel();
        // After cancel the page reports status 32, and the try below expects any further read to
        // throw IOException.
        assertEquals(32, engine.page.getStatus());
        try {
            engine.page.read();
            throw new AssertionError("read after cancel");
        } catch (IOException expected) {
        }
    }

    @Test
    public void savedFileIsNamedInTheDownloadsOverlay() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // setProperty returns the old value, which is put back after the downloads so later code
        // sees the real home; the files land under .microemulator/filesystem/c in the temporary
        // home.
        String userHome = System.setProperty("user.home", home.getPath());
        final FakeDisplay display = FakeDisplay.getDisplay(GroupPhone.start());
        BrowserSession session = new BrowserSession(Controller.getInstance(), "file:///c/");
        // Busy is set first so the test can see that the tasks clear it.
        session.busy = true;
        // Running the tasks directly, not on a thread, means both downloads are finished when the
        // calls return.
        new NetworkTask(session, site + "/files/pic.png").run();
        new NetworkTask(session, site + "/missing/gone.png").run();
        System.setProperty("user.home", userHome);
        assertEquals("page /files/pic.png",
                new String(Files.readAllBytes(new File(home, ".microemulator/filesystem/c/pic.png").toPath())));
        assertFalse(new File(home, ".microemulator/filesystem/c/gone.png").exists());
        assertFalse(session.busy);
        // A task with no address shows the downloads overlay; its last two items are expected to
        // be the saved file with s=1 and the failed one with s=0 and no name.
        new NetworkTask(session).run();
        Phone.await("form", new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Form;
            }
        });
        Form form = (Form) display.getCurrent();
        assertEquals("overlay:downloads?s=1&u=pic.png\n", ((StringItem) form.get(form.size() - 2)).getText());
        assertEquals("overlay:downloads?s=0\n", ((StringItem) form.get(form.size() - 1)).getText());
    }
}
