/*
 * The browser's session: the engine pages load with, where files are saved, and the controller
 * that opens its overlays.
 */
package unnamed;

import com.ebuddy.messenger.Controller;

public final class BrowserSession {
    /** The directory files are saved in, as a file URL ending in '/'. */
    public String saveDirectory;
    public Controller controller;
    /** Handed to the controller with each overlay. */
    public Object context;
    /** True while a file is being saved. */
    public boolean busy;
    /** The engine pages load with. */
    public Engine loader;

    public BrowserSession(Controller controller, String saveDirectory) {
        this.controller = controller;
        this.saveDirectory = saveDirectory;
    }

    public void setEngine(Engine engine) {
        loader = engine;
    }
}
