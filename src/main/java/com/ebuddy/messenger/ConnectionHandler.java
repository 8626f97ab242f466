/*
 * The application's SessionListener: keeps the account hashes the server hands out and shows on
 * the screen what comes back from the server, and how an upload goes.
 */
package com.ebuddy.messenger;

import java.util.Hashtable;

import unnamed.Account;
import unnamed.UploadProgress;

/**
 * Turns each report from the server session into a line on the controller's form, and hands the
 * sign-in hash to the application model. It keeps no state of its own: every method goes through
 * Controller.getInstance() and AppModel.getInstance(), so both must be set before the session
 * reports anything, which startApp arranges by building the model before the controller. The
 * upload callbacks (setProgress, onCompleted, onCancelled) report the same way as the session's.
 */
public final class ConnectionHandler implements SessionListener, UploadProgress {
    /** Names of the server's event types, by number. */
    private static final String[] EVENTS = {"event", "message", "typing", "presence",
        "contact request", "invitation", "buzz", "file", "room", "picture"};

    /**
     * Every report ends here: the controller appends the text plus a newline to its form, so each
     * call adds a new line and nothing is ever replaced.
     */
    private static void show(String text) {
        Controller.getInstance().show(text);
    }

    public void onRequestSending() {
    }

    public void onDataReceived() {
    }

    public void onServerEvent(int type, String network, String peer, Hashtable params) {
        // A type past the end of EVENTS (10 or more) is shown under index 0, "event"; type 3 from
        // MSN peer bob shows as "presence MSN bob {…}".
        show(EVENTS[type < EVENTS.length ? type : 0] + " " + network + " " + peer + " " + params);
    }

    public void onBinaryData(byte[] data, Hashtable info) {
        // The constant is compared first, so a missing "command" takes the else branch; contacts
        // bytes are decoded with the platform's default charset.
        if ("get_contacts".equals(info.get("command"))) {
            show("contacts:\n" + new String(data));
        } else {
            show(info.get("command") + " " + info.get("url") + ": " + data.length + " bytes");
        }
    }

    /** The master account and its accounts on other networks go on with this hash. */
    public void onLoginHash(String hash) {
        // AppModel.setHash uses the master account, which commandAction sets before it sends the
        // login.
        AppModel.getInstance().setHash(hash);
        show("Signed in");
    }

    public void onLoginFailed() {
        show("Sign-in failed");
    }

    public void showError(String message, boolean fatal) {
        // The fatal flag changes only the prefix; nothing is stopped here.
        show((fatal ? "Error: " : "Warning: ") + message);
    }

    public void onCreateResult(String result) {
        show("Account: " + result);
    }

    public void onAccountLoginResult(Account account, boolean ok) {
        show(account.getNetwork() + " " + account.getUser() + (ok ? " signed in" : " not signed in"));
    }

    public void onRecoverFailed() {
        show("Session not recovered");
    }

    public void onAvailabilityResult(String error) {
        // A null error means the name is free.
        show(error == null ? "Name is free" : "Name not free: " + error);
    }

    public void onRetrieveFileFailed(Hashtable info) {
        show("Not received: " + info.get("url"));
    }

    public void onSendFileFailed(String message) {
        show(message);
    }

    public void onSendFileSizeMismatch() {
        show("File arrived incomplete");
    }

    public void onSendFileSucceeded() {
        show("File sent");
    }

    public void onAddContactFailed(String error) {
        show("Contact not added: " + error);
    }

    public void onDidYouKnow(String tip) {
        show("Did you know? " + tip);
    }

    public void onNetworkSupport(String networks) {
        show("Networks: " + networks);
    }

    public void onSocketConnectFailed() {
        show("Cannot connect (socket)");
    }

    public void onHttpConnectFailed() {
        show("Cannot connect (HTTP)");
    }

    public void onReconnected() {
        show("Reconnected");
    }

    public void onConnectionLost() {
        show("Connection lost");
    }

    public void connectionClosed() {
        show("Connection closed");
    }

    /**
     * Each progress step adds its own line, so an upload leaves one line per reported percent.
     */
    public void setProgress(int percent) {
        show("Upload " + percent + "%");
    }

    public void onCompleted() {
        show("Upload done");
    }

    public void onCancelled() {
        show("Upload cancelled");
    }
}
