/*
 * Stand-in for the converter's display wrapper (calrarel): hands each call on to the MIDlet's
 * javax.microedition.lcdui.Display as MicroEmulator serves it.
 */
package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
