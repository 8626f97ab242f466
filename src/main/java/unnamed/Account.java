/*
 * A login on one network under the master account; its hash comes from the server at sign-in.
 */
package unnamed;

import com.ebuddy.messenger.Network;
import com.ebuddy.messenger.Status;

public final class Account {
    private final Network network;
    private final String user;
    private final String password;
    private final Status initialStatus;
    private final boolean enabled;
    private String hash;

    public Account(Network network, String user, String password, Status initialStatus,
            boolean enabled) {
        this.network = network;
        this.user = user;
        this.password = password;
        this.initialStatus = initialStatus;
        this.enabled = enabled;
    }

    public Network getNetwork() {
        return network;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Status getInitialStatus() {
        return initialStatus;
    }

    /** The key the model files the account under: its network's name. */
    public String getKey() {
        return network.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSignInEnabled() {
        return enabled;
    }

    public synchronized String getHash() {
        return hash;
    }

    public synchronized void setHash(String hash) {
        this.hash = hash;
    }
}
