/*
 * Popup that draws an icon at its top left with a right-aligned text beside it and closes itself
 * through its PopupHandler. The close timer is armed on the first paint that is not scrolling and
 * checked on later paints, so the popup only goes away when something repaints it. After dismiss,
 * the next key event closes it; before that, key events are consumed. The layout keeps a 2-pixel
 * margin on each side of the screen and a height that always fits the icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ebuddy.messenger.Controller;
import com.ebuddy.messenger.TextRenderer;

import calrarel.CalraRel;

/**
 * Popup showing an icon next to a text that closes itself through its
 * handler once its duration has passed after the first paint.
 */
public final class TimedPopup extends BasePanel implements Popup {
    private final Object value;
    private final PopupHandler listener;
    private final Graphic icon;
    private final TextItem textField;
    private boolean dismissed = false;
    /**
     * Milliseconds between the first non-scrolling paint and the close.
     */
    private int durationMs = 2000;
    /**
     * Zero means the timer has not been armed yet; paint sets it once and then compares against
     * it.
     */
    private long deadline;

    static {
        CalraRel.classLoaded("dn");
    }

    public TimedPopup(String message, String subtitle, String iconKey, ActionHandler actions,
                      Object value, PopupHandler listener) {
        super(message, actions, Controller.getInstance().getScreen());
        this.setColors(16777215, 16777215, 16777215, 0, 3355443,
               palette.getColor(TextRenderer.accentKey), 0);
        this.value = value;
        this.listener = listener;
        this.icon = new ImageGraphic(iconKey, 1);
        // The text item starts with an empty first argument and shows the subtitle.
        this.textField = new TextItem("", subtitle, actions);
        this.textField.setAlignment(2);
        // Not focusable, so key and focus handling stay with the popup.
        this.textField.setFocusable(false);
        this.add(this.textField);
        this.setLeft(2);
        // A left of 2 and a width 4 less than the screen leave 2 pixels free on each side.
        this.setWidth(MainCanvas.getScreenWidth() - 4);
    }

    protected final void updateHeight() {
        super.updateHeight();
        // Takes the larger of content height plus 3 and icon height plus 10; for content 20 and
        // icon 16 that gives max(23, 26) = 26.
        this.contentHeight = this.contentHeight + 3 < this.icon.getHeight() + 10 ? this.icon.getHeight() + 10 :
            this.contentHeight + 3;
    }

    public final void layoutIcon() {
        // Places the text right of the icon with a 4-pixel gap, in whatever width is left.
        this.textField.setWidth(this.contentWidth - this.icon.getWidth() - 4);
        this.textField.setLeft(this.icon.getWidth() + 4);
        int textH = this.textField.getHeight();
        if (textH < this.icon.getHeight()) {
            // Centres a shorter text against the icon: with icon height 30 and text height 10, top
            // is 5 + (30 - 10) / 2 = 15.
            this.textField.setTop(5 + (this.icon.getHeight() - textH) / 2);
        } else {
            this.textField.setTop(3);
        }

        this.updateHeight();
    }

    public final boolean handleKey(int key, int type) {
        // Until dismiss has been called every key is consumed; afterwards the next key closes the
        // popup and is passed on.
        if (this.dismissed) {
            this.listener.closePopup(this);
            return false;
        } else {
            return true;
        }
    }

    public final void pointerEvent(int type, int x, int y) {
        super.pointerEvent(type, x, y);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.scrolling) {
            // The icon is drawn in scrolled coordinates, and the translate is undone right after
            // so later painting is not shifted.
            g.translate(0, this.scrollOffset);
        }

        this.icon.draw(g, this.left + this.paddingLeft + 5,
                    this.top + this.paddingTop + 5, 20);
        if (this.scrolling) {
            g.translate(0, -this.scrollOffset);
        }

        // The first non-scrolling paint starts the timer; a later one past the deadline closes the
        // popup, e.g. armed at 1000 with 2000 ms, a paint at 3001 closes it.
        if (!this.scrolling && this.deadline == 0L) {
            this.deadline = MainCanvas.currentTime() + this.durationMs;
        } else if (!this.scrolling && this.deadline < MainCanvas.currentTime()) {
            this.listener.closePopup(this);
        }
    }

    public final Object getValue() {
        return this.value;
    }

    public final void setDuration(int ms) {
        this.durationMs = ms;
    }

    public final void dismiss(boolean immediate) {
        this.dismissed = true;
    }

    /**
     * Reapplies the 2-pixel side margins against the current screen width.
     */
    public final void resetLayout() {
        this.setLeft(2);
        this.setWidth(MainCanvas.getScreenWidth() - 4);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
