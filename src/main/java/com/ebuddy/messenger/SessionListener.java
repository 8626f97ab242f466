/*
 * What ServerSession tells the application: replies, server events, data and the state of the
 * connection.
 */
package com.ebuddy.messenger;

import java.util.Hashtable;

import unnamed.Account;

public interface SessionListener {
    void onRequestSending();

    void onDataReceived();

    /** An event line type:time:f2:f3:params (f2 the network, f3 the peer). */
    void onServerEvent(int type, String network, String peer, Hashtable params);

    /** Data of get_contacts, retrieve_file or proxy; info holds "command" and "url". */
    void onBinaryData(byte[] data, Hashtable info);

    void onLoginHash(String hash);

    void onLoginFailed();

    void showError(String message, boolean fatal);

    void onCreateResult(String result);

    void onAccountLoginResult(Account account, boolean ok);

    void onRecoverFailed();

    /** null if the name is free, else the reason. */
    void onAvailabilityResult(String error);

    void onRetrieveFileFailed(Hashtable info);

    void onSendFileFailed(String message);

    void onSendFileSizeMismatch();

    void onSendFileSucceeded();

    void onAddContactFailed(String error);

    void onDidYouKnow(String tip);

    /** The networks the server supports, comma-separated; null if it could not tell. */
    void onNetworkSupport(String networks);

    void onSocketConnectFailed();

    void onHttpConnectFailed();

    void onReconnected();

    void onConnectionLost();

    /** The watchdog closed a connection that stayed silent. */
    void connectionClosed();
}
