/*
 * Tells which key codes a text input takes.
 */
package unnamed;

public interface KeyFilter {

    boolean isAcceptedKey(int keyCode);
}
