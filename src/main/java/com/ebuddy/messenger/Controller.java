/*
 * Joins the application's parts: the screen, the session with the server and the handler of what
 * the session reports.
 */
package com.ebuddy.messenger;

import javax.microedition.lcdui.Form;

import unnamed.MainCanvas;
import unnamed.ServerSession;

public final class Controller {
    private static Controller instance;

    private final Form form;
    private final SessionListener connectionHandler;
    private final ServerSession session;
    private MainCanvas screen;

    /** Starts a session with the server in mode 1 (HTTP) or 2 (socket). */
    public Controller(Form form, SessionListener connectionHandler, int mode) {
        this.form = form;
        this.connectionHandler = connectionHandler;
        instance = this;
        session = new ServerSession(mode, connectionHandler);
    }

    public static Controller getInstance() {
        return instance;
    }

    public SessionListener getConnectionHandler() {
        return connectionHandler;
    }

    public ServerSession getSession() {
        return session;
    }

    /** The canvas the panels and popups are drawn on. */
    public MainCanvas getScreen() {
        if (screen == null) {
            screen = new MainCanvas();
        }
        return screen;
    }

    /** Opens an overlay page ("overlay:<name>") with its query; it is shown as a line. */
    public void openOverlay(String page, Object context, String query) {
        show(page + "?" + query);
    }

    /** Adds a line to the screen. */
    public void show(String text) {
        form.append(text + "\n");
    }
}
