/*
 * Thread that hands control to MainCanvas.runLoop with the session given at construction, so that
 * loop runs on its own thread once start is called.
 */
package unnamed;

import calrarel.CalraRel;

final class WorkerThread extends Thread {
    private final MainCanvas session;

    static {
        CalraRel.classLoaded("dl");
    }

    WorkerThread(MainCanvas session) {
        this.session = session;
    }

    public final void run() {
        MainCanvas.runLoop(this.session);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
