/*
 * Thread that closes the connection held by a ThreadActivityTracker, if there is one, and then
 * tells the controller's connection handler that the connection is closed.
 */
package unnamed;

import java.io.IOException;

import com.ebuddy.messenger.Controller;

import calrarel.CalraRel;

/** Background thread that closes the tracker's connection and then notifies the connection handler. */
final class StreamCloser extends Thread {
    private final ThreadActivityTracker tracker;

    static {
        CalraRel.classLoaded("dj");
    }

    StreamCloser(ThreadActivityTracker tracker) {
        this.tracker = tracker;
    }

    public final void run() {
        // With no connection there is nothing to close, but the handler below is still notified.
        if (ThreadActivityTracker.getConnection(this.tracker) != null) {
            try {
                // A failed close is swallowed so the notification below still runs.
                ThreadActivityTracker.getConnection(this.tracker).close();
            } catch (IOException ignored) {
            }
        }

        Controller.getInstance().getConnectionHandler().connectionClosed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dj");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
