/*
 * Holds the browser's session.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * Holds the one browser session in a static field; staticSuperCleaningRoutine sets it back to
 * null, and both class-load hooks report the name "Browser".
 */
public final class Browser {
    public static BrowserSession session;

    static {
        CalraRel.classLoaded("Browser");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Browser");
    }

    public static void staticSuperCleaningRoutine() {
        session = null;
    }
}
