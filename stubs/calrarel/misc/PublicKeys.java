/*
 * Stand-in for the converter's key-hook interface (calrarel.misc): CalraRel's global key hooks
 * call the canvas back through it.
 */
package calrarel.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
