/*
 * Each pack is read as a ChatItem tree from the classpath root through CalraRel. The language pack
 * is checked for its code, a known text and unique texts; the theme pack for a colour, a number
 * and a PNG image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import calrarel.CalraRel;

/** The packs the build makes from src/main/resources/packs, read as the program reads them. */
public class PacksTest {
    private static ChatItem load(String name) throws Exception {
        ChatItem pack = new ChatItem();
        pack.read(CalraRel.getResourceAsStream(Object.class, "/" + name, "com.quavovia.Roshan.g"));
        return pack;
    }

    @Test
    public void languagePackHasDistinctTextsByIdAndItsCode() throws Exception {
        ChatItem strings = load("en-US");
        assertEquals("en-US", strings.getStringValue((short) 1));
        assertEquals("Exit", strings.getStringValue((short) 121));
        // menus tell their items apart by these texts
        Hashtable seen = new Hashtable();
        for (int i = 0; i < strings.children.size(); i++) {
            ChatItem text = (ChatItem) strings.children.elementAt(i);
            String value = strings.getStringValue(text.getKey());
            assertNotNull("text " + text.getKey(), value);
            assertEquals(value, null, seen.put(value, value));
        }
    }

    @Test
    public void themePackHasColoursAndImages() throws Exception {
        ChatItem theme = load("default_v2");
        assertEquals(0x3366cc, theme.getInt((short) 51));
        assertEquals(24, theme.getInt((short) 128));
        byte[] sheet = theme.getResourceBytes((short) 129);
        // Bytes 1 to 3 must spell the PNG signature letters, and the sheet must be longer than the
        // 8-byte signature.
        assertTrue(sheet.length > 8 && sheet[1] == 'P' && sheet[2] == 'N' && sheet[3] == 'G');
    }
}
