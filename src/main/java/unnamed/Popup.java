/*
 * A panel shown over the screen for a while, closed through its PopupHandler.
 */
package unnamed;

public interface Popup {
}
