/*
 * A line of text in a panel: its label and text, placed at its left and top within the panel and
 * aligned in its width (0 left, 1 centre, 2 right).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem {
    private final String text;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int alignment;
    private boolean focusable = true;
    private int left;
    private int top;
    private int width;

    public TextItem(String label, String text, ActionHandler actions) {
        this.text = label + text;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    int getTop() {
        return top;
    }

    public int getHeight() {
        return font.getHeight();
    }

    /** Draws the text in the panel whose content starts at x, y. */
    void paint(Graphics g, int x, int y) {
        g.setFont(font);
        g.drawString(text, x + left + width * alignment / 2, y + top, Graphics.TOP
                | (alignment == 2 ? Graphics.RIGHT : alignment == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }
}
