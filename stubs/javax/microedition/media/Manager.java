/*
 * Stand-in for the phone's camera. It takes the place of MicroEmulator's own Manager, whose
 * createPlayer(String) gives no player at all: a "capture://" locator gives a camera player with a
 * VideoControl whose snapshot is a blank JPEG of the size asked for. Other locators have no player
 * here, and no content types are reported, as in MicroEmulator. Put this class before
 * MicroEmulator's jars on the class path.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    public static Player createPlayer(java.io.InputStream stream, String type) throws MediaException {
        throw new MediaException("no player for " + type);
    }

    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/raw";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplaySize(int width, int height) {
        }

        /** A blank JPEG; "width=" and "height=" in the image type set its size (160x120 else). */
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            BufferedImage image = new BufferedImage(number(imageType, "width=", 160),
                    number(imageType, "height=", 120), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpeg", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }

        private static int number(String text, String name, int otherwise) {
            int at = text == null ? -1 : text.indexOf(name);
            if (at < 0) {
                return otherwise;
            }
            int end = text.indexOf('&', at);
            return Integer.parseInt(text.substring(at + name.length(), end < 0 ? text.length() : end));
        }
    }
}
