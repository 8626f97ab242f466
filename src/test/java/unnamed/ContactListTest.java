/*
 * Unit tests of contact list helpers that need no phone: the two comparators, the DelegatingItem
 * wrapper, and the separator key filter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactListTest {
    private static ContactKind kind(final String id) {
        return new ContactKind() {
            public String getId() {
                return id;
            }
        };
    }

    private static Contact contact(String kind, String name, String subtitle) {
        Contact contact = new Contact(kind(kind), name);
        contact.setSubtitle(subtitle);
        return contact;
    }

    @Test
    public void sortOrdersGoByNameOrTitleThenKind() {
        ObjectComparator byName = new ByNameComparator();
        ObjectComparator byTitle = new ByTitleComparator();
        Contact amy = contact("b", "amy", "Away");
        assertTrue(byName.compare(amy, contact("a", "Bob", "")) < 0);
        // Names equal apart from case fall back to kind: amy of kind b sorts after Amy of kind a,
        // and with the same kind the compare gives 0.
        assertTrue(byName.compare(amy, contact("a", "Amy", "")) > 0);
        assertEquals(0, byName.compare(amy, contact("b", "AMY", "")));
        assertTrue(byTitle.compare(amy, contact("a", "Bob", "away")) < 0);
        assertTrue(byTitle.compare(amy, contact("a", "Amy", "busy")) < 0);
    }

    @Test
    public void wrapperShowsTheContactWithItsOwnState() {
        Contact contact = contact("a", "Amy", "");
        // Empty anonymous state nodes serve only as distinct identities for assertSame.
        StateNode online = new StateNode() {
        };
        StateNode away = new StateNode() {
        };
        contact.attach(away);
        DelegatingItem item = new DelegatingItem(contact, online);
        // Name and key go through the wrapper to the contact in both directions, while the state
        // stays the wrapper's own.
        contact.setName("Amy B");
        item.setKey("amy@example");
        assertEquals("Amy B", item.getLabel());
        assertEquals("amy@example", contact.getUser());
        assertSame(online, item.getState());
        assertSame(away, contact.getState());
        // Equality follows the contact and ignores the state, and a wrapper never equals its bare
        // contact.
        assertEquals(new DelegatingItem(contact, away), item);
        assertFalse(item.equals(contact));
    }

    @Test
    public void separatorFilterTakesOnlyGreaterThanAndSpace() {
        KeyFilter filter = new SeparatorKeyFilter();
        assertTrue(filter.isAcceptedKey('>') && filter.isAcceptedKey(' '));
        assertFalse(filter.isAcceptedKey(','));
    }
}
