package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class SmsSender implements Runnable {
    private String address = null;
    private String text = null;

    static {
        CalraRel.classLoaded("du");
    }

    /** Keeps only the digits of the number, plus a leading '+'. */
    public SmsSender(String address, String text) {
        StringBuffer buffer = new StringBuffer();
        int i;
        if (address != null) {
            for (i = 0; i < address.length(); ++i) {
                if (Character.isDigit(address.charAt(i)) || address.charAt(i) == '+' && i == 0) {
                    buffer.append(address.charAt(i));
                }
            }
        }

        String normalized = buffer.toString();
        this.address = new StringBuffer().append("sms://").append(normalized).toString();
        this.text = text;
    }

    public final void send() {
        // Starts run on a new thread through Engine.startThread, so the caller does not wait for
        // sending.
        Engine.startThread(this);
    }

    public final void run() {
        MessageConnection conn = null;

        try {
            conn = (MessageConnection) FakeConnector.open(this.address);
            TextMessage message = (TextMessage)conn.newMessage("text");
            message.setPayloadText(this.text);
            conn.send(message);
            // Success alert; any exception while opening, building or sending shows the failure
            // message instead.
            AlertManager.showAlert("SMS", Engine.getMessage(71));
        } catch (Exception e) {
            AlertManager.showAlert("SMS", Engine.getMessage(55));
        } finally {
            // Runs on both paths; conn is still null when opening failed.
            Engine.closeQuietly(conn);
        }

    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("du");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
