/*
 * The MIDlet: makes the main canvas once, which shows itself and starts its worker thread, and
 * answers the canvas's calls to the phone (app properties, platform requests, vibration, exit).
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

public final class Main extends MIDlet {

    static {
        CalraRel.classLoaded("com.quavovia.Roshan.Main");
    }

    public FakeDisplay display;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp comes again after a pause; the canvas and its state are kept
        if (canvas == null) {
            display = FakeDisplay.getDisplay(this);
            canvas = new MainCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // the phone keeps the VM going after an exit: the engine must not sign in again
        if (canvas != null) {
            canvas.releaseDispatcher();
        }
    }

    /** Exits the application; the caller does nothing afterwards. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.quavovia.Roshan.Main");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
