/*
 * Something drawn at a point with an anchor, of a known size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Graphic {

    int getWidth();

    int getHeight();

    void draw(Graphics g, int x, int y, int anchor);
}
