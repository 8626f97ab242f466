/*
 * Timer task that records its owner's current attempt number when created and, when it fires,
 * passes that number back to AlertManager.onTimer.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

public final class RetryTask extends TimerTask {
    public int attempt;
    private final AlertManager owner;

    static {
        CalraRel.classLoaded("dx");
    }

    public final void run() {
        AlertManager.onTimer(this.owner, this.attempt);
    }

    public RetryTask(AlertManager owner) {
        this.owner = owner;
        this.attempt = AlertManager.currentAttempt(this.owner);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
