/*
 * The application's data: settings, the master account and its accounts on other networks, and
 * the banner holder.
 */
package com.ebuddy.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.Account;

public final class AppModel {
    private static AppModel instance;

    private final Settings settings;
    private final BannerManager bannerManager = new BannerManager();
    /** Accounts by key and user. */
    private final Hashtable accounts = new Hashtable();
    private MasterAccount masterAccount;
    private boolean loginPending;

    public AppModel(Settings settings) {
        this.settings = settings;
        instance = this;
    }

    public static AppModel getInstance() {
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    public BannerManager getBannerManager() {
        return bannerManager;
    }

    public synchronized MasterAccount getMasterAccount() {
        return masterAccount;
    }

    public synchronized void setMasterAccount(MasterAccount masterAccount) {
        this.masterAccount = masterAccount;
    }

    /** True until the server has given this phone its id. */
    public boolean isFirstRun() {
        return settings.getPhoneUuid() == null;
    }

    public synchronized void setLoginPending(boolean loginPending) {
        this.loginPending = loginPending;
    }

    /** Files an account under its key and user; it goes on with the master account's hash. */
    public synchronized void addAccount(String key, String user, Account account) {
        if (masterAccount != null) {
            account.setHash(masterAccount.getHash());
        }
        accounts.put(key + "/" + user, account);
    }

    public synchronized Account findAccount(String user, Network network) {
        return (Account) accounts.get(network + "/" + user);
    }

    /** Gives the hash of a sign-in to the master account and to every account under it. */
    public synchronized void setHash(String hash) {
        masterAccount.setHash(hash);
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            ((Account) e.nextElement()).setHash(hash);
        }
    }

    public void showSurvey(String url, String name) {
        Controller.getInstance().show("Survey " + name + ": " + url);
    }
}
