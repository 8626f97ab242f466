/*
 * The contacts tab (view 10): a scrolling list of contact rows (ChatItem) with the own row (kind 8),
 * link rows (6 home, 7 URL), group headers (kind 0) and contacts (kind 1; presence 99 = offline).
 * The engine hands in the whole list after login (setList) and later changes through a queue
 * (queueChange), which paint or the canvas applies; refresh rebuilds the visible rows from all
 * rows, honouring collapsed groups and the hide-offline setting. The last full list is kept in
 * record store "34" so it shows before the next login.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import calrarel.CalraRel;

public final class BuddyList implements Runnable {
    public boolean loadAvatars;
    public boolean showOffline = true;
    public int viewHeight = MainCanvas.canvasHeight - MainCanvas.contentTop - 4;
    public int viewWidth = MainCanvas.canvasWidth - 4;

    private MainCanvas canvas;
    /** Every row as delivered, in delivery order. */
    private Vector all = new Vector();
    /** The rows on screen, rebuilt by refresh. */
    private Vector rows = new Vector();
    /** Queued changes: pairs of (row, Boolean remove). */
    private Vector pending = new Vector();
    private int selected;
    private int top;
    private boolean loaded;
    private boolean complete;

    public BuddyList(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** Reads the stored list in the background. */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        RecordStore rs = null;
        Vector stored = new Vector();
        try {
            rs = CalraRel.openRecordStore("34", false, "com.quavovia.Roshan.g");
            complete = rs.getRecord(1)[0] == 1;
            for (int i = 2; i <= rs.getNumRecords(); i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i)));
                ChatItem row = new ChatItem(readText(in), in.readInt(), 99, in.readInt());
                row.contactId = in.readInt();
                row.userName = readText(in);
                row.groupName = readText(in);
                row.label = readText(in);
                row.url = readText(in);
                row.number = readText(in);
                stored.addElement(row);
            }
        } catch (Exception e) {
            return;
        } finally {
            MainCanvas.closeStore(rs);
        }
        synchronized (this) {
            // a list the engine delivered meanwhile wins over the stored one
            if (all.isEmpty()) {
                all = stored;
                loaded = !stored.isEmpty();
            }
        }
        refresh();
        canvas.repaintWithFlag(64);
    }

    private static String readText(DataInputStream in) throws Exception {
        String s = in.readUTF();
        return s.length() == 0 ? null : s;
    }

    /** The full list after login; it is stored, marked complete only once every row is written. */
    public void setList(Vector list) {
        synchronized (this) {
            // a group stays collapsed or expanded as the user left it
            for (int i = 0; i < list.size(); i++) {
                ChatItem row = (ChatItem) list.elementAt(i);
                int old = row.rowKind == 0 ? indexOfRow(row) : -1;
                if (old >= 0) {
                    row.expanded = ((ChatItem) all.elementAt(old)).expanded;
                }
            }
            all = list;
            pending.removeAllElements();
            loaded = true;
            complete = true;
        }
        refresh();
        deleteStoredList();
        RecordStore rs = null;
        try {
            rs = CalraRel.openRecordStore("34", true, "com.quavovia.Roshan.g");
            rs.addRecord(new byte[] {0}, 0, 1);
            for (int i = 0; i < list.size(); i++) {
                ChatItem row = (ChatItem) list.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(row.displayName == null ? "" : row.displayName);
                out.writeInt(row.rowKind);
                out.writeInt(row.groupId);
                out.writeInt(row.contactId);
                out.writeUTF(row.userName == null ? "" : row.userName);
                out.writeUTF(row.groupName == null ? "" : row.groupName);
                out.writeUTF(row.label == null ? "" : row.label);
                out.writeUTF(row.url == null ? "" : row.url);
                out.writeUTF(row.number == null ? "" : row.number);
                byte[] b = bytes.toByteArray();
                rs.addRecord(b, 0, b.length);
            }
            rs.setRecord(1, new byte[] {1}, 0, 1);
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(rs);
        }
    }

    /** Queues an added/changed row (or its removal) from the engine thread, applied on the next paint. */
    public void queueChange(ChatItem row, boolean remove) {
        synchronized (pending) {
            pending.addElement(row);
            pending.addElement(remove ? Boolean.TRUE : Boolean.FALSE);
        }
        canvas.repaintWithFlag(64);
    }

    public int pendingCount() {
        return pending.size() / 2;
    }

    /** Applies the queued changes: a row replaces the row it matches, or is added; removals drop it. */
    public void applyPending() {
        synchronized (pending) {
            synchronized (this) {
                for (int i = 0; i < pending.size(); i += 2) {
                    ChatItem row = (ChatItem) pending.elementAt(i);
                    int at = indexOfRow(row);
                    if (pending.elementAt(i + 1) == Boolean.TRUE) {
                        if (at >= 0) {
                            all.removeElementAt(at);
                        }
                    } else if (at >= 0) {
                        all.setElementAt(row, at);
                    } else {
                        all.addElement(row);
                    }
                }
            }
            pending.removeAllElements();
        }
    }

    private int indexOfRow(ChatItem row) {
        return indexOfRow(all, row);
    }

    // Headers match by group id, contacts by contact id, link rows by URL, other rows by kind.
    private static int indexOfRow(Vector in, ChatItem row) {
        for (int i = 0; row != null && i < in.size(); i++) {
            ChatItem r = (ChatItem) in.elementAt(i);
            boolean contact = r.rowKind == 1 || r.rowKind == 99;
            if (contact != (row.rowKind == 1 || row.rowKind == 99) || (!contact && r.rowKind != row.rowKind)) {
                continue;
            }
            if (contact ? r.contactId == row.contactId : r.rowKind == 0 ? r.groupId == row.groupId
                    : r.rowKind != 7 || (r.url != null && r.url.equals(row.url))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the visible rows: own row, link rows, then each group header followed by its
     * contacts, online ones first. Contacts of collapsed groups, and offline ones when hidden, are
     * left out; each header counts its members.
     */
    public synchronized void refresh() {
        Object current = selected < rows.size() ? rows.elementAt(selected) : null;
        Vector result = new Vector();
        for (int i = 0; i < all.size(); i++) {
            ChatItem r = (ChatItem) all.elementAt(i);
            if (r.rowKind == 8) {
                result.insertElementAt(r, 0);
            } else if (r.rowKind == 6 || r.rowKind == 7) {
                result.addElement(r);
            }
        }
        for (int i = 0; i < all.size(); i++) {
            ChatItem header = (ChatItem) all.elementAt(i);
            if (header.rowKind != 0) {
                continue;
            }
            result.addElement(header);
            int total = 0;
            int insertAt = result.size();
            for (int j = 0; j < all.size(); j++) {
                ChatItem c = (ChatItem) all.elementAt(j);
                if (c.rowKind == 0 || c.rowKind == 6 || c.rowKind == 7 || c.rowKind == 8 || c.groupId != header.groupId) {
                    continue;
                }
                total++;
                boolean off = c.presence == 99 || c.rowKind == 99;
                if (!header.expanded || (off && !showOffline)) {
                    continue;
                }
                if (off) {
                    result.addElement(c);
                } else {
                    result.insertElementAt(c, insertAt++);
                }
            }
            header.memberCount = total;
        }
        rows = result;
        // the selection stays on the same row, also when a new list replaced it
        selected = Math.max(0, indexOfRow(rows, (ChatItem) current));
        if (selected >= rows.size()) {
            selected = Math.max(0, rows.size() - 1);
        }
        if (top > selected) {
            top = selected;
        }
    }

    /** Empties the list before a sign-in; isLoaded/isComplete keep telling about the stored list. */
    public synchronized void reset() {
        all = new Vector();
        rows = new Vector();
        pending.removeAllElements();
        selected = 0;
        top = 0;
    }

    public void clear() {
        reset();
    }

    public static void deleteStoredList() {
        try {
            CalraRel.deleteRecordStore("34", "com.quavovia.Roshan.g");
        } catch (Exception e) {
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Marks every contact offline after a disconnect. */
    public void setAllOffline() {
        synchronized (this) {
            for (int i = 0; i < all.size(); i++) {
                ChatItem r = (ChatItem) all.elementAt(i);
                if (r.rowKind == 1) {
                    r.presence = 99;
                }
            }
        }
        refresh();
    }

    public void setShowOffline(boolean show) {
        showOffline = show;
        refresh();
    }

    public void setExpanded(boolean expanded, int index) {
        findItem(index).expanded = expanded;
        refresh();
    }

    public synchronized int size() {
        return rows.size();
    }

    public synchronized ChatItem findItem(int index) {
        return (ChatItem) rows.elementAt(index);
    }

    public int getKind(int index) {
        return findItem(index).rowKind;
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** The contact groups (label = name, itemId = group id) for the group pickers. */
    public synchronized Vector getContactGroups() {
        Vector groups = new Vector();
        for (int i = 0; i < all.size(); i++) {
            ChatItem r = (ChatItem) all.elementAt(i);
            if (r.rowKind == 0) {
                r.label = r.groupName;
                r.itemId = r.groupId;
                groups.addElement(r);
            }
        }
        return groups;
    }

    /** Online contacts with a user name, in a new vector the caller may empty. */
    public synchronized Vector getOnlineContacts() {
        Vector v = new Vector();
        for (int i = 0; i < all.size(); i++) {
            ChatItem r = (ChatItem) all.elementAt(i);
            if (r.rowKind == 1 && r.presence != 99 && r.userName != null) {
                v.addElement(r);
            }
        }
        return v;
    }

    private int rowHeight() {
        return MainCanvas.labelFont.getHeight() + 4;
    }

    private int visibleRows() {
        return Math.max(1, viewHeight / rowHeight());
    }

    private void select(int index) {
        selected = Math.max(0, Math.min(index, rows.size() - 1));
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visibleRows()) {
            top = selected - visibleRows() + 1;
        }
    }

    public synchronized void moveUp() {
        select(selected - 1);
    }

    /** A held key (repeated) repaints at once, as no other repaint follows it. */
    public synchronized void moveDown(boolean repeated) {
        select(selected + 1);
        canvas.repaintWithFlag(2);
    }

    public synchronized void pageUp() {
        select(selected - visibleRows());
        canvas.repaintWithFlag(2);
    }

    public synchronized void pageDown() {
        select(selected + visibleRows());
        canvas.repaintWithFlag(2);
    }

    public synchronized void jumpToTop() {
        select(0);
        canvas.repaintWithFlag(2);
    }

    public synchronized void jumpToBottom() {
        select(rows.size() - 1);
        canvas.repaintWithFlag(2);
    }

    /**
     * Draws the visible rows below the tab bar and returns the height used. Presence icons are
     * sheet icons 8-11 (online, away, busy, offline), as in the presence menu; a group header
     * shows its state arrow and member count.
     */
    public int paint(Graphics g, boolean partial) {
        if (pending.size() > 0) {
            applyPending();
            refresh();
        }
        int y = MainCanvas.contentTop;
        int h = rowHeight();
        g.setClip(0, y, MainCanvas.canvasWidth, MainCanvas.canvasHeight - y);
        UiUtils.drawFramedPanel(g, 0, y, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - y, false, false);
        g.setClip(2, y + 2, viewWidth, viewHeight);
        y += 2;
        synchronized (this) {
            for (int i = top; i < rows.size() && i < top + visibleRows(); i++, y += h) {
                ChatItem r = (ChatItem) rows.elementAt(i);
                if (i == selected) {
                    g.setColor(UiUtils.getThemeInt(59));
                    g.fillRect(2, y, viewWidth, h);
                    UiUtils.drawBorder(g, 2, 2 + viewWidth, y, y + h);
                }
                int x = 6;
                String text;
                g.setFont(MainCanvas.labelFont);
                switch (r.rowKind) {
                case 0:
                    if (r.expanded) {
                        UiUtils.drawArrowLeft(g, x, y + 2);
                    } else {
                        UiUtils.drawArrowRight(g, x, y + 2);
                    }
                    g.setFont(MainCanvas.boldFont);
                    text = (r.label != null ? r.label : r.groupName) + " (" + r.memberCount + ")";
                    break;
                case 6:
                case 7:
                    text = r.label;
                    break;
                case 8:
                    g.setFont(MainCanvas.boldFont);
                    text = r.displayName + (UiUtils.isNullOrEmpty(r.label) ? "" : " - " + r.label);
                    break;
                default:
                    int icon = r.presence == 4 ? 9 : r.presence == 3 ? 10 : r.presence == 99 ? 11 : 8;
                    UiUtils.drawSpriteIcon(g, icon, x, y + 2, 20);
                    text = UiUtils.isNullOrEmpty(r.displayName) ? r.userName : r.displayName;
                }
                g.setColor(UiUtils.getThemeInt(i == selected ? 60 : r.rowKind == 6 || r.rowKind == 7 ? 61 : 48));
                g.drawString(UiUtils.truncateWithEllipsis(text == null ? "" : text, viewWidth - x - 16, g), x + 16, y + 2, 20);
            }
        }
        return y;
    }
}
