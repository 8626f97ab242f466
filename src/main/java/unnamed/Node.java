/*
 * A node of the contact list that a contact can be attached to or hold as a child.
 */
package unnamed;

public interface Node {
}
