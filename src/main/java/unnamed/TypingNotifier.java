/*
 * Repeats a typing request while the user types, for networks that take no typing on/off: the
 * peer shows typing for a while after each one.
 */
package unnamed;

import java.util.Hashtable;

public final class TypingNotifier extends Thread {
    private static final long PERIOD = 5000L;

    private final ServerSession session;
    private final Hashtable request;
    private volatile boolean aborted;

    public TypingNotifier(ServerSession session, Hashtable request) {
        this.session = session;
        this.request = request;
    }

    public void abort() {
        aborted = true;
        interrupt();
    }

    /** Sends the request now and every PERIOD ms until aborted or the session stops. */
    public void run() {
        while (!aborted && session.enqueue(request)) {
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
            }
        }
    }
}
