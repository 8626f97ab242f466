/*
 * A small record with four uses, each with its own constructor and fields: a cached record store
 * with the time it was last used (sorted by age when stores are trimmed), a cell of the icon grid
 * (an emoticon or a style code), a worker that plays a received sound on its own thread, and a
 * tab of the conversation list with the conversation it shows.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ListItem implements Runnable {
    // Cached record store: key in the store index, store name, last use.
    public String key;
    public String storeName;
    public long timestamp;

    // Grid cell: style code (-1 for an emoticon), label, resource name, image (null until the
    // resource is there).
    public int id = -1;
    public String title;
    public String name;
    public Image image;

    // Tab: type 1 contacts, 2 updates, 3 and 6 private chats, 4 and 5 rooms or group chats, 7
    // page view, 8 rooms list; chat is the conversation of a chat tab.
    public int type;
    public CachedEntry chat;

    private byte[] data;
    private boolean done;

    public ListItem(String key, String storeName, long timestamp) {
        this.key = key;
        this.storeName = storeName;
        this.timestamp = timestamp;
    }

    public ListItem(int id) {
        this.id = id;
    }

    public ListItem(String title, String name, Image image) {
        this.title = title;
        this.name = name;
        this.image = image;
    }

    public ListItem(byte[] data) {
        this.data = data;
    }

    /**
     * Plays the data on a thread of its own.
     */
    public void start() {
        new Thread(this).start();
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Plays the sound to its end; data the phone cannot play just ends the worker.
     */
    public void run() {
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), null);
            player.start();
            while (player.getState() == Player.STARTED) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
        } finally {
            if (player != null) {
                player.close();
            }
            done = true;
        }
    }
}
