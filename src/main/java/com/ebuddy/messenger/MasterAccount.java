/*
 * The user's account with the messenger service itself, under which the other networks' accounts
 * sign in; its hash comes from the server at sign-in.
 */
package com.ebuddy.messenger;

public final class MasterAccount {
    private final String user;
    private String password;
    private String hash;
    private String email;
    private String gender;
    private String birthDate;
    private boolean newsletter;
    private Status status = Status.ONLINE;
    private String statusMessage = "";
    private boolean loginRetried;
    private boolean isNew;

    public MasterAccount(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The profile a new account is created with. */
    public void setProfile(String email, String gender, String birthDate, boolean newsletter) {
        this.email = email;
        this.gender = gender;
        this.birthDate = birthDate;
        this.newsletter = newsletter;
    }

    public void setStatus(Status status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public String getUser() {
        return user;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized String getHash() {
        return hash;
    }

    public synchronized void setHash(String hash) {
        this.hash = hash;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public boolean wantsNewsletter() {
        return newsletter;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isInvisible() {
        return status == Status.INVISIBLE;
    }

    /** The status message; with orKey, an empty one is given as the status's text key. */
    public String getStatusMessage(boolean orKey) {
        return orKey && statusMessage.length() == 0 ? status.getKey() : statusMessage;
    }

    /** Set when a failed sign-in has been retried with another password. */
    public synchronized void setLoginRetried(boolean loginRetried) {
        this.loginRetried = loginRetried;
    }

    /** Set when the account is being created. */
    public synchronized void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
