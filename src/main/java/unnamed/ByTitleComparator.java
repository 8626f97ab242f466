/*
 * Orders Contact objects for sorting by title, then label, then kind id; the first two are
 * compared case-insensitively and the kind id is a case-sensitive final tie-break.
 */
package unnamed;

import calrarel.CalraRel;

/** Compares contacts by title, then label, then kind id. */
public final class ByTitleComparator implements ObjectComparator {

    static {
        CalraRel.classLoaded("dm");
    }

    public final int compare(Object o1, Object o2) {
        Contact a = (Contact) o1;
        Contact b = (Contact) o2;
        int cmp;

        // Lower-casing both sides makes titles "News" and "news" tie, so the labels decide the
        // order.
        if ((cmp = a.getTitle().toLowerCase().compareTo(b.getTitle().toLowerCase())) != 0)
            return cmp;
        if ((cmp = a.getLabel().toLowerCase().compareTo(b.getLabel().toLowerCase())) != 0)
            return cmp;
        // Reached only when title and label both tie, so equal contacts of the same kind compare
        // as 0.
        return a.getKind().getId().compareTo(b.getKind().getId());
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
