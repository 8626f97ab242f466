/*
 * One class for three kinds of entries, each with its own constructors and fields. A conversation
 * is the content of a chat tab: its send addresses, text style and the lines of its messages,
 * which it lays out, scrolls and draws in the content area, with the emoticons a line names drawn
 * as their images. A cached resource is an emoticon or image kept by the canvas in entryCache and
 * in its own record store (UiUtils.saveEntry/loadEntry). A form row is one row of a
 * ScrollableMenu.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

public final class CachedEntry {
    // Cached resource: type 0 alias, 1 and 2 image, 3 animation frames, 4 image bundle; form row:
    // the row type code that ScrollableMenu draws by.
    public int type;

    // Cached resource: the name it is cached under, its space-separated aliases, the label of the
    // resource, the decoded image or frames, and for type 4 the raw bytes.
    public String name;
    public String aliases;
    public String source;
    public Image image;
    public Image[] dataFrames;
    public byte[] data;

    // Form row: flagged rows take the selection; text is the value, caption what identifies and
    // labels the row, label the text type-3 rows show; checked is the tick of a checkbox or the
    // open state of a drop-down, whose choices are ChatItems with the shown one at selectedIndex.
    public boolean flagged;
    public String text;
    public String caption;
    public String label;
    public boolean checked;
    public Vector choices;
    public int selectedIndex;
    public int savedValue;
    public int boxWidth;

    // Conversation: the room or group-chat name (null for a one-to-one chat), the text style of
    // own lines, and for a room or group chat: joined (false once the session that served it is gone).
    public String roomName;
    public int style = -1;
    public boolean expanded;

    private ChatItem contact;
    private int kind;
    private int imType;
    private int serverId = -1;
    private String destination;
    private String serviceTarget;

    /**
     * Display lines of the conversation, each {Vector of String and Image pieces, Integer colour,
     * Boolean bold, Integer height}.
     */
    private Vector lines = new Vector();

    /**
     * Index of the display line at the top of the view.
     */
    private int firstLine;

    /**
     * Empty cached resource, filled by UiUtils.loadEntry.
     */
    public CachedEntry() {
    }

    public CachedEntry(int type, String name, String aliases, String source, Image image, Image[] frames, byte[] data) {
        this.type = type;
        this.name = name;
        this.aliases = aliases;
        this.source = source;
        this.image = image;
        this.dataFrames = frames;
        this.data = data;
    }

    public CachedEntry(boolean flagged, String text, int type, String caption) {
        this.flagged = flagged;
        this.text = text;
        this.type = type;
        this.caption = caption;
    }

    /**
     * Drop-down row.
     */
    public CachedEntry(boolean flagged, int type, int selectedIndex, int savedValue, Vector choices, boolean checked, int boxWidth) {
        this.flagged = flagged;
        this.type = type;
        this.selectedIndex = selectedIndex;
        this.savedValue = savedValue;
        this.choices = choices;
        this.checked = checked;
        this.boxWidth = boxWidth;
    }

    /**
     * Checkbox row; value is what the row gives as its text.
     */
    public CachedEntry(boolean flagged, boolean checked, String value, int type, String caption) {
        this(flagged, value, type, caption);
        this.checked = checked;
    }

    /**
     * One-to-one conversation with the contact row it was opened for, on the IM network imType.
     * The contact's server id (from 1 on) is the serverId, and its address on that network (1, 4,
     * 6, 8 or 5), else its user name, else its number, the destination.
     */
    public CachedEntry(ChatItem contact, int imType) {
        this.kind = 1;
        this.imType = imType;
        this.contact = contact;
        if (contact.contactId > 0) {
            serverId = contact.contactId;
        }
        switch (imType) {
            case 1: serviceTarget = contact.appAddress; break;
            case 4: serviceTarget = contact.addressA; break;
            case 6: serviceTarget = contact.addressB; break;
            case 8: serviceTarget = contact.addressC; break;
            case 5: serviceTarget = contact.addressD; break;
            default: break;
        }
        destination = (serviceTarget != null) ? serviceTarget : (contact.userName != null) ? contact.userName : contact.number;
    }

    /**
     * Conversation of a room (kind 3) or group chat (kind 2) with that name.
     */
    public CachedEntry(String roomName, int kind, int imType) {
        this.roomName = roomName;
        this.kind = kind;
        this.imType = imType;
        destination = roomName;
    }

    /** 2 group chat, 3 room, any other value a one-to-one chat */
    public int getKind() {
        return kind;
    }

    public int getChannel() {
        return imType;
    }

    /** server id of the contact, -1 when there is none */
    public int getServerId() {
        return serverId;
    }

    public String getDestination() {
        return destination;
    }

    /** the contact row the chat was opened for, null for rooms and group chats */
    public Object getContact() {
        return contact;
    }

    /** network user name of the other party, null when unknown */
    public String getContactName() {
        return (contact != null) ? contact.userName : null;
    }

    /** phone number of the contact, which the call form takes */
    public String getCallNumber() {
        return getPhoneTarget();
    }

    public String getAliasTarget() {
        return (contact != null) ? contact.displayName : null;
    }

    /** the contact's address on the network of the chat */
    public String getServiceTarget() {
        return serviceTarget;
    }

    public String getGroupTarget() {
        return (kind == 2) ? roomName : null;
    }

    public String getPhoneTarget() {
        return (contact != null) ? contact.number : null;
    }

    /**
     * Appends a message: direction 0 own, 1 received, 2 from the client itself (no header line).
     * A header with the sender and the time goes above the text. words lists the names of cached
     * emoticons the text contains; those words are drawn as their images. colour is a style code
     * for UiUtils.colorForCode, -1 for the normal text colour. The view keeps following the end
     * when it was there.
     */
    public synchronized void addMessage(int direction, String sender, String message, Object words, short msgType, int unused, int colour, String seed) {
        boolean follow = firstLine >= lastFirstLine();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = MainCanvas.canvasWidth - 12;
        if (direction != 2 && sender != null) {
            Vector header = new Vector();
            header.addElement(sender + "  " + UiUtils.formatTime(Calendar.getInstance()));
            lines.addElement(new Object[] {header, new Integer(UiUtils.getThemeInt(48)), new Boolean(true), new Integer(font.getHeight())});
        }
        int rgb = (colour == -1) ? UiUtils.getThemeInt(48) : UiUtils.colorForCode(colour);
        String names = (words != null) ? " " + words + " " : "";
        Vector line = new Vector();
        int used = 0;
        int lineHeight = font.getHeight();
        String rest = (message != null) ? message : "";
        while (rest.length() > 0) {
            int end = rest.indexOf(' ');
            String word = (end == -1) ? rest : rest.substring(0, end + 1);
            rest = (end == -1) ? "" : rest.substring(end + 1);
            Object piece = word;
            int pieceWidth = font.stringWidth(word);
            int pieceHeight = font.getHeight();
            if (names.indexOf(" " + word.trim() + " ") >= 0 && word.trim().length() > 0) {
                Image picture = emoticon(word.trim());
                if (picture != null) {
                    piece = picture;
                    pieceWidth = picture.getWidth() + font.charWidth(' ');
                    pieceHeight = picture.getHeight();
                }
            }
            if (used + pieceWidth > width && line.size() > 0) {
                lines.addElement(new Object[] {line, new Integer(rgb), new Boolean(false), new Integer(lineHeight)});
                line = new Vector();
                used = 0;
                lineHeight = font.getHeight();
            }
            if (piece == word && pieceWidth > width) {
                // A word wider than the view is cut into pieces that fit.
                Vector cut = UiUtils.wrapText(word, font, width, "", 0);
                for (int i = 0; i < cut.size() - 1; i++) {
                    line.addElement(cut.elementAt(i));
                    lines.addElement(new Object[] {line, new Integer(rgb), new Boolean(false), new Integer(lineHeight)});
                    line = new Vector();
                }
                piece = cut.lastElement();
                pieceWidth = font.stringWidth((String) piece);
            }
            line.addElement(piece);
            used += pieceWidth;
            lineHeight = Math.max(lineHeight, pieceHeight);
        }
        lines.addElement(new Object[] {line, new Integer(rgb), new Boolean(false), new Integer(lineHeight)});
        if (follow) {
            firstLine = lastFirstLine();
        }
    }

    /**
     * The image of the cached emoticon of that name (an alias is followed to its resource).
     */
    private static Image emoticon(String word) {
        CachedEntry entry = UiUtils.loadEntry(word);
        if (entry != null && entry.type == 0) {
            entry = UiUtils.loadEntry(entry.name);
        }
        if (entry == null) {
            return null;
        }
        return (entry.image != null) ? entry.image : (entry.dataFrames != null) ? entry.dataFrames[0] : null;
    }

    /**
     * Draws the view over the content area, from the line at the top as far as the area goes.
     */
    public synchronized void paint(Graphics g) {
        int top = MainCanvas.contentTop;
        UiUtils.drawFramedPanel(g, 0, top, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - top, false, false);
        g.setClip(2, top + 2, MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - top - 4);
        int y = top + 4;
        for (int i = firstLine; i < lines.size() && y < MainCanvas.canvasHeight; i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int height = ((Integer) line[3]).intValue();
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, ((Boolean) line[2]).booleanValue() ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(((Integer) line[1]).intValue());
            int x = 6;
            Vector pieces = (Vector) line[0];
            for (int j = 0; j < pieces.size(); j++) {
                Object piece = pieces.elementAt(j);
                if (piece instanceof Image) {
                    g.drawImage((Image) piece, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
                    x += ((Image) piece).getWidth() + g.getFont().charWidth(' ');
                } else {
                    g.drawString((String) piece, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
                    x += g.getFont().stringWidth((String) piece);
                }
            }
            y += height;
        }
        if (firstLine > 0) {
            UiUtils.drawArrowRight(g, MainCanvas.canvasWidth - 14, top + 2);
        }
        if (firstLine < lastFirstLine()) {
            UiUtils.drawArrowLeft(g, MainCanvas.canvasWidth - 14, MainCanvas.canvasHeight - 14);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * The top line that shows the last line at the bottom of the view.
     */
    private int lastFirstLine() {
        int room = MainCanvas.canvasHeight - MainCanvas.contentTop - 8;
        int i = lines.size();
        while (i > 0 && room >= ((Integer) ((Object[]) lines.elementAt(i - 1))[3]).intValue()) {
            room -= ((Integer) ((Object[]) lines.elementAt(i - 1))[3]).intValue();
            i--;
        }
        return i;
    }

    private boolean moveTo(int line) {
        line = Math.max(0, Math.min(line, lastFirstLine()));
        if (line == firstLine) {
            return false;
        }
        firstLine = line;
        return true;
    }

    /** one line back; false when the view did not move */
    public synchronized boolean scrollUp() {
        return moveTo(firstLine - 1);
    }

    public synchronized boolean scrollDown() {
        return moveTo(firstLine + 1);
    }

    /** one view back, keeping one line of the last view */
    public synchronized boolean pageUp() {
        int room = MainCanvas.canvasHeight - MainCanvas.contentTop - 8;
        int line = firstLine;
        while (line > 0 && room > 0) {
            line--;
            room -= ((Integer) ((Object[]) lines.elementAt(line))[3]).intValue();
        }
        return moveTo(Math.min(line + 1, firstLine - 1));
    }

    public synchronized boolean pageDown() {
        int room = MainCanvas.canvasHeight - MainCanvas.contentTop - 8;
        int line = firstLine;
        while (line < lines.size() && room > 0) {
            room -= ((Integer) ((Object[]) lines.elementAt(line))[3]).intValue();
            line++;
        }
        return moveTo(Math.max(line - 1, firstLine + 1));
    }

    public synchronized boolean jumpToTop() {
        return moveTo(0);
    }

    public synchronized boolean jumpToBottom() {
        return moveTo(lines.size());
    }

    public synchronized void scrollToEnd() {
        firstLine = lastFirstLine();
    }
}
