/*
 * A filter set on a contact; the contact only holds it.
 */
package unnamed;

public interface ContactFilter {
}
