/*
 * Checks how PagedList splits a title with a backquoted part into alternating font and text items,
 * and how setFilter swaps that part's text and font until it is cleared with null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PagedListTest {
    @Test
    public void filterReplacesTheTitlesTaggedPartUntilCleared() throws Exception {
        GroupPhone.start();
        // The backquoted part led by b becomes a bold font item followed by its text; the rest
        // keeps another font.
        PagedList list = new PagedList("groups", "`bAll` friends", "3 online", null);
        Object[] items = list.getItems();
        assertEquals(4, items.length);
        assertEquals("All", items[1]);
        assertEquals(Font.STYLE_BOLD, ((Font) items[0]).getStyle());
        assertEquals(" friends", items[3]);
        // The item width is the sum of both texts in their own fonts plus 10: texts 15 and 40
        // pixels wide give 65.
        assertEquals(((Font) items[0]).stringWidth("All") + ((Font) items[2]).stringWidth(" friends") + 10,
                list.getItemWidth());
        assertEquals("3 online", list.getLabels()[1]);

        list.setFilter("Work");
        assertEquals("Work", list.getItems()[1]);
        assertEquals(Font.STYLE_ITALIC, ((Font) list.getItems()[0]).getStyle());
        assertEquals(" friends", list.getItems()[3]);
        list.setFilter(null);
        assertEquals("All", list.getItems()[1]);
    }
}
