/*
 * Measures the parts MarkupParser gives, and holds the colours the panels draw with.
 */
package com.ebuddy.messenger;

import javax.microedition.lcdui.Font;

public final class TextRenderer {
    /** The key of the accent colour. */
    public static final int accentKey = 1;

    private static TextRenderer instance;

    /** Colours by key: 0 text, 1 accent. */
    private final int[] colors = {0x000000, 0x3399ff};

    public static TextRenderer getInstance() {
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }

    /** The width of the parts from the given index on, drawn in one line. */
    public int measureWidth(Object[] parts, int from) {
        int width = 0;
        for (int i = from; i + 1 < parts.length; i += 2) {
            width += ((Font) parts[i]).stringWidth((String) parts[i + 1]);
        }
        return width;
    }

    /** The height of the line the parts from the given index on make: their tallest font. */
    public int measureHeight(Object[] parts, int from) {
        int height = 0;
        for (int i = from; i + 1 < parts.length; i += 2) {
            height = Math.max(height, ((Font) parts[i]).getHeight());
        }
        return height;
    }

    public int getColor(int key) {
        return colors[key];
    }
}
