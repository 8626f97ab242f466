/*
 * Item of the chat client. As a node it is a typed key/value tree addressed by short keys (settings,
 * the theme and language packs, network packets), written with toBytes() and read back with
 * read(). The same class also serves as a row of the lists: contact row, room-list item, menu
 * item, incoming notice, drop-down choice and contact group; each of those uses its own fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ChatItem {
    // Node types of the serial form: per node a short key, a type byte, then the payload.
    private static final byte CONTAINER = 0;
    private static final byte STRING = 1;
    private static final byte INT = 2;
    private static final byte BYTE = 3;
    private static final byte BYTES = 4;

    private short nodeKey;
    private byte nodeType;
    // String, Integer, Byte or byte[] of a leaf
    private Object nodeValue;
    // ChatItem children of a container, at most one per key
    public Vector children;

    // Contact row: kind 0 group header, 1 contact, 6 home row, 7 link row, 8 own row, 99 offline
    public int rowKind;
    public String displayName;
    // the network user name; null for a phone-only contact
    public String userName;
    public String number;
    public int contactId;
    public int groupId;
    public String groupName;
    public int memberCount;
    public int presence;
    public boolean expanded;
    public String label;
    public String detail;
    public String code;
    public String note;
    public String url;
    // addresses in this app and on networks A to D, each with its presence there (99 = not usable)
    public String appAddress;
    public int appPresence;
    public String addressA;
    public int presenceA;
    public String addressB;
    public int presenceB;
    public String addressC;
    public int presenceC;
    public String addressD;
    public int presenceD;

    // Room-list item: state 1 category, 2 room, 3 load-more, 4 link
    public int state;
    public int id;
    public int icon;
    // children of a category not loaded yet
    public boolean childrenPending;
    public boolean visible = true;
    public boolean removable;
    public boolean inUserList;
    public String target;

    // Menu item
    public String key;
    public String value;
    public String title;
    public int position;
    public int itemType;

    // Incoming notice: kind 1 request, 2 notice
    public int kind;
    public int status;
    public int subtype;
    public int direction;
    public String text;
    public String caption;
    public String altText;

    // Drop-down choice
    public boolean dotted;

    // Contact group: its group id for the group pickers; menu item: the action value
    public int itemId;

    /** An empty root, filled by read(). */
    public ChatItem() {
        this((short) 0);
    }

    /** An empty container with an id, e.g. a packet. */
    public ChatItem(short key) {
        nodeKey = key;
        nodeType = CONTAINER;
        children = new Vector();
    }

    public ChatItem(short key, String value) {
        this(key, STRING, value);
    }

    public ChatItem(short key, int value) {
        this(key, INT, new Integer(value));
    }

    public ChatItem(short key, byte value) {
        this(key, BYTE, new Byte(value));
    }

    public ChatItem(short key, byte[] value) {
        this(key, BYTES, value);
    }

    private ChatItem(short key, byte type, Object value) {
        nodeKey = key;
        nodeType = type;
        nodeValue = value;
    }

    /** A contact row, e.g. ("bob", 1, 1, 0) for a chat opened by name. */
    public ChatItem(String displayName, int rowKind, int presence, int groupId) {
        this.displayName = displayName;
        this.rowKind = rowKind;
        this.presence = presence;
        this.groupId = groupId;
    }

    /** A room-list item. */
    public ChatItem(String label, int state, int id, int icon, String target, String detail) {
        this.label = label;
        this.state = state;
        this.id = id;
        this.icon = icon;
        this.target = target;
        this.detail = detail;
    }

    /** A drop-down choice. */
    public ChatItem(String label, String number, boolean dotted) {
        this.label = label;
        this.number = number;
        this.dotted = dotted;
    }

    /** Sets a contact attribute by its protocol number: 57 user name, 1 phone number. */
    public void setAttribute(int attr, String value) {
        if (attr == 57) {
            userName = value;
        } else if (attr == 1) {
            number = value;
        }
    }

    public short getKey() {
        return nodeKey;
    }

    /** Adds the child, or replaces the child with the same key. */
    public void put(ChatItem child) {
        for (int i = 0; i < children.size(); i++) {
            if (((ChatItem) children.elementAt(i)).nodeKey == child.nodeKey) {
                children.setElementAt(child, i);
                return;
            }
        }
        children.addElement(child);
    }

    /** The child with this key, or null. */
    public ChatItem find(short key) {
        for (int i = 0; i < children.size(); i++) {
            ChatItem child = (ChatItem) children.elementAt(i);
            if (child.nodeKey == key) {
                return child;
            }
        }
        return null;
    }

    public String getStringValue(short key) {
        ChatItem child = find(key);
        return child != null && child.nodeValue instanceof String ? (String) child.nodeValue : null;
    }

    public Integer getIntegerValue(short key) {
        ChatItem child = find(key);
        return child != null && child.nodeValue instanceof Integer ? (Integer) child.nodeValue : null;
    }

    public int getInt(short key) {
        return getIntegerValue(key).intValue();
    }

    public byte[] getResourceBytes(short key) {
        ChatItem child = find(key);
        return child != null && child.nodeValue instanceof byte[] ? (byte[]) child.nodeValue : null;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeNode(new DataOutputStream(bytes));
        } catch (IOException e) {
            // a byte array does not fail
        }
        return bytes.toByteArray();
    }

    private void writeNode(DataOutputStream out) throws IOException {
        out.writeShort(nodeKey);
        out.writeByte(nodeType);
        switch (nodeType) {
        case CONTAINER:
            out.writeShort(children.size());
            for (int i = 0; i < children.size(); i++) {
                ((ChatItem) children.elementAt(i)).writeNode(out);
            }
            break;
        case STRING:
            out.writeUTF((String) nodeValue);
            break;
        case INT:
            out.writeInt(((Integer) nodeValue).intValue());
            break;
        case BYTE:
            out.writeByte(((Byte) nodeValue).byteValue());
            break;
        default:
            out.writeInt(((byte[]) nodeValue).length);
            out.write((byte[]) nodeValue);
        }
    }

    /** Reads a tree written by toBytes() into this node; throws on data of another form. */
    public void read(InputStream in) throws Exception {
        readNode(new DataInputStream(in));
    }

    private void readNode(DataInputStream in) throws IOException {
        nodeKey = in.readShort();
        nodeType = in.readByte();
        children = null;
        nodeValue = null;
        switch (nodeType) {
        case CONTAINER:
            children = new Vector();
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                ChatItem child = new ChatItem();
                child.readNode(in);
                children.addElement(child);
            }
            break;
        case STRING:
            nodeValue = in.readUTF();
            break;
        case INT:
            nodeValue = new Integer(in.readInt());
            break;
        case BYTE:
            nodeValue = new Byte(in.readByte());
            break;
        case BYTES:
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            nodeValue = data;
            break;
        default:
            throw new IOException("node type " + nodeType);
        }
    }
}
