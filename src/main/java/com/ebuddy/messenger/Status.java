/*
 * A presence status: its code on the wire and the key of its text.
 */
package com.ebuddy.messenger;

public final class Status {
    public static final Status ONLINE = new Status("NLN", "status_online");
    public static final Status BUSY = new Status("BSY", "status_busy");
    public static final Status INVISIBLE = new Status("HDN", "status_invisible");
    public static final Status OFFLINE = new Status("FLN", "status_offline");

    private final String code;
    private final String key;

    private Status(String code, String key) {
        this.code = code;
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }
}
