/*
 * Holds a flag, a payload and three links that start out pointing at the holder itself; loading
 * the class reports its tag to CalraRel.
 */
package unnamed;

import calrarel.CalraRel;

final class SelfRefHolder {
    boolean flagged = false;
    SelfRefHolder first = this;
    SelfRefHolder second = this;
    SelfRefHolder third = this;
    Object payload;

    static {
        CalraRel.classLoaded("dg");
    }

    public SelfRefHolder() {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
