/*
 * Settings kept in the record store "settings": the phone's id from the server and the locale.
 */
package com.ebuddy.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Keeps the phone id and the locale in record 1 of the "settings" record store, as two UTF
 * strings. A missing id is saved as an empty string and read back as null, which is what
 * AppModel.isFirstRun tests. setPhoneUuid changes only memory until saveSettings writes it.
 */
public final class Settings {
    private static final String STORE = "settings";

    private String phoneUuid;
    private String locale;

    /** Loads the saved settings; the locale defaults to the phone's (as en_US). */
    public Settings() {
        try {
            // The create flag makes the store on first run, so a new phone reads zero records.
            RecordStore rs = CalraRel.openRecordStore(STORE, true, STORE);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                phoneUuid = in.readUTF();
                // Any failure while reading is swallowed; the fields keep whatever was read before
                // it.
                locale = in.readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // The empty string is how saveSettings writes a missing id.
        if (phoneUuid != null && phoneUuid.length() == 0) {
            phoneUuid = null;
        }
        if (locale == null) {
            String phone = System.getProperty("microedition.locale");
            // A phone locale such as "en-US" becomes "en_US".
            locale = phone == null ? "en_US" : phone.replace('-', '_');
        }
    }

    public synchronized String getPhoneUuid() {
        return phoneUuid;
    }

    public synchronized void setPhoneUuid(String phoneUuid) {
        this.phoneUuid = phoneUuid;
    }

    public synchronized String getLocale() {
        return locale;
    }

    public synchronized void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF cannot take null, so a missing id is written as "".
            out.writeUTF(phoneUuid == null ? "" : phoneUuid);
            out.writeUTF(locale);
            byte[] data = bytes.toByteArray();
            RecordStore rs = CalraRel.openRecordStore(STORE, true, STORE);
            // The first save adds the store's only record, whose id is 1 in the record store;
            // later saves overwrite it.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
