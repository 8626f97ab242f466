/*
 * The updates tab: friends' updates as pushed by the server, each a ChatItem with a title (who
 * and what), a text and an optional target (the app command the update links to). Updates are
 * shown newest last, or newest first when inverted, as wrapped rows in the list area; the
 * selection moves row by row and the view follows it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class ListScreen {
    public int listWidth;

    public int listHeight;

    /**
     * Selected row, -1 while the list is empty.
     */
    public int selectedIndex = -1;

    /**
     * The selected row when its update links somewhere (its action can be run), else -1.
     */
    public int linkIndex = -1;

    /**
     * Set when an update arrives, cleared when the list is drawn.
     */
    public boolean hasUpdates;


    private MainCanvas canvas;

    /**
     * Updates in display order.
     */
    private Vector updates = new Vector();

    private boolean inverted;

    /**
     * First row in view.
     */
    private int top;

    public ListScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Takes the list area of the canvas and its layout setting.
     */
    public void start() {
        listWidth = MainCanvas.canvasWidth - 4;
        listHeight = MainCanvas.canvasHeight - MainCanvas.contentTop - 4;
        inverted = canvas.isInverted;
    }

    /**
     * Adds an update at the newest end of the list.
     */
    public synchronized void addItem(ChatItem update) {
        if (inverted) {
            updates.insertElementAt(update, 0);
            if (selectedIndex >= 0) {
                selectedIndex++;
            }
        } else {
            updates.addElement(update);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        hasUpdates = true;
        select(selectedIndex);
    }

    /**
     * Empties the list.
     */
    public synchronized void reset() {
        updates.removeAllElements();
        selectedIndex = -1;
        linkIndex = -1;
        top = 0;
        hasUpdates = false;
    }

    /**
     * Newest first when set; the list is turned round when the setting changes.
     */
    public synchronized void setInverted(boolean inverted) {
        if (inverted != this.inverted) {
            Vector turned = new Vector();
            for (int i = updates.size() - 1; i >= 0; i--) {
                turned.addElement(updates.elementAt(i));
            }
            updates = turned;
            this.inverted = inverted;
            if (selectedIndex >= 0) {
                top = 0;
                select(updates.size() - 1 - selectedIndex);
            }
        }
    }

    /**
     * App command of the selected update, null when it has none.
     */
    public synchronized String getCommand() {
        return (selectedIndex >= 0) ? ((ChatItem) updates.elementAt(selectedIndex)).target : null;
    }

    private boolean select(int index) {
        if (index < 0 || index >= updates.size()) {
            return false;
        }
        boolean moved = index != selectedIndex;
        selectedIndex = index;
        linkIndex = (getCommand() != null) ? index : -1;
        if (selectedIndex < top) {
            top = selectedIndex;
        }
        while (top < selectedIndex && height(top, selectedIndex + 1) > listHeight - 4) {
            top++;
        }
        return moved;
    }

    public synchronized boolean moveUp() {
        return select(selectedIndex - 1);
    }

    public synchronized boolean moveDown() {
        return select(selectedIndex + 1);
    }

    public synchronized void pageUp() {
        int index = selectedIndex;
        while (index > 0 && height(index - 1, selectedIndex + 1) <= listHeight - 4) {
            index--;
        }
        select(Math.min(index, selectedIndex - 1));
    }

    public synchronized void pageDown() {
        int index = selectedIndex;
        while (index < updates.size() - 1 && height(selectedIndex, index + 2) <= listHeight - 4) {
            index++;
        }
        select(Math.max(index, selectedIndex + 1));
    }

    public synchronized void jumpToTop() {
        select(0);
    }

    public synchronized void jumpToBottom() {
        select(updates.size() - 1);
    }

    /**
     * The lines of one update: its title, then its text cut to the list width.
     */
    private Vector lines(int index) {
        ChatItem update = (ChatItem) updates.elementAt(index);
        Vector lines = UiUtils.wrapText((update.text != null) ? update.text : "", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), listWidth - 12, " ", 0);
        lines.insertElementAt((update.title != null) ? update.title : "", 0);
        return lines;
    }

    private static int lineHeight() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1;
    }

    /**
     * Height of the rows from up to before to.
     */
    private int height(int from, int to) {
        int height = 0;
        for (int i = from; i < to; i++) {
            height += lines(i).size() * lineHeight() + 4;
        }
        return height;
    }

    /**
     * Draws the list area with the rows from the first in view, the title of each in bold and the
     * selected row framed, and marks for rows out of view.
     */
    public synchronized void paint(Graphics g) {
        int areaTop = MainCanvas.contentTop;
        UiUtils.drawFramedPanel(g, 0, areaTop, 2, MainCanvas.canvasWidth, listHeight + 4, false, false);
        g.setClip(2, areaTop + 2, listWidth, listHeight);
        int y = areaTop + 2;
        int i = top;
        for (; i < updates.size() && y < areaTop + 2 + listHeight; i++) {
            Vector lines = lines(i);
            int rowHeight = lines.size() * lineHeight() + 4;
            if (i == selectedIndex) {
                UiUtils.drawBorder(g, 2, 2 + listWidth, y, y + rowHeight);
            }
            g.setColor(UiUtils.getThemeInt(48));
            for (int j = 0; j < lines.size(); j++) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (j == 0) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString((String) lines.elementAt(j), 8, y + 2 + j * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
        }
        if (top > 0) {
            UiUtils.drawArrowRight(g, MainCanvas.canvasWidth - 14, areaTop + 2);
        }
        if (i < updates.size() || y > areaTop + 2 + listHeight) {
            UiUtils.drawArrowLeft(g, MainCanvas.canvasWidth - 14, areaTop + listHeight - 10);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        hasUpdates = false;
    }
}
