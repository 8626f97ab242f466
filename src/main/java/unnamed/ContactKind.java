/*
 * The kind of a contact; its id is the last tie-break of the contact sort orders.
 */
package unnamed;

public interface ContactKind {

    String getId();
}
