/*
 * Takes a popup off the screen when the popup asks for it.
 */
package unnamed;

public interface PopupHandler {

    void closePopup(Popup popup);
}
