/*
 * One class for the three overlays of the canvas; the constructor form gives the role. An option
 * menu (id, title) collects items with addItem/insertItem/addEntry, is laid out by layout() and
 * drawn by drawRows as a titled list on the menu stack. A dialog (kind, title, flag) carries a
 * wrapped message that scrolls line by line and is drawn by paintAt; kind picks its soft keys. A
 * popup (canvas, kind, message) is a small box drawn by paint; show() starts the busy animation of
 * the waiting kinds and release() stops it. Items are ChatItem menu items: label (and key) the
 * text, value the right-hand text, itemId the action value, code the link, state 1 enabled and 2
 * disabled, icon a sheet icon or -1, expanded a submenu entry, text the key hint, dotted a rule
 * after the item.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class Menu {
    /**
     * The ChatItem menu items in display order.
     */
    public Vector items = new Vector();

    /**
     * Menu id given to the option-menu constructor, which the command handler switches on.
     */
    public int type;

    /**
     * Dialog tag the confirm handler switches on (-1 for a plain confirm).
     */
    public int tag;

    /**
     * Dialog kind 1 to 9 (soft-key layout) or popup kind: 1 progress, 3 notice, 4 loading without
     * soft keys, 5 signing in.
     */
    public int kind;

    public int selectedIndex;

    /**
     * Pixel height after layout (menu) or after the message was set (popup).
     */
    public int height;

    private String title;

    private String message;

    /**
     * Message of a dialog or popup cut into lines; null until the next draw wraps it again.
     */
    private Vector lines;

    /**
     * First item (menu) or first message line (dialog) in view.
     */
    private int firstRow;

    /**
     * Items (menu) or message lines (dialog) that fit in the box.
     */
    private int rows;

    private MainCanvas canvas;

    /**
     * Ticks the busy animation of a shown popup; null when none runs.
     */
    private Timer timer;

    private int frame;

    /**
     * Alert dialog; the flag is not used.
     */
    public Menu(int kind, String title, boolean flag) {
        this.kind = kind;
        this.title = title;
    }

    /**
     * Option menu with its id.
     */
    public Menu(int id, String title) {
        this.type = id;
        this.title = title;
    }

    /**
     * Popup bound to the canvas, which its animation repaints.
     */
    public Menu(MainCanvas canvas, int kind, String message) {
        this.canvas = canvas;
        this.kind = kind;
        setMessage(message);
    }

    public void addItem(int icon, String label, byte state, String value, int action, boolean submenu, String shortcut) {
        insertItem(icon, items.size(), label, state, value, null, submenu, shortcut, false, action);
    }

    /**
     * The separator flag draws a dashed rule under the item, closing a group of items.
     */
    public void addItem(int icon, String label, byte state, String value, int action, boolean submenu, String shortcut, boolean separator) {
        insertItem(icon, items.size(), label, state, value, null, submenu, shortcut, separator, action);
    }

    /**
     * Inserts an item that opens link when picked (a server-defined extra); its action value is -1.
     */
    public void insertItem(int icon, int position, String label, byte state, String value, String link, boolean submenu, String shortcut, boolean separator) {
        insertItem(icon, position, label, state, value, link, submenu, shortcut, separator, -1);
    }

    private void insertItem(int icon, int position, String label, byte state, String value, String link, boolean submenu, String shortcut, boolean separator, int action) {
        ChatItem item = new ChatItem();
        item.icon = icon;
        item.key = label;
        item.label = label;
        item.state = state;
        item.value = value;
        item.code = link;
        item.expanded = submenu;
        item.text = shortcut;
        item.dotted = separator;
        item.itemId = action;
        items.insertElementAt(item, position);
    }

    /**
     * Page-menu entry: code is the link run when it is picked, itemType is kept on the item.
     */
    public void addEntry(String code, String label, int itemType) {
        insertItem(-1, items.size(), label, (byte) 1, null, code, false, null, false, -1);
        ((ChatItem) items.lastElement()).itemType = itemType;
    }

    /**
     * Dialog role: appends one line to the message.
     */
    public void addError(String line) {
        setMessage((message == null) ? line : message + "\n" + line);
    }

    public void setMessage(String text) {
        message = text;
        lines = null;
        firstRow = 0;
        if (canvas != null) {
            wrapMessage(MainCanvas.canvasWidth - 28);
            // Text lines, a line for the animation of the waiting kinds, and the frame.
            height = (lines.size() + (isWaiting() ? 1 : 0)) * lineHeight() + 12;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemCount() {
        return items.size();
    }

    public String getLabel(int index) {
        return item(index).label;
    }

    /**
     * The value text of the item: a language code in the language list, the mark of a muted
     * participant, null when none was given.
     */
    public String getValue(int index) {
        return item(index).value;
    }

    /**
     * Link of an inserted or page item, null for plain items.
     */
    public String getLink(int index) {
        return item(index).code;
    }

    /**
     * Action value given to addItem, -1 when none.
     */
    public int getItemId(int index) {
        return item(index).itemId;
    }

    public boolean isDisabled(int index) {
        return item(index).state == 2;
    }

    /**
     * True when the selected item opens another menu.
     */
    public boolean isExpanded() {
        return selectedIndex < items.size() && item(selectedIndex).expanded;
    }

    private ChatItem item(int index) {
        return (ChatItem) items.elementAt(index);
    }

    /**
     * Sizes the menu for the canvas after its last item: as many rows as fit below the top of the
     * screen, with a bar above and below the rows when they do not all fit.
     */
    public void layout() {
        int room = MainCanvas.canvasHeight - 4 - 4 - lineHeight();
        rows = room / rowHeight();
        if (items.size() > rows) {
            rows = (room - 16) / rowHeight();
        } else {
            rows = items.size();
        }
        height = lineHeight() + rows * rowHeight() + ((items.size() > rows) ? 16 : 0) + 4;
        if (selectedIndex > items.size() - 1) {
            selectedIndex = 0;
        }
        showSelection();
    }

    /**
     * DOWN: the next item, from the last one back to the first.
     */
    public void selectNext() {
        if (items.size() > 0) {
            selectedIndex = (selectedIndex + 1) % items.size();
            showSelection();
        }
    }

    /**
     * UP: the previous item, from the first one on to the last.
     */
    public void selectPrevious() {
        if (items.size() > 0) {
            selectedIndex = (selectedIndex + items.size() - 1) % items.size();
            showSelection();
        }
    }

    public void pageDown() {
        if (items.size() == 0) {
            return;
        }
        selectedIndex = Math.min(selectedIndex + Math.max(rows, 1), items.size() - 1);
        showSelection();
    }

    public void pageUp() {
        selectedIndex = Math.max(selectedIndex - Math.max(rows, 1), 0);
        showSelection();
    }

    /**
     * Moves the window of rows so that it holds the selected item.
     */
    private void showSelection() {
        if (selectedIndex < firstRow) {
            firstRow = selectedIndex;
        } else if (selectedIndex >= firstRow + rows) {
            firstRow = selectedIndex - rows + 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
    }

    /**
     * Dialog role: one message line back; false when the first line is already shown.
     */
    public boolean scrollUp() {
        if (firstRow > 0) {
            firstRow--;
            return true;
        }
        return false;
    }

    /**
     * Dialog role: one message line on; false when the last line is already shown.
     */
    public boolean scrollDown() {
        if (lines != null && firstRow + rows < lines.size()) {
            firstRow++;
            return true;
        }
        return false;
    }

    /**
     * Draws the menu at (x, y), as wide as the canvas allows from x: the title band, the rows
     * with the selected one highlighted, and the bars with arrows when rows are hidden above or
     * below.
     */
    public void drawRows(Graphics g, int x, int y) {
        int width = MainCanvas.canvasWidth - x - 3;
        g.setClip(x, y, width, height);
        g.setColor(UiUtils.getThemeInt(124));
        g.fillRect(x, y, width, height);
        drawTitle(g, x + 2, y + 2, width - 4);
        int rowY = y + 2 + lineHeight();
        if (items.size() > rows) {
            if (firstRow > 0) {
                UiUtils.drawTiledBar(g, x + 2, rowY, width - 4, 8, 0);
            }
            g.setClip(x, y, width, height);
            rowY += 8;
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = firstRow; i < firstRow + rows && i < items.size(); i++) {
            ChatItem item = item(i);
            boolean selected = (i == selectedIndex);
            g.setColor(UiUtils.getThemeInt(selected ? 55 : 54));
            g.fillRect(x + 2, rowY, width - 4, rowHeight());
            int left = x + 6;
            if (item.icon >= 0) {
                UiUtils.drawSpriteIcon(g, item.icon, left, rowY + (rowHeight() - 12) / 2, 20);
                left += 14;
            }
            int right = x + width - 6;
            if (item.expanded) {
                // Items that open another menu carry the option icon at the right edge.
                right -= 12;
                UiUtils.drawSpriteIcon(g, 6, right, rowY + (rowHeight() - 12) / 2, 20);
                right -= 2;
            }
            if (item.state == 2) {
                g.setColor(UiUtils.getThemeInt(43));
            } else {
                g.setColor(UiUtils.getThemeInt(selected ? 56 : 57));
            }
            int textY = rowY + rowHeight() / 2 - MainCanvas.getTextBaseline(g) / 2;
            // The value, or else the key hint, is right-aligned; the label gets what is left.
            String side = (item.value != null) ? item.value : item.text;
            if (side != null) {
                g.drawString(side, right, textY, Graphics.TOP | Graphics.RIGHT);
                right -= g.getFont().stringWidth(side) + 4;
            }
            g.drawString(UiUtils.truncateWithEllipsis(item.label, right - left, g), left, textY, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight();
            if (item.dotted && i < items.size() - 1) {
                g.setColor(UiUtils.getThemeInt(58));
                for (int dotX = x + 4; dotX + 3 <= x + width - 4; dotX += 5) {
                    g.drawLine(dotX, rowY - 1, dotX + 3, rowY - 1);
                }
            }
        }
        if (firstRow + rows < items.size()) {
            UiUtils.drawTiledBar(g, x + 2, rowY, width - 4, 8, 1);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * Dialog role: draws the dialog centred on the canvas from x, with the title band, the message
     * lines in view and the marks for lines hidden above or below.
     */
    public void paintAt(Graphics g, int x) {
        int width = MainCanvas.canvasWidth - 2 * x;
        if (lines == null) {
            wrapMessage(width - 12);
        }
        int room = MainCanvas.canvasHeight - MainCanvas.contentTop - 8 - lineHeight();
        rows = Math.min(lines.size(), Math.max(room / lineHeight(), 1));
        int boxHeight = lineHeight() + rows * lineHeight() + 8;
        int y = (MainCanvas.canvasHeight - boxHeight) / 2;
        g.setClip(x, y, width, boxHeight);
        g.setColor(UiUtils.getThemeInt(124));
        g.fillRect(x, y, width, boxHeight);
        g.setColor(UiUtils.getThemeInt(123));
        g.fillRect(x + 2, y + 2 + lineHeight(), width - 4, boxHeight - 4 - lineHeight());
        drawTitle(g, x + 2, y + 2, width - 4);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtils.getThemeInt(48));
        int lineY = y + 4 + lineHeight();
        for (int i = firstRow; i < firstRow + rows && i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + 6, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight();
        }
        if (firstRow > 0) {
            UiUtils.drawArrowRight(g, x + width - 14, y + 2 + lineHeight());
        }
        if (firstRow + rows < lines.size()) {
            UiUtils.drawArrowLeft(g, x + width - 14, y + boxHeight - 14);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * Popup role: draws the box centred on the canvas with its message and, for the waiting
     * kinds, the animation. With frame false only the inside is drawn again, over a box whose
     * frame is already on screen (a partial repaint) or drawn flat over a full screen.
     */
    public void paint(Graphics g, boolean frame) {
        int width = MainCanvas.canvasWidth - 16;
        int x = 8;
        int y = (MainCanvas.canvasHeight - height) / 2;
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (frame) {
            g.setColor(UiUtils.getThemeInt(124));
            g.fillRect(x, y, width, height);
            UiUtils.drawBevel(g, x, x + width - 1, y, y + height - 1, UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
        }
        g.setColor(UiUtils.getThemeInt(123));
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtils.getThemeInt(48));
        int lineY = y + 6;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), MainCanvas.canvasWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += lineHeight();
        }
        if (isWaiting()) {
            // Three dots; the one of the current frame is drawn in the selection colour.
            for (int i = 0; i < 3; i++) {
                g.setColor(UiUtils.getThemeInt((i == this.frame) ? 51 : 43));
                g.fillRect(MainCanvas.canvasWidth / 2 - 14 + i * 10, lineY + lineHeight() / 2 - 2, 6, 6);
            }
        }
    }

    /**
     * Popup role: shows the popup; the waiting kinds (all but the notice) animate until release.
     */
    public void show() {
        if (isWaiting() && timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    frame = (frame + 1) % 3;
                    canvas.repaintWithFlag(16);
                }
            }, 500, 500);
        }
    }

    /**
     * Stops the animation of a popup that is being closed.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private boolean isWaiting() {
        return canvas != null && kind != 3;
    }

    private void wrapMessage(int width) {
        lines = UiUtils.wrapText((message == null) ? "" : message, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), width, " ", 0);
    }

    private void drawTitle(Graphics g, int x, int y, int width) {
        int[] colors = UiUtils.createGradient(UiUtils.getThemeInt(62), UiUtils.getThemeInt(63), lineHeight());
        for (int i = 0; i < lineHeight(); i++) {
            g.setColor((colors != null) ? colors[i] : UiUtils.getThemeInt(63));
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
        if (title != null) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(UiUtils.getThemeInt(64));
            g.drawString(UiUtils.truncateWithEllipsis(title, width - 8, g), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int lineHeight() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    }

    private static int rowHeight() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
    }
}
