/*
 * Stand-in for the converter's connector (calrarel.io): hands each open on to
 * javax.microedition.io.Connector as MicroEmulator serves it.
 */
package calrarel.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FakeConnector {
    private FakeConnector() {
    }

    public static Connection open(String name) throws IOException {
        return Connector.open(name);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        return Connector.open(name, mode, timeouts);
    }
}
