/*
 * A contact of an account: its name, the user id it is known by (its key), a subtitle such as a
 * status text, and the list nodes it is shown under. DelegatingItem shows the same contact again
 * with another state.
 */
package unnamed;

import java.util.Vector;

import com.ebuddy.messenger.Target;

public class Contact {
    private final ContactKind kind;
    private String name;
    private String key;
    private String subtitle;
    private Target target;
    private long time;
    private long weight;
    private boolean enabled;
    private boolean locked;
    private boolean active;
    private ContactView view;
    private ContactFilter filter;
    private Account account;
    /** The nodes the contact is attached to; the StateNode among them is its state. */
    private final Vector nodes = new Vector();
    private final Vector children = new Vector();
    private Node state;

    public Contact(ContactKind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public void attach(Node node) {
        nodes.addElement(node);
        if (node instanceof StateNode) {
            state = node;
        }
    }

    public void detach(Node node) {
        nodes.removeElement(node);
        if (node == state) {
            state = null;
        }
    }

    /** Detaches the contact from every node and drops its children. */
    public void reset() {
        nodes.removeAllElements();
        children.removeAllElements();
        state = null;
    }

    public void addChild(Node node) {
        children.addElement(node);
    }

    public Node getState() {
        return state;
    }

    /** The place of the state node among the nodes the contact is attached to, -1 without one. */
    public int getIndex() {
        return nodes.indexOf(state);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ContactKind getKind() {
        return kind;
    }

    /** The text the contact is listed by: its name, or its user id while it has none. */
    public String getLabel() {
        return name != null ? name : key;
    }

    /** The subtitle, "" without one. */
    public String getTitle() {
        return subtitle != null ? subtitle : "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String text) {
        subtitle = text;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return getKey();
    }

    /** The contact's user id on its network: its key. */
    public final String getUser() {
        return getKey();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public long getWeight() {
        return weight;
    }

    public void setWeight(long weight) {
        this.weight = weight;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ContactView getView() {
        return view;
    }

    public void setView(ContactView view) {
        this.view = view;
    }

    public void setFilter(ContactFilter filter) {
        this.filter = filter;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReady() {
        return active;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /** A blocked contact is a locked one. */
    public final boolean isBlocked() {
        return isLocked();
    }
}
