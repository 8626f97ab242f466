/*
 * Key filter that accepts exactly the key codes 62 and 32 and rejects every other code.
 */
package unnamed;

import calrarel.CalraRel;

/** Accepts the key codes 62 and 32. */
final class SeparatorKeyFilter implements KeyFilter {

    static {
        CalraRel.classLoaded("do");
    }

    public final boolean isAcceptedKey(int keyCode) {
        return keyCode == 62 || keyCode == 32;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("do");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
