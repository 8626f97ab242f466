/*
 * Reconnection timer task of the dispatcher: resetSession schedules it on the dispatcher's
 * reconnectTimer after reconnectDelay when the link drops; it signs in again.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public class DispatchTask extends TimerTask {
    private Config dispatcher;

    public DispatchTask(Config dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void run() {
        dispatcher.reconnect();
    }
}
