/*
 * Two list views of the canvas in one class; the constructor form gives the role. The chat-rooms
 * list (canvas) is a tree of ChatItem rows kept in display order: a category row (state 1) owns
 * the rows below it up to the next category and shows them while expanded; other states are 2
 * room, 3 load-more and 4 link, and rows with visible false are never shown. The selection moves
 * over the rows on show, a line or a page at a time. The icon grid (canvas, flag) shows ListItem
 * cells, an emoticon image or a style colour each, with the selection moved in four directions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class Carousel {
    /**
     * Rooms list: the list must be synchronised again (its tab was closed); while set, picks send
     * the list request instead of acting.
     */
    public boolean syncing;

    /**
     * Rooms list: rows arrived while its tab was closed.
     */
    public boolean hasNew;

    /**
     * ChatItem rows of the rooms list, or ListItem cells of the grid.
     */
    private Vector items = new Vector();

    private int selected;

    /**
     * First row in view: an index into items for the rooms list, a grid row for the grid.
     */
    private int top;

    private boolean grid;

    /**
     * Chat-rooms list.
     */
    public Carousel(MainCanvas canvas) {
    }

    /**
     * Icon grid; the flag is not used.
     */
    public Carousel(MainCanvas canvas, boolean flag) {
        this.grid = true;
    }

    public synchronized void clear() {
        items.removeAllElements();
        selected = 0;
        top = 0;
    }

    public int size() {
        return items.size();
    }

    public Vector getItems() {
        return items;
    }

    /**
     * Appends a row; with select set it becomes the selected row.
     */
    public synchronized void addItem(ChatItem item, boolean select) {
        items.addElement(item);
        if (select) {
            selected = items.size() - 1;
        }
    }

    public ChatItem getItem(int index) {
        return (ChatItem) items.elementAt(index);
    }

    public int getCurrentIndex() {
        return selected;
    }

    /**
     * The first row with that id: a category comes before the rows that carry its id.
     */
    public synchronized ChatItem findItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (getItem(i).id == id) {
                return getItem(i);
            }
        }
        return null;
    }

    public synchronized void removeItem(int id) {
        ChatItem item = findItem(id);
        if (item != null) {
            remove(item);
        }
    }

    public synchronized void remove(ChatItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.removeElementAt(index);
            if (selected > index || selected >= items.size()) {
                selected = Math.max(selected - 1, 0);
            }
            showSelection();
        }
    }

    public synchronized void setExpanded(boolean expanded, int index) {
        getItem(index).expanded = expanded;
        showSelection();
    }

    /**
     * A row is on show when it is visible and is a category, or stands before any category, or
     * its category is expanded.
     */
    private boolean isShown(int index) {
        if (!getItem(index).visible) {
            return false;
        }
        if (getItem(index).state == 1) {
            return true;
        }
        for (int i = index - 1; i >= 0; i--) {
            if (getItem(i).state == 1) {
                return getItem(i).expanded;
            }
        }
        return true;
    }

    /**
     * The shown row that lies steps shown rows away from row from in direction dir (1 or -1), or
     * the last shown row on the way.
     */
    private int shownRow(int from, int dir, int steps) {
        int found = from;
        for (int i = from + dir; i >= 0 && i < items.size() && steps > 0; i += dir) {
            if (isShown(i)) {
                found = i;
                steps--;
            }
        }
        return found;
    }

    private int countShown(int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (isShown(i)) {
                count++;
            }
        }
        return count;
    }

    private boolean select(int index) {
        if (index == selected || index < 0 || index >= items.size()) {
            return false;
        }
        selected = index;
        showSelection();
        return true;
    }

    /**
     * UP: the shown row above, from the first one round to the last.
     */
    public synchronized boolean lineUp() {
        if (countShown(0, selected) == 0) {
            return select(shownRow(items.size(), -1, 1));
        }
        return select(shownRow(selected, -1, 1));
    }

    /**
     * DOWN: the shown row below; a held key stops at the last one, a press goes round to the
     * first.
     */
    public synchronized boolean lineDown(boolean repeated) {
        if (countShown(selected + 1, items.size()) == 0 && !repeated) {
            return select(shownRow(-1, 1, 1));
        }
        return select(shownRow(selected, 1, 1));
    }

    public synchronized void jumpUp() {
        select(shownRow(selected, -1, Math.max(pageRows() - 1, 1)));
    }

    public synchronized void jumpDown() {
        select(shownRow(selected, 1, Math.max(pageRows() - 1, 1)));
    }

    public synchronized boolean jumpToTop() {
        return select(shownRow(-1, 1, 1));
    }

    public synchronized boolean jumpToBottom() {
        return select(shownRow(items.size(), -1, 1));
    }

    /** shown rows above the selection */
    public synchronized int remainingAbove() {
        return countShown(0, selected);
    }

    /** shown rows below the selection */
    public synchronized int remainingBelow() {
        return countShown(selected + 1, items.size());
    }

    private static int rowHeight() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
    }

    private static int pageRows() {
        return (MainCanvas.canvasHeight - MainCanvas.contentTop - 8) / rowHeight();
    }

    /**
     * Keeps the selected row within the rows in view: the rooms list moves its first row, the
     * grid its first grid row.
     */
    private void showSelection() {
        if (grid) {
            int row = selected / columns();
            int rows = Math.max(gridRows(), 1);
            if (row < top) {
                top = row;
            } else if (row >= top + rows) {
                top = row - rows + 1;
            }
            return;
        }
        if (selected < top) {
            top = selected;
        }
        while (top < selected && countShown(top, selected + 1) > pageRows()) {
            top++;
        }
    }

    /**
     * Draws the rooms tab over the content area: categories with an expand mark and their rows
     * indented, links underlined, the selected row highlighted, marks for rows out of view.
     */
    public synchronized void paintPage(Graphics g) {
        int areaTop = MainCanvas.contentTop;
        UiUtils.drawFramedPanel(g, 0, areaTop, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - areaTop, false, false);
        g.setClip(2, areaTop + 2, MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - areaTop - 4);
        int y = areaTop + 4;
        int i = top;
        for (; i < items.size() && y + rowHeight() <= MainCanvas.canvasHeight - 2; i++) {
            if (!isShown(i)) {
                continue;
            }
            ChatItem item = getItem(i);
            int x = 6;
            String text = item.label;
            if (item.state == 1) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                text = (item.expanded ? "- " : "+ ") + text;
            } else {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (item.state == 4) ? Font.STYLE_UNDERLINED : Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (shownCategoryAbove(i)) {
                    x += 12;
                }
            }
            if (i == selected) {
                g.setColor(UiUtils.getThemeInt(59));
                g.fillRect(x - 2, y, MainCanvas.canvasWidth - 4 - x, rowHeight());
                g.setColor(UiUtils.getThemeInt(60));
            } else {
                g.setColor(UiUtils.getThemeInt((item.state == 4) ? 61 : 48));
            }
            g.drawString(UiUtils.truncateWithEllipsis(text, MainCanvas.canvasWidth - 8 - x - 12, g), x, y + 2, Graphics.TOP | Graphics.LEFT);
            y += rowHeight();
        }
        if (countShown(0, top) > 0) {
            UiUtils.drawArrowRight(g, MainCanvas.canvasWidth - 14, areaTop + 2);
        }
        if (countShown(i, items.size()) > 0) {
            UiUtils.drawArrowLeft(g, MainCanvas.canvasWidth - 14, MainCanvas.canvasHeight - 14);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    private boolean shownCategoryAbove(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (getItem(i).state == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grid: appends a cell.
     */
    public synchronized void add(ListItem cell) {
        items.addElement(cell);
    }

    /**
     * Grid: an emoticon cell with its label, image and resource name (appended when new).
     */
    public synchronized void addEntry(String label, Image image, String name) {
        // a cell that waits for its picture (the name alone) gets it
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(cell(i).name) && cell(i).image == null) {
                cell(i).title = label;
                cell(i).image = image;
                return;
            }
        }
        add(new ListItem(label, name, image));
    }

    private ListItem cell(int index) {
        return (ListItem) items.elementAt(index);
    }

    /**
     * The id of the selected cell (the style code in the style picker), -1 when the grid is
     * empty.
     */
    public synchronized int getSelectedId() {
        return (selected < items.size()) ? cell(selected).id : -1;
    }

    /**
     * Name of the selected emoticon, the text that stands for it; "" when the grid is empty.
     */
    public synchronized String getSelectedText() {
        return (selected < items.size() && cell(selected).name != null) ? cell(selected).name : "";
    }

    private static int cellSize() {
        return 26;
    }

    private static int columns() {
        return Math.max((MainCanvas.canvasWidth - 8) / cellSize(), 1);
    }

    private static int gridRows() {
        return (MainCanvas.canvasHeight - MainCanvas.contentTop - 8 - rowHeight()) / cellSize();
    }

    private boolean moveTo(int index) {
        if (index < 0 || index >= items.size() || index == selected) {
            return false;
        }
        selected = index;
        showSelection();
        return true;
    }

    public synchronized boolean moveUp() {
        return moveTo(selected - columns());
    }

    public synchronized boolean moveDown() {
        return moveTo(Math.min(selected + columns(), items.size() - 1));
    }

    public synchronized boolean moveLeft() {
        return moveTo(selected - 1);
    }

    public synchronized boolean moveRight() {
        return moveTo(selected + 1);
    }

    public synchronized boolean pageUp() {
        return moveTo(Math.max(selected - columns() * Math.max(gridRows(), 1), selected % columns()));
    }

    public synchronized boolean pageDown() {
        return moveTo(Math.min(selected + columns() * Math.max(gridRows(), 1), items.size() - 1));
    }

    /**
     * Draws the grid over the content area with the label of the selected cell below it. Returns
     * the name of the selected cell when it has no image yet, so the canvas asks for it; null
     * otherwise.
     */
    public synchronized String paint(Graphics g) {
        int areaTop = MainCanvas.contentTop;
        UiUtils.drawFramedPanel(g, 0, areaTop, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - areaTop, false, false);
        g.setClip(2, areaTop + 2, MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - areaTop - 4);
        int size = cellSize();
        int left = (MainCanvas.canvasWidth - columns() * size) / 2;
        int rows = Math.max(gridRows(), 1);
        for (int i = top * columns(); i < items.size() && i < (top + rows) * columns(); i++) {
            int x = left + (i % columns()) * size;
            int y = areaTop + 4 + (i / columns() - top) * size;
            ListItem cell = cell(i);
            if (cell.image != null) {
                g.drawImage(cell.image, x + size / 2, y + size / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (cell.name != null) {
                UiUtils.drawPlaceholderIcon(g, x + size / 2 - 6, y + size / 2 - 6);
            } else {
                g.setColor(UiUtils.colorForCode(cell.id));
                g.fillRect(x + 4, y + 4, size - 8, size - 8);
            }
            if (i == selected) {
                UiUtils.drawBorder(g, x, x + size, y, y + size);
            }
        }
        if (top > 0) {
            UiUtils.drawArrowRight(g, MainCanvas.canvasWidth - 14, areaTop + 2);
        }
        if ((top + rows) * columns() < items.size()) {
            UiUtils.drawArrowLeft(g, MainCanvas.canvasWidth - 14, areaTop + 4 + rows * size - 12);
        }
        String missing = null;
        if (selected < items.size()) {
            ListItem cell = cell(selected);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(UiUtils.getThemeInt(48));
            String text = (cell.title != null) ? cell.title : cell.name;
            if (text != null) {
                g.drawString(UiUtils.truncateWithEllipsis(text, MainCanvas.canvasWidth - 12, g), 6, areaTop + 6 + rows * size, Graphics.TOP | Graphics.LEFT);
            }
            if (cell.image == null) {
                missing = cell.name;
            }
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        return missing;
    }
}
