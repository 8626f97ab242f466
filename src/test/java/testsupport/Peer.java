package testsupport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import unnamed.ChatItem;

/**
 * A second user of the stand-in chat server, played through the server's own protocol: packets are
 * ChatItem containers (code in child 0, arguments in 1..n), framed as an int length and the bytes.
 */
public final class Peer {
    private final DataOutputStream out;
    private final Vector received = new Vector();

    /** Signs in as the user (password = user name), presence online. */
    public Peer(String user) throws Exception {
        Socket socket = new Socket("127.0.0.1", Roshan.server.getPort());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        ChatItem p = new ChatItem();
                        p.read(new ByteArrayInputStream(b));
                        received.addElement(p);
                    }
                } catch (Exception e) {
                    // the link ended
                }
            }
        }.start();
        send(1001, new Object[] {user, user, new Integer(1)});
    }

    /** Sends a request (strings, Integers and byte arrays as children 1..n) and returns the server's reply. */
    public synchronized ChatItem send(int code, Object[] args) throws Exception {
        ChatItem p = new ChatItem((short) code);
        p.put(new ChatItem((short) 0, code));
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                p.put(new ChatItem((short) (i + 1), (String) args[i]));
            } else if (args[i] instanceof byte[]) {
                p.put(new ChatItem((short) (i + 1), (byte[]) args[i]));
            } else if (args[i] != null) {
                p.put(new ChatItem((short) (i + 1), ((Integer) args[i]).intValue()));
            }
        }
        byte[] b = p.toBytes();
        out.writeInt(b.length);
        out.write(b);
        out.flush();
        return take(code, true);
    }

    /** Waits for the first packet the server pushed with this code, not taken yet, and takes it. */
    public ChatItem await(int code) throws Exception {
        return take(code, false);
    }

    private ChatItem take(final int code, final boolean reply) throws Exception {
        final ChatItem[] found = new ChatItem[1];
        Phone.await("packet " + code, new Phone.Condition() {
            public boolean holds() {
                synchronized (received) {
                    for (int i = 0; i < received.size(); i++) {
                        ChatItem p = (ChatItem) received.elementAt(i);
                        if (p.getInt((short) 0) == code && reply == (p.find((short) 100) != null || p.find((short) 101) != null)) {
                            received.removeElementAt(i);
                            found[0] = p;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
