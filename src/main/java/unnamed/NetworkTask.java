/*
 * Background thread whose run does one of four jobs chosen by the constructor through kind. A
 * BrowserSession with a URL saves a file and opens an overlay naming it; a BrowserSession alone
 * opens the same overlay with "s=0"; a TextBox gets its own text set again; an Engine with a URL
 * becomes the session's engine and loads that URL.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class NetworkTask extends Thread {
    public BrowserSession browser;
    public Engine engine;
    /**
     * -1 save, 1 overlay only, 2 text box, and 0 from the Engine constructor for loading.
     */
    public int kind;
    public String url;
    public TextBox textBox;

    static {
        CalraRel.classLoaded("ds");
    }

    public final void run() {
        String fileName;
        switch (kind) {
        case -1:
            if (FileSaver.save(url, browser.saveDirectory)) {
                // Keeps the part after the last slash, so "dir/pic.jpg" gives "pic.jpg"; with no
                // slash the whole URL is kept.
                fileName = url.substring(url.lastIndexOf('/') + 1);
                browser.controller.openOverlay(
                    new StringBuffer()
                        .append("overlay:")
                        .append(Engine.getResourceString(60))
                        .toString(),
                    browser.context, new StringBuffer()
                    .append("s=1&u=")
                    .append(fileName)
                    .toString());
            }

            // Cleared whether or not the save succeeded, so the session does not stay busy after a
            // failure.
            browser.busy = false;
            return;
        case 1:
            browser.controller.openOverlay(
                new StringBuffer()
                    .append("overlay:")
                    .append(Engine.getResourceString(60))
                    .toString(),
                browser.context, "s=0");
            return;
        case 2:
            textBox.setString(textBox.getString());
            return;
        default:
            // The engine is set before loading so the load runs against it.
            Browser.session.setEngine(engine);
            Browser.session.loader.load(url);
        }
    }

    public NetworkTask(Engine engine, String url) {
        this.engine = engine;
        this.url = url;
    }

    public NetworkTask(BrowserSession browser, String url) {
        this.kind = -1;
        this.browser = browser;
        this.url = url;
    }

    public NetworkTask(BrowserSession browser) {
        this.kind = 1;
        this.browser = browser;
    }

    public NetworkTask(TextBox textBox) {
        this.kind = 2;
        this.textBox = textBox;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ds");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
