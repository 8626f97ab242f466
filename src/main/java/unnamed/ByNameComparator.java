/*
 * Orders Contact objects for sorting by label, then name, then kind id; the first two are compared
 * case-insensitively and the kind id is a case-sensitive final tie-break.
 */
package unnamed;

import calrarel.CalraRel;

/** Compares contacts by label, then name, then kind id. */
public final class ByNameComparator implements ObjectComparator {

    static {
        CalraRel.classLoaded("di");
    }

    public final int compare(Object o1, Object o2) {
        Contact a = (Contact) o1;
        Contact b = (Contact) o2;
        int cmp;

        // Lower-casing both sides makes labels "Bob" and "bob" tie, so the names decide; labels
        // "amy" and "Bob" return a negative result because 'a' sorts before 'b'.
        if ((cmp = a.getLabel().toLowerCase().compareTo(b.getLabel().toLowerCase())) != 0)
            return cmp;
        if ((cmp = a.getName().toLowerCase().compareTo(b.getName().toLowerCase())) != 0)
            return cmp;
        // Reached only when label and name both tie, so two contacts of the same kind still
        // compare as 0.
        return a.getKind().getId().compareTo(b.getKind().getId());
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("di");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
