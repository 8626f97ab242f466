/*
 * Stand-in for the camera's video control of the Mobile Media API (JSR-135), which MicroEmulator
 * does not serve: the members the program calls. The phone's camera stand-in is in
 * javax.microedition.media.Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
