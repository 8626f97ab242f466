/*
 * The application's properties (device, operator, from the JAD or manifest) and its texts.
 */
package com.ebuddy.messenger;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class Resources {
    private static Resources instance;

    private final MIDlet midlet;
    private final Hashtable texts = new Hashtable();

    public Resources(MIDlet midlet) {
        this.midlet = midlet;
        texts.put("%TXT_REC_FAILED%", "Receiving failed");
        texts.put("%TXT_SEND_FAILED%", "Sending failed");
        instance = this;
    }

    public static Resources getInstance() {
        return instance;
    }

    public String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /** The text of a %KEY%; the key itself if there is none. */
    public String getText(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }
}
