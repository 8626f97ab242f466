/*
 * Shows the group's alerts over the current screen. Each alert goes after three seconds, through
 * a RetryTask, unless a newer alert has been shown meanwhile.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import com.ebuddy.messenger.AppMIDlet;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

public final class AlertManager {
    static AlertManager instance;

    private final Timer timer = new Timer();
    /** Counts the alerts shown; a timer of an older one finds it changed. */
    private int attempt;
    /** The screen the alerts came over, shown again when the last one goes. */
    private Displayable previous;

    static {
        CalraRel.classLoaded("dv");
    }

    public static synchronized void showAlert(String title, String text) {
        if (instance == null) {
            instance = new AlertManager();
        }
        instance.show(title, text);
    }

    private synchronized void show(String title, String text) {
        FakeDisplay display = FakeDisplay.getDisplay(AppMIDlet.getInstance());
        if (!(display.getCurrent() instanceof Alert)) {
            previous = display.getCurrent();
        }
        attempt++;
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
        timer.schedule(new RetryTask(this), 3000);
    }

    static void onTimer(AlertManager owner, int attempt) {
        synchronized (owner) {
            if (attempt == owner.attempt && owner.previous != null) {
                FakeDisplay.getDisplay(AppMIDlet.getInstance()).setCurrent(owner.previous);
            }
        }
    }

    static int currentAttempt(AlertManager owner) {
        return owner.attempt;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dv");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
