/*
 * An instant-messaging network an account signs in to; toString gives its name on the wire.
 */
package com.ebuddy.messenger;

import java.util.Hashtable;

public final class Network {
    private static final Hashtable byName = new Hashtable();

    /** The messenger service's own account. */
    public static final Network MASTER = new Network("MASTER", false, false);
    public static final Network MSN = new Network("MSN", false, true);
    public static final Network YAHOO = new Network("YAHOO", true, false);

    private final String name;
    private final boolean typingMode;
    private final boolean roomTyping;

    private Network(String name, boolean typingMode, boolean roomTyping) {
        this.name = name;
        this.typingMode = typingMode;
        this.roomTyping = roomTyping;
        byName.put(name, this);
    }

    /** The network of a wire name, in any case; null for an unknown one. */
    public static Network fromName(String name) {
        return (Network) byName.get(name.toUpperCase());
    }

    /** The service the master account signs in with. */
    public static String getMasterService() {
        return MASTER.toString();
    }

    /** True if the network takes typing on/off; otherwise typing is repeated while it lasts. */
    public boolean supportsTypingMode() {
        return typingMode;
    }

    public boolean supportsRoomTyping() {
        return roomTyping;
    }

    public String toString() {
        return name;
    }
}
