/*
 * The camera screen (view 47): start() opens the camera, capture() takes a
 * JPEG snapshot at the picture size chosen in menu 36 (setting 8) and shows it as a preview that
 * the arrow keys pan when it is larger than the screen. The confirm command then sends data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class DownloadTask {
    // Snapshot sizes of menu 36, as the camera probe tries them; 0 is the camera's own size.
    private static final String[] SIZES = {"", "&width=120&height=160", "&width=240&height=320", "&width=288&height=352",
            "&width=480&height=640", "&width=160&height=120", "&width=320&height=240", "&width=352&height=288", "&width=640&height=480"};

    /** The JPEG bytes of the snapshot; null before one is taken. */
    public byte[] data;
    /** Set with the snapshot: its size as shown under the preview; null while there is none. */
    public String sizeText;
    /** 0 = still picture (image capture locator first), other = video capture locator. */
    public int mode;
    /** 0 = no snapshot yet, 1 = capture done (snapshot or failure shown). */
    public int state;
    public String status = UiUtils.getString(238);

    private Player player;
    private VideoControl video;
    private Image preview;
    private int panX;
    private int panY;

    public DownloadTask(MainCanvas canvas) {
    }

    /** Opens and starts the camera, as the camera probe does. */
    public void start() {
        try {
            try {
                player = Manager.createPlayer(mode == 0 ? "capture://image" : "capture://video");
            } catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(0, null);
            player.start();
        } catch (Exception e) {
            status = e.toString();
        }
    }

    /** Takes the snapshot; on failure the reason is shown and only Cancel (retake) is offered. */
    public void capture() {
        state = 1;
        try {
            int size = MainCanvas.readSetting(8);
            data = video.getSnapshot("encoding=jpeg" + SIZES[size >= 0 && size < SIZES.length ? size : 0]);
            preview = Image.createImage(data, 0, data.length);
            sizeText = preview.getWidth() + "x" + preview.getHeight();
            panX = 0;
            panY = 0;
        } catch (Exception e) {
            data = null;
            preview = null;
            sizeText = null;
            status = e.toString();
        }
    }

    private boolean pan(int dx, int dy) {
        if (state == 0 || preview == null) {
            return false;
        }
        int x = Math.max(0, Math.min(panX + dx, preview.getWidth() - MainCanvas.canvasWidth + 4));
        int y = Math.max(0, Math.min(panY + dy, preview.getHeight() - MainCanvas.canvasHeight + MainCanvas.contentTop + 4));
        boolean moved = x != panX || y != panY;
        panX = x;
        panY = y;
        return moved;
    }

    public void moveUp() {
        pan(0, -16);
    }

    public void moveDown() {
        pan(0, 16);
    }

    public boolean moveLeft() {
        return pan(-16, 0);
    }

    public boolean moveRight() {
        return pan(16, 0);
    }

    /** Before the capture the status line; then the preview with its size, or the failure. */
    public void paint(Graphics g) {
        int top = MainCanvas.contentTop;
        int h = MainCanvas.canvasHeight - top;
        UiUtils.drawFramedPanel(g, 0, top, 2, MainCanvas.canvasWidth, h, false, false);
        g.setClip(2, top + 2, MainCanvas.canvasWidth - 4, h - 4);
        if (state != 0 && preview != null) {
            g.drawImage(preview, 2 - panX, top + 2 - panY, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(MainCanvas.labelFont);
        g.setColor(UiUtils.getThemeInt(48));
        g.drawString(state != 0 && sizeText != null ? sizeText : status, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 4,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
