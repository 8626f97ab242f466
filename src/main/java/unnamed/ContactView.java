/*
 * What shows a contact on the screen; the contact only holds it.
 */
package unnamed;

public interface ContactView {
}
