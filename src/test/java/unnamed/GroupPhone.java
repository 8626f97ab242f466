/*
 * Starts the group's AppMIDlet through Phone and waits for its first screen, so tests share one
 * running instance per JVM.
 */
package unnamed;

import java.util.Properties;

import com.ebuddy.messenger.AppMIDlet;

import testsupport.Phone;

/** Starts the group's MIDlet once in the headless phone; its server address is a closed port. */
final class GroupPhone {
    private GroupPhone() {
    }

    static AppMIDlet start() throws Exception {
        // getInstance stays null until the MIDlet has started, so every later call skips the start
        // and returns the running instance.
        if (AppMIDlet.getInstance() == null) {
            Properties jad = new Properties();
            jad.setProperty("MIDlet-Version", "1.0");
            jad.setProperty("X-Server-Mode", "1");
            jad.setProperty("X-Server-Http", "127.0.0.1:1/dispatch");
            jad.setProperty("device", "phone");
            jad.setProperty("operator", "none");
            final AppMIDlet midlet = (AppMIDlet) Phone.start(AppMIDlet.class.getName(), jad);
            // Waiting for a current screen hands callers a MIDlet that is past its startup.
            Phone.await("the group's screen", new Phone.Condition() {
                public boolean holds() {
                    return calrarel.FakeDisplay.getDisplay(midlet).getCurrent() != null;
                }
            });
        }
        return AppMIDlet.getInstance();
    }
}
