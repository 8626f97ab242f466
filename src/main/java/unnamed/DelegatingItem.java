/*
 * Contact wrapper that forwards nearly every getter and setter to a wrapped Contact while keeping
 * its own state node, so the same contact can appear with a different state. Changes made through
 * the wrapper land on the delegate and are visible to every other holder of it. Equality and
 * hashing come from the delegate alone, so two wrappers of one contact count as the same item
 * whatever their states.
 */
package unnamed;

import com.ebuddy.messenger.Target;

import calrarel.CalraRel;

/**
 * Contact that forwards its methods to a delegate, except for the state,
 * which it keeps itself. Equality follows the delegate.
 */
public final class DelegatingItem extends Contact {
    /**
     * Every forwarded call reads or writes this object, so its data is shared rather than copied.
     */
    private final Contact delegate;
    /**
     * The only value not forwarded; getState returns this instead of the delegate's state.
     */
    private StateNode state;

    static {
        CalraRel.classLoaded("dk");
    }

    DelegatingItem(Contact delegate, StateNode state) {
        // The superclass receives the delegate's kind and name at construction, but the overridden
        // getters below read the delegate, so a later rename of the delegate shows here too.
        super(delegate.getKind(), delegate.getName());
        this.state = state;
        this.delegate = delegate;
    }

    public final Contact getDelegate() {
        return this.delegate;
    }

    public final void attach(Node node) {
        this.delegate.attach(node);
    }

    public final void detach(Node node) {
        this.delegate.detach(node);
    }

    public final void reset() {
        this.delegate.reset();
    }

    public final String getName() {
        return this.delegate.getName();
    }

    public final ContactKind getKind() {
        return this.delegate.getKind();
    }

    public final String getLabel() {
        return this.delegate.getLabel();
    }

    public final void setName(String name) {
        this.delegate.setName(name);
    }

    public final void setTarget(Target target) {
        this.delegate.setTarget(target);
    }

    public final Target getTarget() {
        return this.delegate.getTarget();
    }

    public final void setTime(long time) {
        this.delegate.setTime(time);
    }

    public final long getTime() {
        return this.delegate.getTime();
    }

    public final String getSubtitle() {
        return this.delegate.getSubtitle();
    }

    public final void setSubtitle(String text) {
        this.delegate.setSubtitle(text);
    }

    public final String getKey() {
        return this.delegate.getKey();
    }

    public final void setKey(String key) {
        this.delegate.setKey(key);
    }

    public final boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    public final void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    public final ContactView getView() {
        return this.delegate.getView();
    }

    public final void setView(ContactView view) {
        this.delegate.setView(view);
    }

    public final String getValue() {
        return this.delegate.getValue();
    }

    public final void setLocked(boolean locked) {
        this.delegate.setLocked(locked);
    }

    public final void addChild(Node node) {
        this.delegate.addChild(node);
    }

    /**
     * Returns the wrapper's own state, which may differ from what the delegate itself reports.
     */
    public final Node getState() {
        return this.state;
    }

    public final int getIndex() {
        return this.delegate.getIndex();
    }

    public final void setFilter(ContactFilter filter) {
        this.delegate.setFilter(filter);
    }

    public final void setActive(boolean active) {
        this.delegate.setActive(active);
    }

    public final boolean isReady() {
        return this.delegate.isReady();
    }

    public final long getWeight() {
        return this.delegate.getWeight();
    }

    public final void setWeight(long weight) {
        this.delegate.setWeight(weight);
    }

    public final boolean isLocked() {
        return this.delegate.isLocked();
    }

    /**
     * Two wrappers are equal when their delegates are equal, even with different states; a wrapper
     * is never equal to a plain Contact, including its own delegate.
     */
    public final boolean equals(Object other) {
        if (other != null && other instanceof DelegatingItem) {
            return this.delegate.equals(((DelegatingItem)other).delegate);
        }

        return false;
    }

    /**
     * Uses the delegate's hash so it agrees with equals: equal wrappers always share a hash code.
     */
    public final int hashCode() {
        return this.delegate.hashCode();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dk");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
