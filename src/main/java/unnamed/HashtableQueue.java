/*
 * Double-ended queue of requests (Hashtables); ServerSession also waits and notifies on it.
 */
package unnamed;

import java.util.Vector;

public final class HashtableQueue {
    private final Vector items = new Vector();

    public synchronized void addFirst(Object item) {
        items.insertElementAt(item, 0);
    }

    public synchronized void addLast(Object item) {
        items.addElement(item);
    }

    /** Takes the oldest item out; null if empty. */
    public synchronized Object removeFirst() {
        Object item = peekFirst();
        if (item != null) {
            items.removeElementAt(0);
        }
        return item;
    }

    /** Takes the newest item out; null if empty. */
    public synchronized Object removeLast() {
        if (items.isEmpty()) {
            return null;
        }
        Object item = items.lastElement();
        items.removeElementAt(items.size() - 1);
        return item;
    }

    public synchronized Object peekFirst() {
        return items.isEmpty() ? null : items.firstElement();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized void clear() {
        items.removeAllElements();
    }
}
