/*
 * The first server address, from the application's properties (JAD or manifest): X-Server-Http
 * (host[:port]/path) for HTTP and X-Server-Socket (host:port) for the socket.
 */
package unnamed;

import com.ebuddy.messenger.AppMIDlet;

public final class ServerConfig {
    private static ServerConfig instance;

    private ServerConfig() {
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getServerAddress(boolean socket) {
        // none when the messenger's MIDlet is not running (the chat program uses the session's urlEncode)
        AppMIDlet midlet = AppMIDlet.getInstance();
        return midlet == null ? null : midlet.getAppProperty(socket ? "X-Server-Socket" : "X-Server-Http");
    }
}
