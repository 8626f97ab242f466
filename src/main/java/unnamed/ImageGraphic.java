/*
 * The first frame of the image /<key>.png of the program's jar, its frames side by side; without
 * that image it draws nothing and has no size.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageGraphic implements Graphic {
    private Image image;
    private int width;

    public ImageGraphic(String key, int frames) {
        try {
            image = Image.createImage("/" + key + ".png");
            width = image.getWidth() / frames;
        } catch (IOException e) {
            image = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
        }
    }
}
