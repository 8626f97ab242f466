/*
 * The node of a state (such as a presence group) under which a contact is shown.
 */
package unnamed;

public interface StateNode extends Node {
}
