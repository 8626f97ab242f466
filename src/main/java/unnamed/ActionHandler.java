/*
 * Handles the actions of the list entries, panels and items it is given to.
 */
package unnamed;

public interface ActionHandler {
}
