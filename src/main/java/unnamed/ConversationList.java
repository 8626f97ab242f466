/*
 * The tab bar and the open tabs. Each tab is a ListItem whose type says what it shows (1 contacts,
 * 2 updates, 7 page view, 8 chat rooms, 3/6 one-to-one chats, 4 group chats, 5 rooms) and, for
 * chats, whose chat is the conversation. Selecting a tab sets the canvas view (10, 50, 48, 55 or
 * 6). Switching with LEFT/RIGHT slides the new tab's title in as an overlay, driven by this
 * list's own thread; a closing tab shows no slide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class ConversationList implements Runnable {
    private static final int MAX_TABS = 12;
    private static final int FRAMES = 4;

    public Vector entries = new Vector();
    public int selectedIndex;
    /** The slide overlay is to be drawn. */
    public boolean pending;
    /** A tab is closing: the canvas drops the overlay. */
    public boolean closing;

    private MainCanvas canvas;
    private Vector disabled = new Vector();
    private int frame;
    /** 1 = slide from the left (previous tab), 2 = from the right. */
    private int direction;

    public ConversationList(MainCanvas canvas, BuddyList contacts) {
        this.canvas = canvas;
    }

    /** Opens the contacts tab and the updates/rooms tabs left open last time (settings 17, 19). */
    public void start() {
        addEntry(1, null, true);
        if (MainCanvas.readSetting(17) == 1) {
            addEntry(2, null, false);
        }
        if (MainCanvas.readSetting(19) == 1) {
            addEntry(8, null, false);
        }
        new Thread(this).start();
    }

    /** Steps the slide overlay, one frame per 60 ms, then redraws the new tab in full. */
    public void run() {
        for (;;) {
            synchronized (this) {
                while (!pending) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            for (frame = 0; frame < FRAMES && pending; frame++) {
                canvas.repaintWithFlag(1);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }
            }
            pending = false;
            closing = false;
            canvas.repaintWithFlag(Integer.MAX_VALUE);
        }
    }

    private ListItem tab(int index) {
        return (ListItem) entries.elementAt(index);
    }

    public synchronized int getEntryType(int index) {
        return index < 0 || index >= entries.size() ? -1 : tab(index).type;
    }

    public synchronized CachedEntry getEntry(int index) {
        return tab(index).chat;
    }

    private String title(int index) {
        ListItem t = tab(index);
        switch (t.type) {
        case 1:
            return UiUtils.getString(128);
        case 2:
            return UiUtils.getString(324);
        case 7:
            return canvas.chatSession != null && canvas.chatSession.title != null ? canvas.chatSession.title : UiUtils.getString(238);
        case 8:
            return UiUtils.getString(66);
        default:
            return t.chat.roomName != null ? t.chat.roomName : t.chat.getDestination();
        }
    }

    /** Adds a tab (data = the conversation of a chat tab); false when the bar is full. */
    public synchronized boolean addEntry(int type, Object data, boolean select) {
        if (entries.size() >= MAX_TABS) {
            return false;
        }
        ListItem t = new ListItem(type);
        t.type = type;
        t.chat = (CachedEntry) data;
        entries.addElement(t);
        if (select) {
            selectEntry(entries.size() - 1);
        }
        return true;
    }

    /**
     * Selects (select != 0) the one-to-one chat with the contact on that network, opening it if
     * needed; returns its tab's index (-1 when the bar is full).
     */
    public synchronized int openChat(ChatItem contact, int imType, int select) {
        String address = contact.userName != null ? contact.userName : contact.number;
        for (int i = 0; i < entries.size(); i++) {
            CachedEntry c = tab(i).chat;
            if ((tab(i).type == 3 || tab(i).type == 6) && c.getChannel() == imType && address != null
                    && address.equals(c.getDestination())) {
                if (select != 0) {
                    selectEntry(i);
                }
                return i;
            }
        }
        return addEntry(3, new CachedEntry(contact, imType), select != 0) ? entries.size() - 1 : -1;
    }

    /** Makes the tab current and shows its view. */
    public synchronized void selectEntry(int index) {
        if (index < 0 || index >= entries.size()) {
            return;
        }
        selectedIndex = index;
        switch (tab(index).type) {
        case 1:
            MainCanvas.screenId = 10;
            break;
        case 2:
            MainCanvas.screenId = 50;
            break;
        case 7:
            MainCanvas.screenId = 48;
            break;
        case 8:
            MainCanvas.screenId = 55;
            break;
        default:
            MainCanvas.screenId = 6;
        }
        canvas.repaintWithFlag(Integer.MAX_VALUE);
    }

    /** Selects the tab, sliding in from the left (dir 1) or right (dir 2). */
    public synchronized void select(int index, int dir) {
        direction = dir;
        selectEntry(index);
        pending = true;
        notify();
    }

    /** 1 = previous tab, 2 = next tab, skipping disabled ones and wrapping round. */
    public synchronized void switchTab(int dir) {
        int i = selectedIndex;
        do {
            i = (i + (dir == 1 ? entries.size() - 1 : 1)) % entries.size();
        } while (i != selectedIndex && disabled.contains(entries.elementAt(i)));
        select(i, dir);
    }

    /** Closes a tab (not the contacts tab) and selects its left neighbour if it was current. */
    public synchronized void closeTabAt(int index) {
        if (index < 0 || index >= entries.size() || tab(index).type == 1) {
            return;
        }
        closing = true;
        entries.removeElementAt(index);
        if (selectedIndex >= index && selectedIndex > 0) {
            selectedIndex--;
        }
        selectEntry(selectedIndex);
    }

    /** Closes every chat tab. */
    public synchronized void clear() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (tab(i).chat != null) {
                entries.removeElementAt(i);
            }
        }
        selectedIndex = Math.min(selectedIndex, entries.size() - 1);
    }

    /** Keeps the selection in range after tabs changed and redraws the bar and content. */
    public synchronized void refresh() {
        if (selectedIndex >= entries.size()) {
            selectedIndex = entries.size() - 1;
        }
        canvas.repaintWithFlag(1 | 2);
    }

    public synchronized void setEnabled(int index, boolean enabled) {
        if (index < 0) {
            return;
        }
        disabled.removeElement(entries.elementAt(index));
        if (!enabled) {
            disabled.addElement(entries.elementAt(index));
        }
    }

    public synchronized int indexOfType(int type) {
        for (int i = 0; i < entries.size(); i++) {
            if (tab(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** The chat of that type whose target (name for group chats, else destination) matches. */
    public synchronized int indexOfEntry(int type, String target) {
        for (int i = 0; i < entries.size(); i++) {
            CachedEntry c = tab(i).chat;
            if (tab(i).type == type && c != null && target != null && target.equals(type == 4 ? c.roomName : c.getDestination())) {
                return i;
            }
        }
        return -1;
    }

    /** The chat with that user. */
    public synchronized int indexOf(String userName) {
        for (int i = 0; i < entries.size(); i++) {
            CachedEntry c = tab(i).chat;
            if (c != null && userName != null && userName.equals(c.getContactName())) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a system line to the chat named chatName (the current chat when null). */
    public synchronized void addMessage(String chatName, int type, int kind, String text, int colour) {
        CachedEntry target = getEntry(selectedIndex);
        for (int i = 0; chatName != null && i < entries.size(); i++) {
            if (tab(i).chat != null && chatName.equals(tab(i).chat.roomName)) {
                target = tab(i).chat;
            }
        }
        if (target != null) {
            target.addMessage(2, null, text, null, (short) 6, -1, colour, null);
        }
    }

    /** Menu 47: one item per open tab, valued with its index; the current one marked "*". */
    public synchronized Menu getTabMenu() {
        Menu menu = new Menu(47, UiUtils.getString(9));
        for (int i = 0; i < entries.size(); i++) {
            menu.addItem(-1, title(i), (byte) (disabled.contains(entries.elementAt(i)) ? 2 : 1), i == selectedIndex ? "*" : null, i, false, null);
        }
        menu.layout();
        return menu;
    }

    /** The tab bar: current title with its position "(i/n)", and one marker per tab. */
    public synchronized void paint(Graphics g) {
        int w = MainCanvas.canvasWidth;
        int h = MainCanvas.contentTop;
        g.setClip(0, 0, w, h);
        int[] band = UiUtils.createGradient(UiUtils.getThemeInt(62), UiUtils.getThemeInt(63), h);
        for (int y = 0; y < h; y++) {
            g.setColor(band[y]);
            g.drawLine(0, y, w, y);
        }
        if (entries.isEmpty()) {
            return;
        }
        g.setFont(MainCanvas.boldFont);
        g.setColor(UiUtils.getThemeInt(64));
        String pos = " (" + (selectedIndex + 1) + "/" + entries.size() + ")";
        int posWidth = g.getFont().stringWidth(pos);
        String t = UiUtils.truncateWithEllipsis(title(selectedIndex), w - 28 - posWidth, g);
        g.drawString(t + pos, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        if (entries.size() > 1) {
            UiUtils.drawSpriteIcon(g, 68, 2, 2, 20);
            UiUtils.drawSpriteIcon(g, 69, w - 14, 2, 20);
        }
        int x = (w - entries.size() * 8) / 2;
        for (int i = 0; i < entries.size(); i++, x += 8) {
            g.setColor(UiUtils.getThemeInt(disabled.contains(entries.elementAt(i)) ? 43 : 64));
            if (i == selectedIndex) {
                g.fillRect(x, h - 6, 6, 4);
            } else {
                g.drawRect(x, h - 6, 5, 3);
            }
        }
    }

    /** The slide overlay: the new tab's title moving into the middle of the content area. */
    public void drawOverlay(Graphics g) {
        int w = MainCanvas.canvasWidth;
        int offset = (FRAMES - 1 - frame) * w / FRAMES;
        int x = w / 2 + (direction == 1 ? -offset : offset);
        g.setClip(0, MainCanvas.contentTop, w, MainCanvas.canvasHeight - MainCanvas.contentTop);
        g.setFont(MainCanvas.boldFont);
        g.setColor(UiUtils.getThemeInt(48));
        g.drawString(title(selectedIndex), x, (MainCanvas.canvasHeight + MainCanvas.contentTop) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
