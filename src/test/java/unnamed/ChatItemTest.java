/*
 * Checks ChatItem's binary form: a tree holding every value type, strings, ints, bytes and a
 * nested packet, is written with toBytes, read back with read, and queried by key. Reading
 * malformed input must throw.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ChatItemTest {
    @Test
    public void treeRoundTripsWithEveryValueTypeAndReplacesByKey() throws Exception {
        ChatItem root = new ChatItem();
        root.put(new ChatItem((short) 6, "en-US"));
        // A second put with key 6 replaces the first, which is why the copy has five children
        // rather than six.
        root.put(new ChatItem((short) 6, "zh-CN \u4e2d\u6587"));
        root.put(new ChatItem((short) 5, 1));
        // A negative value outside the 16-bit range checks that the int is kept whole.
        root.put(new ChatItem((short) 8, -70000));
        root.put(new ChatItem((short) 126, new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        ChatItem packet = new ChatItem((short) 906);
        packet.put(new ChatItem((short) 15, "alice"));
        packet.put(new ChatItem((short) 17, (byte) 3));
        root.put(packet);

        ChatItem copy = new ChatItem();
        copy.read(new ByteArrayInputStream(root.toBytes()));

        assertEquals(5, copy.children.size());
        assertEquals("zh-CN \u4e2d\u6587", copy.getStringValue((short) 6));
        assertEquals(new Integer(1), copy.getIntegerValue((short) 5));
        assertEquals(-70000, copy.getInt((short) 8));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, copy.getResourceBytes((short) 126));
        ChatItem nested = copy.find((short) 906);
        assertEquals(906, nested.getKey());
        assertEquals("alice", nested.getStringValue((short) 15));
        // The nested packet must serialize to the same bytes after the round trip.
        assertArrayEquals(packet.toBytes(), nested.toBytes());
        assertNull(copy.find((short) 7));
        // A string lookup on an int child gives null, with no conversion.
        assertNull(copy.getStringValue((short) 5));
    }

    @Test
    public void readThrowsOnDataOfAnotherForm() throws Exception {
        // Two short byte sequences and an empty array; read must throw on each.
        byte[][] bad = {{0, 1, 9}, {0, 1, 1, 0, 9, 'a'}, new byte[0]};
        for (int i = 0; i < bad.length; i++) {
            try {
                new ChatItem().read(new ByteArrayInputStream(bad[i]));
                fail("read " + i);
            } catch (Exception expected) {
            }
        }
    }
}
