/*
 * The browser's engine: loads a page over a connection and serves the reads of its
 * ChunkedInputStream from it; also the group's messages by number and its thread and
 * connection helpers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;

import calrarel.io.FakeConnector;

public final class Engine {
    /** Adds bit 16 to every stream's status. */
    public static boolean extendedStatus;

    /** The reads registered and not yet served or dropped. */
    private static final Vector pending = new Vector();

    /** True while a page is loading, until its end has been read. */
    public boolean busy;
    public String errorMessage;
    /** The page being loaded, as the browser reads it. */
    public ChunkedInputStream page;
    private InputConnection connection;
    private InputStream source;

    /** Makes this the browser's engine and loads url with it, on a thread of its own. */
    public Engine(String url) {
        new NetworkTask(this, url).start();
    }

    public static String getMessage(int id) {
        switch (id) {
        case 55:
            return "Message not sent";
        case 60:
            return "downloads";
        case 71:
            return "Message sent";
        default:
            return "";
        }
    }

    public static String getResourceString(int id) {
        return getMessage(id);
    }

    public static void startThread(Runnable task) {
        new Thread(task).start();
    }

    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Opens url; its bytes are then read through page (handle 1). */
    public void load(String url) {
        busy = true;
        ChunkedInputStream stream = new ChunkedInputStream();
        stream.owner = this;
        stream.handle = 1;
        try {
            connection = (InputConnection) FakeConnector.open(url);
            source = connection.openInputStream();
        } catch (IOException e) {
            errorMessage = e.getMessage();
            busy = false;
            stream.aborted = true;
        }
        page = stream;
    }

    static void register(ChunkedInputStream stream) {
        if (!pending.contains(stream)) {
            pending.addElement(stream);
        }
    }

    /** Serves a read from the page: length gets the count, -1 at the end, and data is cleared. */
    public void fill(ChunkedInputStream stream) {
        try {
            stream.length = source.read(stream.data, stream.offset, stream.length);
        } catch (IOException e) {
            errorMessage = e.getMessage();
            stream.aborted = true;
            return;
        }
        stream.eof = stream.length < 0;
        busy = !stream.eof;
        pending.removeElement(stream);
        stream.data = null;
    }

    /** Waits up to ms for a read that is neither served nor aborted. */
    static void waitOn(ChunkedInputStream stream, int ms) {
        synchronized (stream) {
            if (stream.data != null && !stream.aborted) {
                try {
                    stream.wait(ms);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /** Wakes the readers that wait. */
    public void wake() {
        for (int i = 0; i < pending.size(); i++) {
            Object stream = pending.elementAt(i);
            synchronized (stream) {
                stream.notifyAll();
            }
        }
    }

    /** Drops every registered read; with abort set, their readers get an IOException. */
    static void reset(boolean abort) {
        for (int i = 0; i < pending.size(); i++) {
            ChunkedInputStream stream = (ChunkedInputStream) pending.elementAt(i);
            stream.aborted = stream.aborted || abort;
            synchronized (stream) {
                stream.notifyAll();
            }
        }
        pending.removeAllElements();
    }

    /** Command 6 closes the page's connection (the engine has one page, handle 1). */
    public void sendCommand(int handle, int command) {
        if (command == 6) {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignored) {
            }
            closeQuietly(connection);
            busy = false;
        }
    }
}
