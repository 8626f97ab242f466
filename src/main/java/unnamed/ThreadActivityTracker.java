/*
 * Watchdog of network threads: a watched thread touches it as its exchange goes on; one that stays
 * silent too long gets its connection closed by a StreamCloser, which ends the blocked exchange.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public final class ThreadActivityTracker implements Runnable {
    /** Silence after which a watched thread's connection is closed. */
    private static final long TIMEOUT = 30000L;
    private static ThreadActivityTracker instance;

    private final Hashtable lastTouch = new Hashtable();
    private final Hashtable connections = new Hashtable();
    private Connection connection;
    private boolean running;

    private ThreadActivityTracker() {
    }

    public static synchronized ThreadActivityTracker getInstance() {
        if (instance == null) {
            instance = new ThreadActivityTracker();
        }
        return instance;
    }

    /** The connection of the thread last found silent. */
    static Connection getConnection(ThreadActivityTracker tracker) {
        return tracker.connection;
    }

    /** Starts (or goes on) watching a thread, with the connection to close if it goes silent. */
    public synchronized void watch(Thread thread, Connection conn) {
        lastTouch.put(thread, new Long(System.currentTimeMillis()));
        if (conn != null) {
            connections.put(thread, conn);
        }
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public synchronized void touch(Thread thread) {
        if (lastTouch.containsKey(thread)) {
            lastTouch.put(thread, new Long(System.currentTimeMillis()));
        }
    }

    public synchronized void release(Thread thread) {
        lastTouch.remove(thread);
        connections.remove(thread);
    }

    /** Checks the watched threads every second; ends when none is left. */
    public void run() {
        while (true) {
            synchronized (this) {
                if (lastTouch.isEmpty()) {
                    running = false;
                    return;
                }
                long now = System.currentTimeMillis();
                for (Enumeration e = lastTouch.keys(); e.hasMoreElements();) {
                    Thread thread = (Thread) e.nextElement();
                    if (now - ((Long) lastTouch.get(thread)).longValue() > TIMEOUT) {
                        connection = (Connection) connections.get(thread);
                        release(thread);
                        new StreamCloser(this).start();
                        break;
                    }
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
    }
}
