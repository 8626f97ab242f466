/*
 * Stand-in for the SMS device API (JSR-120, javax.wireless.messaging), which MicroEmulator does
 * not serve: only the members the program calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
