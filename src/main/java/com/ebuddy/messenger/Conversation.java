/*
 * A conversation of an account: with one partner, or in a room (then it has the room's id).
 */
package com.ebuddy.messenger;

import unnamed.Account;

public final class Conversation {
    private final Account account;
    private final String id;
    private final String partner;

    public Conversation(Account account, String id, String partner) {
        this.account = account;
        this.id = id;
        this.partner = partner;
    }

    public Account getAccount() {
        return account;
    }

    /** The room's id; null for a conversation with one partner. */
    public String getId() {
        return id;
    }

    public String getPartner() {
        return partner;
    }
}
