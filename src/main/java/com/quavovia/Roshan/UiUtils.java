/*
 * Static helpers for a MIDP canvas UI. They draw panels, bevels, icons and tiled backgrounds from
 * images and colours looked up by numeric ID in MainCanvas.themePack, lay out and cut text by font
 * width, split simple markup into tokens and attributes, build URLs, and persist a string, a store
 * index and cached entries in record stores. Images come through loadImage, which keeps a static
 * copy of a few often used ones, while drawSpriteIcon keeps the icon sheet; releaseImages and
 * staticSuperCleaningRoutine drop them all. Record store helpers open a store, read or write
 * record 1 (or one record per index entry) and close it in finally; helpers that touch
 * MainCanvas.imageCache lock on it.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

import unnamed.CachedEntry;

/** Static drawing, text, URL and record store helpers. */
public final class UiUtils {
    /**
     * Filled lazily: iconSheet by drawSpriteIcon, the others by loadImage on first successful
     * decode; a null field means the next request decodes the resource again.
     */
    private static Image shadowImage, iconSheet, barImage, frameImage, stripeImage, headerImage, tileImage;
    private static int scanIndex;  // position of the space before the last word read by parseAttributes

    static {
        // Runs once at class initialisation and does the same as staticClinitSuperClone.
        CalraRel.classLoaded("com.quavovia.Roshan.c");
        scanIndex = -1;
    }

    /** drops all cached images */
    public static void releaseImages() {
        iconSheet = null;
        barImage = null;
        frameImage = null;
        headerImage = null;
        shadowImage = null;
        tileImage = null;
        stripeImage = null;
    }

    /**
     * Picks sheet icon 63 when selected is set, otherwise 62; 20 is Graphics.TOP|Graphics.LEFT.
     */
    public static void drawRadioIcon(Graphics g, boolean selected, int x, int y) {
        drawSpriteIcon(g, selected ? 63: 62, x, y, 20);
    }

    public static boolean isVideoCaptureSupported() {
        // Capture counts as supported only when a media API version is reported and
        // supports.video.capture is exactly "true"; a missing property compares as "" and gives
        // false.
        try {
            return ((System.getProperty (
                "microedition.media.version") != null) &&
                "true".equals (System.getProperty ("supports.video.capture") == null ? "" : System.getProperty ("supports.video.capture")));
        } catch (Exception e) {
            // Any exception from reading system properties, such as a security refusal, reports no
            // support.
            return false;
        }
    }

    /** true for null or empty strings */
    public static boolean isNullOrEmpty(String s) {
        return ((s == null) || (s.length() == 0));
    }

    public static boolean hasItems(Vector v) {
        return ((v != null) && (v.size()> 0));
    }

    /** get int resource by ID, or 0 for missing values */
    public static int getThemeInt(int index) {
        // The find check comes first so a missing ID yields 0 instead of reaching getInt; colour
        // lookups without an entry therefore draw black.
        return (MainCanvas.themePack.find((short) index) == null) ? 0: MainCanvas.themePack.getInt((short) index);
    }

    /** draws the placeholder icon at the specified position */
    public static void drawPlaceholderIcon(Graphics g, int x, int y) {
        drawSpriteIcon(g, 59, x, y, 20);
    }

    /** get string resource by ID, or null if the string table is missing */
    public static String getString(int index) {
        // The short cast keeps only the low 16 bits of index, as in the other resource lookups.
        return (MainCanvas.languagePack != null) ? MainCanvas.languagePack.getStringValue((short) index): null;
    }

    /** draw 12*12 checkbox icon */
    public static void drawCheckIcon(Graphics g, boolean checked, int x, int y) {
        drawSpriteIcon(g, checked ? 61: 60, x, y, 20);
    }

    /** draws one 12*12 icon of the icon sheet; the anchor is ignored, icons are always anchored top left */
    public static void drawSpriteIcon(Graphics g, int index, int x, int y, int anchor) {
        // The sheet is cached here rather than in loadImage, which has no cache slot for resource
        // 129 and would decode it on every call.
        if (iconSheet == null) {
            iconSheet = loadImage(129); // icon sheet, 4 icons per column
        }
        // Icons lie in columns of four, so column = index/4 and row = index%4; for index 62 that
        // is source x 180, y 24, a 12 by 12 region.
        g.drawRegion(iconSheet, (index/4)*12, (index%4)*12, 12, 12, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /** tiles background img covering specified space. default anchor upper left */
    public static void tileBackground(Graphics g, int x, int y, int w, int h) {
        // Tiles are taken as 6 px squares; the loop walks columns and restarts at column 0 on the
        // next row once a tile begins past w.
        int row = 0;
        Image img = loadImage(130); // bgd tile
        for (int col=0; col<100; col++){
            g.drawImage(img, x+col*6, y+row*6, Graphics.TOP|Graphics.LEFT);
            // Setting col to -1 lets the loop increment bring it back to 0; with w = 10, tiles 0,
            // 1 and 2 are drawn (2*6 = 12 > 10) before moving down a row, so the last tile may
            // overhang the area.
            if (col*6>w) { col=-1; row++; }
            // Rows stop once a row starts past h, so the last row may overhang too; the 100 cap
            // only limits columns within one row.
            if (row*6>h) { break; }
        }
    }

    public static void drawTiledBar(Graphics g, int x, int y, int width, int height, int arrow) {
        // The clip fixes the bar height at 8 px whatever height is passed, so tile rows below that
        // are cut off.
        g.setClip(x, y, width, 8);
        Image img = loadImage(133); // bar tile
        int row = 0;
        for (int col=0; col<1000; col++) {
            // Same row and column walk as tileBackground, but stepping by the bar tile's own width
            // and height.
            g.drawImage(img, x + col*img.getWidth(), y + row*img.getHeight(), Graphics.TOP|Graphics.LEFT);
            if (col*img.getWidth() > width) { row++; col=-1; }
            if (row*img.getHeight() > 8) { break; }
        }

        // Arrow 0 draws icon 70 at the bar top and arrow 1 draws icon 71 raised by 4 px; both
        // subtract 6 to centre the 12 px icon; other values draw no arrow.
        switch (arrow) {
            case 0:
                drawSpriteIcon(g, 70, x+width/2-6, y, Graphics.TOP|Graphics.LEFT);
            break;
            case 1:
                drawSpriteIcon(g, 71, x+(width/2)-6, y-4, Graphics.TOP|Graphics.LEFT);
            break;
        }
    }
    /**
	 * Draw a filled bounding box
	 *
	 * @param g      the graphics context
	 * @param l      the left edge of the box
	 * @param r      the right edge of the box
	 * @param t      the top edge of the box
	 * @param b      the bottom edge of the box
	 * @param fillColour the fill color
	 * @param light  the color for the top & left edges (gives the 3D effect)
	 * @param shadow the color for the right & bottom edges
	 */
    public static void drawFilledBox(Graphics g, int l, int r, int t, int b, int fillColour, int light, int shadow) {
        g.setColor(fillColour);
        // The fill starts one row below t and is b-t-1 high, so the top edge row is left for the
        // bevel's light line.
        g.fillRect(l, t+1, r-l, b-t-1);
        drawBevel(g, l, r, t, b, light, shadow);
    }
    /**
	 * Draw a bevelled frame (the filling isn't handled here).
	 *
	 * @param g      the graphics context
	 * @param l      the left edge of the box
	 * @param r      the right edge of the box
	 * @param t      the top edge of the box
	 * @param b      the bottom edge of the box
	 * @param light  the color for the top & left edges (gives the 3D effect)
	 * @param shadow the color for the right & bottom edges
	 */
    public static void drawBevel(Graphics g, int l, int r, int t, int b, int light, int shadow) {
        g.setColor(light);
        // Each edge starts and ends one pixel short of the corners, so the four corner pixels stay
        // unpainted and the frame looks slightly rounded.
        g.drawLine(l,   b-1, l,   t+1);     // vertical
        g.drawLine(l+1, t,   r-1, t);       // horizontal

        g.setColor(shadow);
        g.drawLine(r,   t+1, r,   b-1);         // shadow vertical
        g.drawLine(r-1, b,   l+1, b);           // shadow horizontal
    }

    /** creates a linear ARGB gradient of the given number of samples, or null if from is -1 or there are no samples */
    public static final int[] createGradient(int from, int to, int sample) {
        // The array is made before the checks, so a negative sample count throws here even when
        // from is -1.
        int[] grad = new int[sample];

        if ((from != -1) && sample != 0) {
            if (sample == 1) { grad[0] = from; }
            else { // 8.8 fixed point start values and steps per channel
                int alpha = from >>> 24;
                // Each step is the channel difference in 8.8 fixed point spread over sample-1
                // gaps, so the last entry reaches to; from 0xFF000000 to 0xFF0000FF over 3
                // samples, step_b = (255<<8)/2 = 32640 and blue bytes come out 0, 127, 255.
                int step_a = (((to >>> 24) - alpha) << 8) / (sample - 1);    // alpha
                alpha = alpha << 8;
                int red = from >>> 16 & 0xff;
                int step_r = (((to >>> 16 & 0xff) - red) << 8) / (sample - 1);    // red
                red = red << 8;
                int green = from >>> 8 & 0xff;
                int step_g = (((to >>> 8 & 0xff) - green) << 8) / (sample - 1);   // green
                green = green << 8;
                int blue = from & 0xff;
                int step_b = (((to & 0xff) - blue) << 8) / (sample - 1);   // blue
                blue = blue << 8;
                grad[0] = from;
                for (int i=1; i<(sample); i++) {
                    green += step_g; red += step_r; blue += step_b; alpha += step_a;
                    // Each channel is shifted back by 8 and masked into its byte: alpha 65280
                    // (255<<8) shifted left 16 and masked gives 0xFF000000; blue needs no mask
                    // because >>>8 already drops its fraction.
                    grad[i] = ((alpha << 16)&0xff000000) | ((red << 8)& 0xff0000) | (green & 0xff00) | (blue >>> 8);
                }
            }
            return grad;
        } else { return null; }
    }

    public static Image loadImage(int index) {
        // An ID with no resource returns null without touching the cache fields.
        if (MainCanvas.themePack.find((short) index) != null) {
            switch (index) {
                // Only these six IDs have cache fields; a non-null field is returned at once, any
                // other ID is decoded on every call.
                case 74: if (headerImage != null) {  return headerImage; }   break;
                case 126: if (frameImage != null) {  return frameImage; }   break;
                case 130: if (tileImage != null) {  return tileImage; }   break;
                case 131: if (barImage != null) {  return barImage; }   break;
                case 132: if (shadowImage != null) {  return shadowImage; } break;
                case 133: if (stripeImage != null) {  return stripeImage; }   break;
                default:
                break;
            }

            Image img = null;
            byte[] imgBuf = MainCanvas.themePack.getResourceBytes((short) index);
            // A decode failure gives null, which is stored like any image, so a cached null makes
            // the next call try to decode again.
            try { img = Image.createImage(imgBuf, 0, imgBuf.length); } catch (Exception e) { img = null; }
            switch (index) {            // cache commonly used images
                case 74:   headerImage = img;
                break;
                case 126:   frameImage = img;
                break;
                case 130:   tileImage = img;
                break;
                case 131:   barImage = img;
                break;
                case 132:   shadowImage = img;
                break;
                case 133:   stripeImage = img;
                break;
                default:
                break;
            }
            return img;
        } else { return null; }
    }


    public static boolean isFileConnectionSupported() {
        try {
            return (System.getProperty (
                "microedition.io.file.FileConnection.version") != null);
        } catch (Exception e) {
            return false;
        }
    }


    /** draws a sunken panel over the full width at y, with an optional decoration image when neither filled nor disabled */
    public static void drawFramedPanel(Graphics g, int x, int y, int left, int width, int height, boolean filled, boolean disabled) {
        Image img = null;
        // The decoration image is loaded only for a plain panel; filled or disabled panels show
        // only colour.
        if (!filled && !disabled) {
            img = loadImage(126);
        }

        // The outer fill uses colour 124 and ignores x, so the panel always begins at screen
        // column 0.
        g.setClip(0, y, width, height);
        g.setColor(getThemeInt(124));
        g.fillRect(0, y, width, height);

        // The inner area is inset 2 px on every side; leaving the outer fill visible there forms
        // the frame.
        g.setClip(2, y+2, width - 4, height - 4);
        if (disabled) { g.setColor(getThemeInt(43)); } // grey bg
        else {
            // A panel that is disabled gets colour 43; one that is filled gets white; a plain one
            // gets colour 123.
            if (!filled) { g.setColor(getThemeInt(123)); }
            else { g.setColor(0xffffff); }
        }
        g.fillRect(2, y+2, width-4, height-4);

        // Resource 127 chooses a single image (0) or tiling (any other value); resource 128 gives
        // the anchor for the single image.
        int mode = getThemeInt(127);
        int anch = getThemeInt(128);
        if (img != null) {
            if (mode == 0) {
                // 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, and
                // each places the image at the matching inner corner; other anchors draw nothing.
                switch (anch) { // single image placed in the corner given by the anchor
                    case 20:
                        g.drawImage(img, 2, y+2, anch); return;
                    case 24:
                        g.drawImage(img, width-2, y+2, anch);  return;
                    case 36:
                        g.drawImage(img, 2, y+height-2, anch);  return;
                    case 40:
                        g.drawImage(img, width-2, y+height-2, anch);  return;
                    default:
                    break;
                }
            } else { // tile the image over the panel
                try {
                    int row = 0;
                    // Tiles the image row by row from the inner top-left corner, restarting
                    // columns as in tileBackground; the inner clip cuts off the overhang.
                    for (int col=0; col<500; col++){
                        g.drawImage(img, 2+col*img.getWidth(), y+2+row*img.getHeight(), Graphics.TOP|Graphics.LEFT);
                        if (col*img.getWidth() > (width-4)) { row++; col=-1; }
                        if (row*img.getHeight() > (height-4)) { break; }
                    }
                    return;
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }

    /** draws a full-width panel at y filled with the overlay colour and with rounded corners */
    public static void drawImagePanel(Graphics g, int x, int y, int left, int width, int height, Image img, int overlay, boolean hires) {
        // Same frame as drawFramedPanel, but the inner area takes the overlay colour passed in,
        // and no image is drawn.
        g.setClip(0, y , width, height);            // shadow rgn
        g.setColor(getThemeInt(124));
        g.fillRect(0, y , width, height);

        g.setClip(2, y+2, width - 4, height - 4);          // inner rgn
        g.setColor(overlay);
        g.fillRect(2, y+2, width-4, height-4);

        // Single-pixel lines paint the four inner corner pixels in the frame colour so the inner
        // area looks rounded; drawPanelCorners repeats these four points.
        g.setColor(getThemeInt(124));
        g.drawLine(2, y+2, 2, y+2);
        g.drawLine(2, y+height-4+1, 2, y+height-4+1);
        g.drawLine(width-4+1, y+2, width-4+1, y+2);
        g.drawLine(width-4+1, y+height-4+1, width-4+1, y+height-4+1);
    }

    /** draw corners of raised border to give rounded effect */
    public static void drawPanelCorners(Graphics g, int x, int y, int left, int width, int height) {
        // The points are (2, y+2), (2, y+height-3), (width-3, y+2) and (width-3, y+height-3), the
        // corners of the 2 px inset area.
        g.setColor(getThemeInt(124));
        g.drawLine(2, y+2, 2, y+2);
        g.drawLine(2, y+height-4+1, 2, y+height-4+1);
        g.drawLine(width-4+1, y+2, width-4+1, y+2);
        g.drawLine(width-4+1, y+height-4+1, width-4+1, y+height-4+1);
    }

    /** draws a double border with a highlighted top line */
    public static void drawBorder(Graphics g, int l, int r, int t, int b) {
        g.setColor(getThemeInt(51));  // border col
        // Two nested outlines, 1 and 2 px inside the box, give a 2 px border in colour 51.
        g.drawRect(l+1, t+1, r-l-2, b-t-2); g.drawRect(l+2, t+2, r-l-4, b-t-4);
        g.setColor(getThemeInt(50));
        // The top line of the outer outline is redrawn in colour 50 to highlight it.
        g.drawLine(l+1, t+1, r-1, t+1);
    }

    /** implement text wrap and return list of pieces to draw; a line feed breaks the line, breakchars are preferred break points */
    public static Vector wrapText(String text, Font font, int width, String breakchars, int maxLines) {
        Vector drawList = new Vector();
        int lineEnd = 1;

        // Any exception, such as a substring past the end, ends the loop and returns the lines
        // built so far.
        try {
            while (true) {
                // The previous line's length seeds the search for the next break; the first line
                // starts from 1 character.
                int charn = lineEnd;    // start from the previous line length
                if (text.equals("")) { return drawList; }
                lineEnd = text.indexOf("\n");
                // A line feed counts only when the text before it fits the width; otherwise the
                // line is wrapped by width as if there were no line feed.
                if (lineEnd > 0 && font.stringWidth(text.substring(0, lineEnd-1)) >= width) {
                    lineEnd = -1;
                }
                if (lineEnd == -1) {
                    if (charn <= text.length()) {
                        int step;
                        // The direction is chosen once: -1 shrinks from a prefix that is too wide,
                        // +1 grows a prefix that fits.
                        if (font.stringWidth(text.substring(0, charn)) > width) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        if (charn < text.length()) { // walk to the longest prefix that fits
                            do {
                                // Stops at the longest prefix that fits, the one where one more
                                // character would exceed the width; if none is found before the
                                // text ends, charn reaches the full length.
                                if ((font.stringWidth(text.substring(0, charn)) <= width)
                                        && (font.stringWidth(text.substring(0, charn+1)) > width)) {
                                    break;
                                }
                                charn = charn + step;
                            } while (charn != text.length());
                        }
                    } else {
                        charn = text.length();
                    }
                    lineEnd = charn;
                    // Without break characters the line is cut at the pixel limit, possibly
                    // mid-word; with them, it is cut just after the nearest break character at or
                    // before that limit.
                    if (!breakchars.equals("") && (charn < text.length())) {
                        // back to the previous break char, if any
                        int brk = charn;
                        do {
                            // With breakchars " " and the fitting prefix "hello wor", brk walks
                            // back to 6, the position after the space, so the line is "hello " and
                            // "world" starts the next one.
                            if (breakchars.indexOf(text.substring(brk-1, brk)) != -1) {
                                lineEnd = brk;
                                break;
                            }
                        } while (--brk != 0);
                    }
                }

                // Each piece is added as it is, so a line cut after a break character keeps that
                // character at its end.
                drawList.addElement(text.substring(0, lineEnd));
                if (lineEnd != text.length()) {
                    text = text.substring(lineEnd);
                    // Only one leading line feed is dropped, so a blank line between two line
                    // feeds becomes an empty piece.
                    if (text.substring(0, 1).equals("\n")) { text = text.substring(1); }   // skip the line feed
                } else { text = ""; }
            }
        } catch (Exception e) { return drawList; }
    }
    /** replaces every occurrence of oldValue with newValue */
    public static String replaceAll(String s, String oldValue, String newValue) {
        if (s == null) {
            return s;
        }
        String result = "";
        while (true) {
            // Works on the rest of the string after each match, so replaced text is never searched
            // again; replaceAll("a-b-c", "-", "+") gives "a+b+c".
            int index = s.indexOf(oldValue);
            if (index == -1) {
                return result + s;
            }
            String beforeOldValue = s.substring(0, index);
            s = s.substring(index + oldValue.length());
            result = result + beforeOldValue + newValue;
        }
    }

    public static void drawArrowLeft(Graphics g, int x, int y) {
        drawSpriteIcon(g, 69, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public static void drawArrowRight(Graphics g, int x, int y) {
        drawSpriteIcon(g, 68, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /** reads the string stored in record store "47", or null */
    public static String loadStoredString() {
        RecordStore rs = null;
        try {
            // The store is opened without create, so a store that doesn't exist throws and gives
            // null.
            rs = CalraRel.openRecordStore("47", false, "com.quavovia.Roshan.c");
            if (rs.getNumRecords() != 0) {
                // The first record added to a new store gets ID 1, which saveStoredString relies
                // on; the bytes are decoded with the platform default encoding, as getBytes
                // encoded them.
                return new String(rs.getRecord(1));
            }
        } catch (Exception e) { return null;
        } finally { MainCanvas.closeStore(rs); }
        return null;
	}

    /** stores the string as the single record of record store "47" */
    public static void saveStoredString(String text) {
        RecordStore rs = null;

        try {
            rs = CalraRel.openRecordStore("47", true, "com.quavovia.Roshan.c");
            byte[] b = text.getBytes();

            // The first save adds record 1; later saves overwrite it, so the store always holds
            // one record.
            if (rs.getNumRecords() == 0) { rs.addRecord(b, 0, b.length); return; } else { rs.setRecord(1, b, 0, b.length); }
        } catch (Exception e) { // ignore!
        } finally { MainCanvas.closeStore(rs); }
    }

    /** read one line from char stream; "" for an empty line, null at end of stream */
   private static synchronized String readLine(InputStreamReader reader) {
       StringBuffer line = new StringBuffer();
       int ch = -1;
       int before = -1;
       try {
           while (true) {
               before = ch;
               // read returns -1 at end of stream, which ends the line the same way a line feed
               // does.
               ch = reader.read();
               if ((ch == -1) || ((char) ch == '\n')) {
                   break;
               }
               // drop CRs so CRLF ends a line like LF
               if ((char) ch != '\r') {
                   before = ch;
                   line.append((char)ch);
               }
           }
       } catch (Exception e) { ch = before; }

       // An empty buffer is null only when the stream has ended; a bare line feed gives "", so
       // callers can tell a blank line from the end.
       if (line.length() == 0) {
           return (ch != -1) ? "" : null;
       }
       return line.toString();
   }


    /** replaces spaces with %20 */
    public static String encodeSpaces(String msg) {
       // Only the space character is encoded; "a b" becomes "a%20b".
       StringBuffer encoded = new StringBuffer();

        for (int i=0; i < msg.length(); i++) {
            char c = msg.charAt(i);

            switch (c) {
                case ' ':
                    encoded.append("%20");
                break;
                default:
                    encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /** splits string into an array of substrings separated by the marker */
    public static String[] split(String s, String marker) {
        int startIdx = 0;
        Vector pieces = new Vector();
        int idx = s.indexOf(marker);

        // Each piece runs from startIdx up to the next marker; with marker "," the string "a,b"
        // gives "a" first, then startIdx becomes 2 and the search stops.
        while (idx < s.length() && idx != -1) {
            pieces.addElement(s.substring(startIdx, idx));
            startIdx = idx + marker.length();
            idx = s.indexOf(marker, startIdx);
        }
        // The remaining tail is added as the last piece, so a string without the marker gives a
        // one-element array holding the whole string.
        pieces.addElement(s.substring(startIdx));

        String[] res = new String[pieces.size()];
        pieces.copyInto(res);
        return res;
    }

    /** replaces the first %s, if any, with value */
    public static String fillFirstPlaceholder(String target, String value) {
        if (value != null) {
            // Only the first %s is filled; fillFirstPlaceholder("id=%s&x", "7") gives "id=7&x",
            // and a null value returns target unchanged.
            int scanIdx = target.indexOf("%s", 0);
            if (scanIdx >= 0) { // replace placeholder
                return target.substring(0, scanIdx) + value  + target.substring(scanIdx+2, target.length());
            }
        }
        return target;
    }
    
    /** resolves a relative path (with or without leading '/') against base; full http URLs are returned unchanged */
    public static String resolveUrl(String target, String base) {
        if (!target.startsWith("http")) {    // must be relpath, else assume full
            if (base.endsWith("/")) {
                if (target.startsWith("/")) {
                    target = base + target.substring(1, target.length());
                } else { target = base + target; }    // simple rel path
            } else if (!target.startsWith("/")) {
                target = base + "/" + target;
            } else {
                target = base + target;
            }
        }
        return target;
    }

    /** resolves a relative url against the app's base url and fills fillIn into the first %s placeholder */
    public static String resolveUrlWithBase(String url, String fillIn) {
        // The check here is the same as in resolveUrl, which leaves an absolute URL unchanged
        // either way.
        if (!url.startsWith("http")) {
            url = resolveUrl(url, MainCanvas.avatarUrl);
        }
        if (fillIn != null) { // fill val into placeholder
            url = UiUtils.fillFirstPlaceholder(url, fillIn);
        }
        return url;
    }


    /** integer division rounded up when the remainder is positive */
    public static final int divideCeil(int x, int y){
        // Negative remainders round toward zero: 7/2 gives 4 but -7/2 gives -3; y of 0 throws
        // ArithmeticException.
        return (((x % y) > 0) ? ((x / y) + 1) : (x / y));
    }


    /** splits markup from the reader into tag and text tokens */
    public static Vector readTokens(InputStreamReader isr) {
        int start = 0;
        int end;
        String tagOpen = "<";
        String tagClose = ">";
        String pending = "", strLine;
        Vector tokens = new Vector();

        // Lines are trimmed before parsing, so leading and trailing spaces inside text spread over
        // lines are lost.
        while ((strLine = readLine(isr)) != null) {
            strLine = strLine.trim();
            if (strLine.length() == 0) {    // skip empty lines
                continue;
            }
            // A tag or text left open from the previous line is joined to this one with a single
            // space.
            if (pending.length()>0) { pending += " ";     // for multiline tags
            }
            while (true) {                             // parse line for tokens
                // Text before a '<', together with any text carried from earlier lines, becomes a
                // token, then pending holds "<" so the tag can be rebuilt.
                end = strLine.indexOf(tagOpen, start);
                if (end != -1) {  // add text before token to data
                    String token = pending + strLine.substring(start, end);
                    if (token.length()>0) { tokens.addElement(token);    // create token
                    }
                    // For the line "hi <b>x" this step adds "hi " and leaves "b>x", the next step
                    // adds "<b>", and "x" is carried to the next line or the final token.
                    pending = tagOpen;
                    strLine = strLine.substring(end+1);
                }
                // Up to and including the next '>' is appended to the pending "<" to form a whole
                // tag token.
                end = strLine.indexOf(tagClose, start);
                if (end != -1) {
                    String token = pending + strLine.substring(start, end+1);
                    if (token.length()>0) {
                        tokens.addElement(token);    // create token
                    }
                    pending= ""; // reset token buffer
                    strLine = strLine.substring(end+1);
                }
                if ((strLine.indexOf(tagOpen) == -1) && (strLine.indexOf(tagClose) == -1)) { break;
                }
            }
            // Whatever is left of the line stays pending, so a tag or text spanning lines becomes
            // one token.
            pending += strLine; // for multiline
        }
        // Text still pending at end of stream becomes the last token, even an unclosed tag.
        if (pending.length()>0) { tokens.addElement(pending);
        }
        return tokens;
    }


    /**
     * Given a token string like [div background="red" width="170" height="30"] create a vector of its space separated
     * parts, keeping quoted values that contain spaces together
     */
    public static Vector parseAttributes(String tags) {
        int count = 0; // quotes seen so far
        Vector parts = new Vector(1);
        String quot = "\"";
        String part = "";

        // strip the tag brackets and spaces after '='
        tags = replaceAll(tags, "= ", "=");
        tags = replaceAll(tags, "<", "");
        tags = replaceAll(tags, "/>", ">");
        tags = replaceAll(tags, ">", "");

        // wordNum counts space-separated words from 1; each pass of the outer loop reads one word.
        int wordNum = 1;
        while (true) {
            // resume from the space before the previous word
            int last = -1;
            int pos = 1;
            // For later words the search starts from scanIndex, the space before the previous
            // word, so each pass moves one space further on; for the first word scanIndex is set
            // to -1 before use, so its earlier value doesn't matter.
            if (wordNum > 1) {
                pos = wordNum - 1;
                last = scanIndex;
            }
            String word;
            while (true) {
                scanIndex = last;
                int end = tags.indexOf(' ', last + 1);
                // The inner loop moves from space to space until pos reaches wordNum; with no
                // further space it returns null, ending the outer loop.
                if (wordNum == pos) {
                    if (end == -1) {
                        word = tags.substring(last + 1, tags.length());
                    } else {
                        word = tags.substring(last + 1, end);
                    }
                    break;
                }
                if (end == -1) {
                    word = null;
                    break;
                }
                last = end;
                pos++;
            }

            if (word == null) {
                break;
            }

            // count the quotes in this word
            int quotes = 0;
            int tpos = 0;
            // Counts every quote in the word; the running count is odd while a quoted value is
            // still open.
            do {
                tpos = word.indexOf(quot, tpos);
                if (tpos == -1) {
                    break;
                }
                tpos = tpos + quot.length();
                quotes = quotes + 1;
            } while (tpos != word.length());
            count = count + quotes;

            // Words inside an open quote are joined back with one space: "background=\"red" and
            // "big\"" become "background=\"red big\"".
            if (part.length() > 0) {
                word = part + " " + word;
            }
            part = word;
            // With tags "<div background=\"red big\" width=\"1\">" the parts are "div",
            // "background=\"red big\"" and "width=\"1\""; a quote never closed leaves its words
            // out of the result.
            if (count % 2 == 0) { // quotes balanced, part complete
                parts.addElement(part);
                part = "";
            }

            wordNum = wordNum + 1;
        }
        return parts;
    }
    
    /** formats time as h:mm AM/PM */
    public static String formatTime(Calendar cal) {
        int hours = cal.get(cal.HOUR);
        int mins = cal.get(cal.MINUTE);
        int amPm = cal.get(cal.AM_PM);
        // HOUR runs 0 to 11, so midnight and noon show as 12; 13:05 gives "1:05 PM".
        if (hours == 0) {
            hours = 12;
        }
        return hours + ":" + ((mins < 10) ? "0" + mins : "" + mins) + " " + ((amPm == cal.AM) ? "AM" : "PM");
    }
    
    
    /** directory part of url; falls back to the app's base url when the first 43 chars don't match it */
    public static String getBaseUrl(String url) {
        
        boolean ssl = false;
        
        if (url==null)
            return "";
        
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            ssl = true;
        }
        
        if (url.length()==0)
            return "";
        
        int ind = url.lastIndexOf('/');
        
        if (ind == -1) {
            url = url + "/";
        } else {
            url = url.substring(0,ind+1);
        }
        
        if (ssl)
            url = "https://" +url;
        else
            url = "http://" +url;        
        
        // regionMatches fails when either string has fewer than 43 characters, so short URLs
        // always fall back to MainCanvas.avatarUrl.
        if (url.regionMatches(false, 0, MainCanvas.avatarUrl, 0, 43)) {
            return url;
        } else
            return MainCanvas.avatarUrl;
    }
    
    /** converts colour name or hex value to actual colour, white for null */
    public static int parseColor(String v) {
        int col = 0xffffff; // white

        if (v != null) {
            v = v.toLowerCase();

            if (v.equals("black")) { col = 0x0;
            } else if (v.equals("blue")) { col = 0x000000ff;
            } else if (v.equals("cyan")) { col = 0x0000ffff;
            } else if (v.equals("gray") || v.equals("grey")) { col = 0x00808080;
            } else if (v.equals("green")) { col = 0x0000ff00;
            }  else if (v.equals("magenta")) { col = 0x00ff00ff;
            } else if (v.equals("red")) { col = 0x00ff0000;
            } else if (v.equals("white")) { col = 0x00ffffff;
            } else if (v.equals("yellow")) { col = 0x00ffff00;
            } else {
                // A leading "#" or "0x" is stripped only when something follows it; "#ff0000"
                // gives 0xff0000.
                if (v.startsWith("#") && v.length() != 1) { v = v.substring(1);
                }
                if (v.startsWith("0x") && v.length() != 2) { v = v.substring(2);
                }
                // Any other text must be valid hex, or Integer.parseInt throws
                // NumberFormatException to the caller.
                col = Integer.parseInt(v, 16);
            }
        }
        return col;
    }

    /** deletes every cached record store listed in the store index, then saves the emptied index */
    public static boolean clearImageCache() {
        // Holding the index lock keeps others from changing it while its keys are enumerated and
        // it is cleared.
        synchronized(MainCanvas.imageCache) { // keep during iteration
            Object key;
            Enumeration keys = MainCanvas.imageCache.keys();

            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                try {
                    // Index values are record store names; a store that can't be deleted is
                    // skipped and the rest are still tried.
                    CalraRel.deleteRecordStore(MainCanvas.imageCache.get(key).toString(), "com.quavovia.Roshan.c");
                } catch (Exception e) { }
            }
            MainCanvas.imageCache.clear();
            // The monitor is reentrant, so saveRecordIndex can take the same lock while it is
            // already held here; the emptied index is what it writes.
            saveRecordIndex();
        }
        return true;
    }

    /** rewrites the store index into record store "40", one key/value record per entry */
    public static void saveRecordIndex() {
        synchronized(MainCanvas.imageCache) {
            RecordStore rs = null;
            try {
                // Deleting first means the store is rebuilt from scratch, so removed entries leave
                // no old records behind; a missing store is ignored.
                CalraRel.deleteRecordStore("40", "com.quavovia.Roshan.c");
            } catch (Exception e) {}
            try {
                rs = CalraRel.openRecordStore("40", true, "com.quavovia.Roshan.c");
                Object key;
                Enumeration keys = MainCanvas.imageCache.keys();
                ByteArrayOutputStream bytes;
                DataOutputStream out;
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    // Each record holds the key's toString and then the value's toString as two
                    // UTF strings, in that order.
                    out.writeUTF(key.toString());
                    out.writeUTF(MainCanvas.imageCache.get(key).toString());

                    out.flush();
                    out.close();
                    rs.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
            } catch (Exception err) {
            } finally{ MainCanvas.closeStore(rs); }
        }
    }

    /** caches an entry in its own record store; returns false only when the store is full */
    public static synchronized boolean saveEntry(int type, String name, String aliases, String source, byte[] data) {
        Image img = null;
        RecordStore rs = null;
        DataOutputStream out = null;
        Image[] frames = null;
        ByteArrayOutputStream bytes = null;
        try {
            // The payload is decoded before anything is written, so one that doesn't decode throws
            // and reaches the generic catch. Type 0 (an alias) has no payload.
            switch (type) {
                case 1:
                case 2:
                    img = Image.createImage(data, 0, data.length);
                    break;
                case 3:
                    frames = MainCanvas.parseImageArray(data);
                    break;
                case 4:
                    img = (Image) MainCanvas.parseImageBundle(data)[0];
                    break;
                default:
                    break;
            }
            CachedEntry entry = new CachedEntry(type, name, aliases, source, img, frames, data);
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Layout: int type, UTF name, UTF aliases, then for types 1 to 4 UTF source, int length and
            // the raw bytes; loadEntry reads the same order.
            switch (entry.type) {
                case 0:
                    out.writeInt(entry.type);
                    out.writeUTF(entry.name);
                    out.writeUTF(entry.aliases);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    out.writeInt(entry.type);
                    out.writeUTF(entry.name);
                    out.writeUTF(entry.aliases);
                    out.writeUTF(entry.source);
                    out.writeInt(data.length);
                    out.write(data);
                    break;
                default:
                    break;
            }
            out.flush();
            data = bytes.toByteArray();
            // Type 0 (an alias) is keyed by its alias and the others by name, under "e" plus that key;
            // loadEntry always uses "e" plus its argument, so a type 0 entry is found by its alias.
            if (type == 0) {
                rs = CalraRel.openRecordStore("e" + aliases, true, "com.quavovia.Roshan.c");
            } else {
                rs = CalraRel.openRecordStore("e" + name, true, "com.quavovia.Roshan.c");
            }
            // The store keeps one record: record 1 is overwritten when present, otherwise it is
            // added.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            // Any other failure, including a payload that won't decode, skips the write and still
            // returns true, so callers can detect only a full store.
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            if (bytes != null) {
                try {
                    bytes.close();
                } catch (Exception ex) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {}
            }
            MainCanvas.closeStore(rs);
        }
        return true;
    }

    /** reads a cached entry back from its record store, or null */
    public static synchronized CachedEntry loadEntry(String id) {
        DataInputStream in = null;
        RecordStore rs = null;
        ByteArrayInputStream bytes = null;
        CachedEntry entry;
        try {
            // Opened without create, so an unknown id throws and the method returns null.
            rs = CalraRel.openRecordStore("e" + id, false, "com.quavovia.Roshan.c");
            bytes = new ByteArrayInputStream(rs.getRecord(1));
            in = new DataInputStream(bytes);
            entry = new CachedEntry();
            int type = in.readInt();
            // Reads the fields in the order saveEntry writes them and decodes the payload by type;
            // an unknown type returns an entry with only default fields set.
            switch (type) {
                case 0:
                    entry.type = type;
                    entry.name = in.readUTF();
                    entry.aliases = in.readUTF();
                    break;
                case 1:
                case 2:
                    {
                        entry.type = type;
                        entry.name = in.readUTF();
                        entry.aliases = in.readUTF();
                        entry.source = in.readUTF();
                        int len = in.readInt();
                        byte[] buf = new byte[len];
                        in.read(buf, 0, len);
                        entry.image = Image.createImage(buf, 0, len);
                        break;
                    }
                case 3:
                    {
                        entry.type = type;
                        entry.name = in.readUTF();
                        entry.aliases = in.readUTF();
                        entry.source = in.readUTF();
                        int len = in.readInt();
                        byte[] buf = new byte[len];
                        in.read(buf, 0, len);
                        entry.dataFrames = MainCanvas.parseImageArray(buf);
                        break;
                    }
                case 4:
                    {
                        entry.type = type;
                        entry.name = in.readUTF();
                        entry.aliases = in.readUTF();
                        entry.source = in.readUTF();
                        int len = in.readInt();
                        byte[] buf = new byte[len];
                        in.read(buf, 0, len);
                        entry.image = (Image) MainCanvas.parseImageBundle(buf)[0];
                        // Only type 4 keeps the raw bytes in the entry besides the decoded image.
                        entry.data = buf;
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            // Any read or decode failure gives null rather than a partly filled entry.
            return null;
        } finally {
            if (bytes != null) {
                try {
                    bytes.close();
                } catch (Exception ex) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {}
            }
            MainCanvas.closeStore(rs);
        }
        return entry;
    }


    public static int colorForCode(int colCode) {
        // Codes outside 0, 1 and 3 to 7, including 2, fall to the default red.
        switch (colCode) {
            case 0: return 0x086834;
            case 1: return 0x406AC0;
            case 3: return 0xFF7300;
            case 4: return 0xFCC504;
            case 5: return 0x993300;
            case 6: return 0x000000;
            case 7: return 0x9F9F9F;
            default: return 0xFF0000; // red for unknown codes

        }
    }

    /** number of leading chars of s that fit into pixelSpace, or -1 for null */
    public static final int charsThatFit(String s, int pixelSpace, Graphics g) {
        if (s!=null) {
            int fit = g.getFont().stringWidth(s);   // px width if just one line
            int partWidth;
            if (fit > pixelSpace) {
                // first guess from the width ratio
                fit = (((pixelSpace / fit) * s.length()));
                // When the string is too wide and pixelSpace is not negative, the integer quotient
                // is 0, so the guess is 0 and this branch grows it one character at a time.
                if (g.getFont().stringWidth(s.substring(0, fit)) <= pixelSpace) {
                    do { fit++;
                    } while (g.getFont().stringWidth(s.substring(0, fit)) <= pixelSpace);
                    // The loop stops at the first length that is too wide; one back is the longest
                    // prefix that fits.
                    fit--; // back off to the last fitting length
                } else {
                    do {
                        fit--;
                        partWidth = g.getFont().stringWidth(s.substring(0, fit));
                    } while (partWidth <= pixelSpace);
                    fit++;
                }
            } else { fit = s.length(); }
            return fit;
        } else { return -1; }
    }

    /** cuts s so that it fits into pixelSpace together with trailing dots */
    public static final String truncateWithEllipsis(String s, int pixelSpace, Graphics g) {
        if (s!=null) {
            int fullWidth = g.getFont().stringWidth(s);  // px width if just one line
            if (fullWidth > pixelSpace) {
                // width taken by the dots
                int dots = (g.getFont().getStyle() == Font.STYLE_BOLD) ? MainCanvas.boldEllipsisWidth : MainCanvas.ellipsisWidth;
                // Proportional first guess: with pixelSpace 50, dots 10, 20 characters and a width
                // of 100, charn is 40*20/100 = 8.
                int charn = ((pixelSpace - dots) * s.length()) / fullWidth; // first guess
                int strlen = s.length();

                if (g.getFont().stringWidth(s.substring(0, charn)) + dots > pixelSpace) {
                    while ((--charn > 0) && (g.getFont().stringWidth(s.substring(0, charn)) + dots > pixelSpace)) { }
                    return s.substring(0, charn).concat("...");
                }
                // Grows the prefix until adding one more character would overflow with the dots,
                // then returns the prefix before that plus "...".
                while (++charn <= strlen) {
                    if (g.getFont().stringWidth(s.substring(0, charn)) + dots > pixelSpace) {
                        return s.substring(0, charn-1).concat("...");
                    }
                }
                return s.substring(0, strlen).concat("...");
            } else { return s; }
        } else { return null; }
    }

    /**
     * Repeats the static initializer: calls CalraRel.classLoaded again and sets scanIndex back to
     * -1.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.quavovia.Roshan.c");
        scanIndex = -1;
    }

    /**
     * Drops the same images as releaseImages and sets scanIndex to 0; parseAttributes resets it to
     * -1 on its first word, so this value is never read.
     */
    public static void staticSuperCleaningRoutine() {
        shadowImage = null;
        iconSheet = null;
        scanIndex = 0;
        barImage = null;
        frameImage = null;
        headerImage = null;
        tileImage = null;
        stripeImage = null;
    }
}
