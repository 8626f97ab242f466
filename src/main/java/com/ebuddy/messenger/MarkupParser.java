/*
 * Splits a text with inline markup into parts to measure and draw: a backtick, a style letter
 * (b bold, i italic, u underlined) and the text up to the next backtick make one styled part;
 * the text between tags is plain. "`bAll` friends" gives bold "All" and plain " friends".
 */
package com.ebuddy.messenger;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MarkupParser {
    private final String text;

    public MarkupParser(String text) {
        this.text = text;
    }

    /**
     * Returns the parts as pairs of Font and String, in order; with plain set, tagged parts keep
     * the plain font.
     */
    public Object[] parse(boolean plain) {
        Vector parts = new Vector();
        int i = 0;
        while (i < text.length()) {
            int tag = text.indexOf('`', i);
            if (tag < 0) {
                tag = text.length();
            }
            if (tag > i) {
                parts.addElement(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                parts.addElement(text.substring(i, tag));
            }
            if (tag + 1 >= text.length()) {
                break;
            }
            int end = text.indexOf('`', tag + 2);
            if (end < 0) {
                end = text.length();
            }
            char style = plain ? ' ' : text.charAt(tag + 1);
            parts.addElement(Font.getFont(Font.FACE_SYSTEM, style == 'b' ? Font.STYLE_BOLD
                    : style == 'i' ? Font.STYLE_ITALIC : style == 'u' ? Font.STYLE_UNDERLINED
                    : Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            parts.addElement(text.substring(tag + 2, end));
            i = end + 1;
        }
        Object[] result = new Object[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
