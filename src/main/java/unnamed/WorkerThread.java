/*
 * Thread that hands control to MainCanvas.runLoop with the canvas given at construction, so that
 * loop runs on its own thread once start is called.
 */
package unnamed;

import calrarel.CalraRel;

final class WorkerThread extends Thread {
    private final MainCanvas canvas;

    static {
        CalraRel.classLoaded("dl");
    }

    WorkerThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        MainCanvas.runLoop(this.canvas);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
