/*
 * Stand-in for the phone's SMS device: MicroEmulator's Connector opens "sms://" addresses through
 * this class (org.microemu.cldc.<scheme>.Connection). An address with no number is refused, as by
 * the phone's SMS API. Nothing is sent over a network; each message
 * is shown on the console and kept in SENT as "number text" for whoever looks.
 */
package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Every message sent on this device, oldest first, as "number text". */
    public static final Vector SENT = new Vector();

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("//") + 2);
        if (connection.number.length() == (connection.number.startsWith("+") ? 1 : 0)) {
            throw new IllegalArgumentException("An address is required: " + name);
        }
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        String sent = number + " " + ((Text) message).text;
        SENT.addElement(sent);
        System.out.println("SMS sent to " + sent);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
