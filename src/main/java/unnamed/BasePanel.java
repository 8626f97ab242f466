/*
 * A panel drawn on the screen: a box with a background and a border that holds text items, placed
 * by its left edge and its width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ebuddy.messenger.TextRenderer;

public class BasePanel {
    protected TextRenderer palette = TextRenderer.getInstance();
    protected int left;
    protected int top;
    protected int paddingLeft;
    protected int paddingTop;
    protected int contentWidth;
    protected int contentHeight;
    protected boolean scrolling;
    protected int scrollOffset;
    /** Background, second background, focus, text, border, accent and shadow. */
    private final int[] colors = new int[7];
    private final Vector items = new Vector();

    /** The title names the panel; its items show what it says. */
    public BasePanel(String title, ActionHandler actions, MainCanvas screen) {
    }

    public void setColors(int background, int background2, int focus, int text, int border,
            int accent, int shadow) {
        int[] given = {background, background2, focus, text, border, accent, shadow};
        System.arraycopy(given, 0, colors, 0, 7);
    }

    public void add(TextItem item) {
        items.addElement(item);
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setWidth(int width) {
        contentWidth = width - 2 * paddingLeft;
    }

    /** The content is as high as its lowest item reaches. */
    protected void updateHeight() {
        contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            TextItem item = (TextItem) items.elementAt(i);
            contentHeight = Math.max(contentHeight, item.getTop() + item.getHeight());
        }
    }

    /** A panel takes no pointer input of its own. */
    public void pointerEvent(int type, int x, int y) {
    }

    public void paint(Graphics g) {
        int width = contentWidth + 2 * paddingLeft;
        int height = contentHeight + 2 * paddingTop;
        g.setColor(colors[0]);
        g.fillRect(left, top, width, height);
        g.setColor(colors[4]);
        g.drawRect(left, top, width - 1, height - 1);
        if (scrolling) {
            g.translate(0, scrollOffset);
        }
        g.setColor(colors[3]);
        for (int i = 0; i < items.size(); i++) {
            ((TextItem) items.elementAt(i)).paint(g, left + paddingLeft, top + paddingTop);
        }
        if (scrolling) {
            g.translate(0, -scrollOffset);
        }
    }
}
