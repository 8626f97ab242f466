/*
 * The group's screen: a canvas that, while it is shown, repaints itself from a WorkerThread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
    private static int screenWidth;
    private volatile boolean shown;

    public MainCanvas() {
        screenWidth = getWidth();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Repaints the screen ten times a second while it is shown. */
    static void runLoop(MainCanvas screen) {
        while (screen.shown) {
            screen.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void showNotify() {
        shown = true;
        new WorkerThread(this).start();
    }

    protected void hideNotify() {
        shown = false;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
