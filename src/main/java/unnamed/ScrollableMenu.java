/*
 * Builds and draws a scrolling form screen whose rows are CachedEntry objects in entries. Each
 * row's type code decides how it is drawn, how tall it is and whether it can take the selection.
 * The constructor fills entries according to screenType, wrapping long text into several type-2
 * rows. It then measures from the top to set scrollStart and scrollEnd and picks a first
 * selectable row. selectNext, selectPrevious, scrollUp and scrollDown move selectedIndex and the
 * visible window, and paint redraws from those fields. The heights layoutEntry uses must match
 * what the draw methods return, or the window falls out of step with what is drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import calrarel.CalraRel;

/**
 * Nearly every public method is synchronized on the menu, so paint and the key handlers never
 * interleave their reads and writes of the scroll fields and entries.
 */
public final class ScrollableMenu {
    /**
     * Static, so it is shared by every menu. drawImageRow and the screenType 30 constructor read
     * resource bytes from it, so it must be set before either runs; staticSuperCleaningRoutine
     * clears it.
     */
    public static ChatItem signUpData;

    /**
     * One colour per pixel row of the title band, so its length equals topOffset; paint draws the
     * band one line per entry.
     */
    private int[] lineColors;

    private String title;

    /**
     * Height of the title band. The list area begins below it, and every layout pass starts with
     * canvasHeight minus this value as the space available.
     */
    private int topOffset;

    /**
     * Scratch array rebuilt on every drawButtonRow call, holding one colour per inner line of a
     * button row.
     */
    private int[] gradientColors;

    /**
     * Font height plus 4; the height of type-5 button rows.
     */
    private int largeRowHeight;

    /**
     * Font height plus 2; used by text and link rows and by scrollDown's overflow estimate.
     */
    private int rowHeight;

    /**
     * Font height plus 2; used by option rows, drop-down rows and their choice lists, and the
     * caption part of image rows.
     */
    private int lineHeight;

    /**
     * Font height plus 2; used by checkbox rows.
     */
    private int checkRowHeight;

    /**
     * Index into entries of the highlighted row. Normally written through setSelectedIndex, which
     * also moves the window; refreshValues sometimes writes it directly.
     */
    private int selectedIndex;

    /**
     * Index of the first entry in the visible window; top-down painting starts here.
     */
    private int scrollStart;

    /**
     * Index of the last entry in the visible window; bottom-up painting starts here and works
     * upward.
     */
    private int scrollEnd;

    /**
     * 0 lays rows out from the top at scrollStart. Any other value lays them out upward from
     * scrollEnd, so the last visible row sits at the bottom of the screen.
     */
    private int scrollMode;

    /**
     * Length of the per-paint arrays that record drop-down rows. It stays 0 unless the constructor
     * adds a drop-down (screens 52 and 57 set it to 1), so the number of type-12 rows must not
     * exceed it.
     */
    private int extraSlots;

    /**
     * Height of the image decoded from resource 3. The screen 30 constructor sets it and
     * drawImageRow refreshes it; layoutEntry and bottom-up painting read it.
     */
    private int imageHeight;

    /**
     * Field initialisers run before the constructor body, so this reads the canvas width at
     * construction time; a 240-wide canvas gives 234.
     */
    private int wrapWidth = MainCanvas.canvasWidth - 6;

    /**
     * Width of row boxes, which run from x 4 to 4 + contentWidth; a 240-wide canvas gives 214.
     */
    private int contentWidth = wrapWidth - 20;

    /**
     * Rows in display order, each a CachedEntry. It is public, so callers can read or replace rows
     * directly.
     */
    public Vector entries = new Vector();

    /**
     * Chooses which rows the constructor builds and how the first selection is picked.
     */
    public int screenType;

    public final synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Draws a drop-down row at y: a closed box with the current choice and an arrow icon. When the
     * row is both selected and open (showExpanded), it also draws the list of choices. A non-zero
     * width replaces contentWidth for the box and list widths. The list opens downward when y is
     * in the top half of the canvas and upward otherwise, so it stays on screen. Returns
     * lineHeight + 2, the step layoutEntry uses for type 12.
     */
    private int drawDropDownRow(Graphics g, int x, int y, boolean isSelected, Vector choices, int currentPos, boolean showExpanded, int width) {
        int boxRight = 0;
        if (width != 0) {
            boxRight = width;
        } else {
            boxRight = contentWidth;
        }
        // Boxes start at x 4, so the right edge is 4 plus the chosen width.
        boxRight = 4 + boxRight;
        UiUtils.drawFilledBox(g, 4, boxRight, y, y + lineHeight, UiUtils.getThemeInt(49), UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
        // A closed, selected row gets the selection border; an open one is marked by its list
        // instead.
        if (isSelected && (showExpanded == false)) {
            UiUtils.drawBorder(g, 4, 4 + contentWidth, y, y + lineHeight);
        }
        // The arrow icon is hidden only while this row's list is open.
        if ((showExpanded == false) || (isSelected == false)) {
            UiUtils.drawSpriteIcon(g, 69, boxRight - 12, y, 20);
        }
        // Face 64, style 0 and size 8 are the MIDP constants for a proportional, plain, small
        // font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtils.getThemeInt(47));
        // A negative currentPos leaves the closed box without text.
        if (currentPos >= 0) {
            g.drawString(UiUtils.truncateWithEllipsis(((ChatItem) choices.elementAt(currentPos)).label, contentWidth, g), 0 + 8, y + 2, g.TOP | g.LEFT);
        }
        if ((showExpanded == true) && (isSelected == true)) {
            int listTop = y + lineHeight;
            int visibleCount = 0;
            // Downward case: count the whole rows that fit between this row and the canvas bottom.
            // For example, canvasHeight 320, lineHeight 16 and y 100 give (320 - 16 - 100) / 16 =
            // 12 rows, starting at y 116.
            if (y <= MainCanvas.canvasHeight / 2) {
                visibleCount = (MainCanvas.canvasHeight - lineHeight - y) / lineHeight;
            } else {
                // Upward case: count the rows that fit between contentTop and y, and start
                // the list that many rows above y so it ends at the row. For example, y 240,
                // contentTop 20 and lineHeight 16 give 13 rows starting at y 240 - 208 = 32.
                visibleCount = (y - (MainCanvas.contentTop)) / lineHeight;
                listTop = y - (visibleCount * lineHeight);
            }
            int firstVisible = 0;
            int lastVisible = 0;
            // Pick the window of choices so the current one is visible. Going downward, it stays
            // at the top until currentPos passes the rows that fit, and then it ends at
            // currentPos. For example, with 12 rows from y 116 and currentPos 15, 16 > 12, so
            // choices 4 to 15 are shown, capped at the last choice.
            if (y <= MainCanvas.canvasHeight / 2) {
                if (currentPos + 1 <= (MainCanvas.canvasHeight - listTop) / lineHeight) {
                    firstVisible = 0;
                    if ((visibleCount - 1) > (choices.size() - 1)) {
                        lastVisible = choices.size() - 1;
                    } else {
                        lastVisible = visibleCount - 1;
                    }
                } else {
                    firstVisible = currentPos + 1 - visibleCount;
                    if ((firstVisible + visibleCount - 1) > (choices.size() - 1)) {
                        lastVisible = choices.size() - 1;
                    } else {
                        lastVisible = firstVisible + visibleCount - 1;
                    }
                }
            } else {
                // Upward case: one row is given up and the window ends at currentPos, starting at
                // 0 when currentPos is near the start. For example, 13 rows and currentPos 5 give
                // choices 0 to 12, capped at the last choice.
                visibleCount--;
                if ((currentPos - visibleCount) >= 0) {
                    firstVisible = currentPos - visibleCount;
                } else {
                    firstVisible = 0;
                }
                if ((firstVisible + visibleCount) > (choices.size() - 1)) {
                    lastVisible = choices.size() - 1;
                } else {
                    lastVisible = firstVisible + visibleCount;
                }
            }
            int rowY = listTop;
            // Total list height, used for the frame and for placing the lower arrow.
            int totalHeight = lineHeight * (lastVisible - firstVisible + 1);
            int i = firstVisible;
            while (i <= lastVisible) {
                // The current choice gets its own fill and text colours so it stands out from the
                // others.
                if ((i) == currentPos) {
                    g.setColor(UiUtils.getThemeInt(55));
                } else {
                    g.setColor(UiUtils.getThemeInt(54));
                }
                if (width != 0) {
                    g.fillRect(4, rowY, width, lineHeight);
                } else {
                    g.fillRect(4, rowY, contentWidth, lineHeight);
                }
                if ((i) != currentPos) {
                    g.setColor(UiUtils.getThemeInt(57));
                } else {
                    g.setColor(UiUtils.getThemeInt(56));
                }
                // Choice text starts at x 20 and is cut to contentWidth - 16 with an ellipsis.
                g.drawString(UiUtils.truncateWithEllipsis(((ChatItem) choices.elementAt((i))).label, contentWidth - 4 - 12, g), 20, rowY + 2, g.TOP | g.LEFT);
                // Choices marked dotted get a dashed rule along their bottom pixel row: 3-pixel
                // dashes every 5 pixels from x 4 up to contentWidth + 4, with at most 100 dashes.
                if (((ChatItem) choices.elementAt((i))).dotted == true) {
                    int dotX = 4;
                    int count = 0;
                    while (count < 100) {
                        if ((dotX + 3) <= (contentWidth + 4)) {
                            count++;
                            g.setColor(UiUtils.getThemeInt(58));
                            g.drawLine(dotX, rowY + lineHeight - 1, dotX + 3, rowY + lineHeight - 1);
                        } else {
                            break;
                        }
                        dotX = dotX + 5;
                    }
                }
                rowY = rowY + lineHeight;
                i++;
            }
            g.setColor(UiUtils.getThemeInt(55));
            if (width != 0) {
                g.drawRect(4, listTop, width, totalHeight);
            } else {
                g.drawRect(4, listTop, contentWidth, totalHeight);
            }
            // The drawArrowRight mark shows that choices before firstVisible are hidden. It goes
            // near the list top when the list opens upward, otherwise just below the closed row.
            if (firstVisible > 0) {
                int arrowX = 0;
                if (width != 0) {
                    arrowX = width - 10;
                } else {
                    arrowX = contentWidth - 10;
                }
                int arrowY = 0;
                if (y > MainCanvas.canvasHeight / 2) {
                    arrowY = listTop + 2;
                } else {
                    arrowY = y + 18;
                }
                UiUtils.drawArrowRight(g, arrowX, arrowY);
            }
            // The drawArrowLeft mark shows that choices after lastVisible are hidden; it is placed
            // 12 pixels above the list's bottom edge or above the closed row.
            if (lastVisible < choices.size() - 1) {
                int arrowX = 0;
                if (width != 0) {
                    arrowX = width - 10;
                } else {
                    arrowX = contentWidth - 10;
                }
                int arrowY = 0;
                if (y > MainCanvas.canvasHeight / 2) {
                    arrowY = y - 12;
                } else {
                    arrowY = listTop + totalHeight - 12;
                }
                UiUtils.drawArrowLeft(g, arrowX, arrowY);
            }
        }
        return lineHeight + 2;
    }

    /**
     * Draws the framed list area, the visible rows, the drop-down rows, the scroll marks and
     * finally the title band. Drop-down rows are only reserved during the row pass and drawn
     * afterward, so an open list is painted over the rows that follow it. The title band is drawn
     * last, with its own clip, so rows that start above topOffset in bottom-up mode are covered.
     */
    public final synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        UiUtils.drawFramedPanel(g, 0, topOffset, (2), MainCanvas.canvasWidth, MainCanvas.canvasHeight - topOffset, false, false);
        // Clipping to the inside of the 2-pixel frame keeps rows that spill past the edges from
        // drawing over it.
        g.setClip((2), topOffset + (2), MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight - topOffset - 4);
        if (scrollMode != 0) {
            // Lay out from the bottom up, ending at the last visible entry.
            int y = MainCanvas.canvasHeight - largeRowHeight - 4;
            int index = scrollEnd;
            // dropDownRows holds the entry indexes of drop-down rows met during the pass, and dropDownYs
            // holds their y positions; both have extraSlots slots.
            int[] dropDownRows = new int[extraSlots];
            int[] dropDownYs = new int[extraSlots];
            int dropDownCount = 0;
            while (y >= 0 && index >= 0) {
                CachedEntry entry = (CachedEntry) entries.elementAt(index);
                switch (entry.type) {
                    case 0:
                    case 1:
                    case 3:
                    // These option-style row types share drawOptionRow, which uses the type to
                    // choose between plain, masked, labelled and indented variants.
                    case 9: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y -= drawOptionRow(g, entry.type, entry.text, entry.label, y, selected);
                        break;
                    }
                    case 2:
                        y -= drawTextRow(g, entry.caption, y);
                        break;
                    case 4:
                        // Type 4 is a 3-pixel spacer with nothing drawn.
                        y -= 3;
                        break;
                    case 5: {
                        boolean selected = false;
                        if (index == getSelectedIndex()) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                        y -= drawButtonRow(g, entry.caption, 6, y, selected);
                        break;
                    }
                    case 6: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y -= drawCheckboxRow(g, entry.caption, 6, y, selected, entry.flagged, entry.checked);
                        break;
                    }
                    case 10: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y -= drawLinkRow(g, entry.caption, 6, y, selected);
                        break;
                    }
                    // Drop-down rows only reserve lineHeight + 2 here. Their index and y are saved
                    // so the second pass can draw them on top.
                    case 12:
                        dropDownYs[dropDownCount] = y;
                        y -= lineHeight + 2;
                        dropDownRows[dropDownCount] = index;
                        dropDownCount++;
                        break;
                    case 15:
                        y -= drawImageEntry(g, null, 6, y);
                        break;
                    case 16: {
                        boolean selected = false;
                        // The image row is drawn imageHeight above y, and y then moves up another
                        // lineHeight. The height drawImageRow returns is not used in this
                        // direction.
                        y -= imageHeight;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        drawImageRow(g, entry.text, y, selected);
                        y -= lineHeight;
                        break;
                    }
                }
                index--;
            }
            // Drop-down lists are drawn last; an open, selected one goes on top of everything.
            int openSlot = -1;
            // A slot holding 0 counts as unused and ends the pass, so a drop-down at entry 0 would
            // never be drawn.
            for (int n = 0; n < dropDownRows.length; n++) {
                CachedEntry ce = (CachedEntry) entries.elementAt(dropDownRows[n]);
                if ((dropDownRows[n]) == 0) {
                    break;
                }
                // Closed or unselected drop-downs are drawn in place. The selected open one is
                // only remembered, so it can be drawn after all the others.
                if (((dropDownRows[n]) != getSelectedIndex()) || (ce.checked == false)) {
                    int posY = dropDownYs[n];
                    boolean selected = false;
                    if ((dropDownRows[n]) == getSelectedIndex()) {
                        selected = true;
                    }
                    drawDropDownRow(g, 4, posY, selected, ce.choices, ce.selectedIndex, ce.checked, ce.boxWidth);
                } else {
                    openSlot = n;
                }
            }
            // Drawing the open list last puts it on top of every other row.
            if (openSlot != -1) {
                CachedEntry ce = (CachedEntry) entries.elementAt(dropDownRows[openSlot]);
                int posY = dropDownYs[openSlot];
                boolean selected = false;
                if ((dropDownRows[openSlot]) == getSelectedIndex()) {
                    selected = true;
                }
                drawDropDownRow(g, 4, posY, selected, ce.choices, ce.selectedIndex, ce.checked, ce.boxWidth);
            }
            // Scroll marks appear only when the upward pass ran past the top. Sprite 68 goes at
            // the top right, and sprite 69 goes at the bottom right while scrollEnd is not the
            // last entry.
            if (y < 0) {
                if (scrollStart >= 0) {
                    UiUtils.drawSpriteIcon(g, 68, MainCanvas.canvasWidth - (2) - 12, topOffset + (2), 20);
                }
                if (scrollEnd != getEntryCount() - 1) {
                    UiUtils.drawSpriteIcon(g, 69, MainCanvas.canvasWidth - (2) - 12, MainCanvas.canvasHeight - (2) - 12, 20);
                }
            }
        } else {
            // Top-down mode: rows start at the top of the list area, which is topOffset.
            int y = topOffset;
            int index = scrollStart;
            int[] dropDownRows = new int[extraSlots];
            int[] dropDownYs = new int[extraSlots];
            int dropDownCount = 0;
            // Rows are drawn until y passes the canvas bottom, so the last one may be partly
            // clipped.
            while (y <= MainCanvas.canvasHeight && index <= getEntryCount() - 1) {
                // The stroke is reset to solid before every row, so no row inherits another stroke
                // style.
                g.setStrokeStyle(g.SOLID);
                CachedEntry entry = (CachedEntry) entries.elementAt(index);
                switch (entry.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 9: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y += drawOptionRow(g, entry.type, entry.text, entry.label, y, selected);
                        break;
                    }
                    case 2:
                        y += drawTextRow(g, entry.caption, y);
                        break;
                    case 4:
                        y += 3;
                        break;
                    case 5: {
                        boolean selected = false;
                        if (index == getSelectedIndex()) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                        y += drawButtonRow(g, entry.caption, 6, y, selected);
                        break;
                    }
                    case 6: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y += drawCheckboxRow(g, entry.caption, 6, y, selected, entry.flagged, entry.checked);
                        break;
                    }
                    case 10: {
                        boolean selected = false;
                        if (index == getSelectedIndex()) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                        y += drawLinkRow(g, entry.caption, 6, y, selected);
                        break;
                    }
                    case 12:
                        dropDownYs[dropDownCount] = y;
                        y += lineHeight + 2;
                        dropDownRows[dropDownCount] = index;
                        dropDownCount++;
                        break;
                    case 15:
                        y += drawImageEntry(g, null, 6, y);
                        break;
                    case 16: {
                        boolean selected = false;
                        if (index != getSelectedIndex()) {
                            selected = false;
                        } else {
                            selected = true;
                        }
                        y += drawImageRow(g, entry.text, y, selected);
                        break;
                    }
                }
                index++;
            }
            // Same second pass as the bottom-up branch: closed or unselected drop-downs first,
            // then the selected open one on top.
            int openSlot = -1;
            for (int n = 0; n < dropDownRows.length; n++) {
                if ((dropDownRows[n]) == 0) {
                    break;
                }
                CachedEntry ce = (CachedEntry) entries.elementAt(dropDownRows[n]);
                if (((dropDownRows[n]) == getSelectedIndex()) && (ce.checked == true)) {
                    openSlot = n;
                } else {
                    int posY = dropDownYs[n];
                    boolean selected = false;
                    if ((dropDownRows[n]) == getSelectedIndex()) {
                        selected = true;
                    }
                    drawDropDownRow(g, 4, posY, selected, ce.choices, ce.selectedIndex, ce.checked, ce.boxWidth);
                }
            }
            if (openSlot != -1) {
                CachedEntry ce = (CachedEntry) entries.elementAt(dropDownRows[openSlot]);
                int posY = dropDownYs[openSlot];
                boolean selected = false;
                if ((dropDownRows[openSlot]) != getSelectedIndex()) {
                    selected = false;
                } else {
                    selected = true;
                }
                drawDropDownRow(g, 4, posY, selected, ce.choices, ce.selectedIndex, ce.checked, ce.boxWidth);
            }
            // An upper mark shows while entries sit above scrollStart. A lower mark shows when the
            // last row drawn ended below the canvas.
            if (scrollStart > 0) {
                UiUtils.drawArrowRight(g, MainCanvas.canvasWidth - (2) - 12, topOffset + (2));
            }
            if (y > MainCanvas.canvasHeight) {
                UiUtils.drawArrowLeft(g, MainCanvas.canvasWidth - (2) - 12, MainCanvas.canvasHeight - (2) - 12);
            }
        }
        int i = 0;
        // Title band: clip to the band and draw one gradient line per pixel row; lineColors has
        // topOffset entries, so i stays in range.
        g.setClip(0, 0, MainCanvas.canvasWidth, topOffset);
        while (i < topOffset) {
            g.setColor(lineColors[i]);
            g.drawLine(0, i, MainCanvas.canvasWidth + 1, i);
            i++;
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtils.getThemeInt(64));
        // The title is centred horizontally at the top of the band.
        g.drawString(title, MainCanvas.canvasWidth / 2, 0, g.HCENTER | g.TOP);
        // The corners are drawn last, over the edges of both the band and the frame.
        UiUtils.drawPanelCorners(g, 0, topOffset, (2), MainCanvas.canvasWidth, MainCanvas.canvasHeight - topOffset);
    }

    /**
     * Draws an input-style row. It has a filled box from x 4, or from x 16 for type 9, which gets
     * a "+" in the gap to its left. Type 1 text is masked, and type 3 shows sectionLabel instead
     * of the text when the label is not empty, plus sprite 6 at the right edge. Text is centred
     * vertically using MainCanvas.getTextBaseline. Returns lineHeight + 2, the same step
     * layoutEntry uses for these types.
     */
    private int drawOptionRow(Graphics g, int lineType, String lineText, String sectionLabel, int lineY, boolean selected) {
        if (lineType == 9) {
            UiUtils.drawFilledBox(g, 16, 4 + contentWidth, lineY, lineY + lineHeight, UiUtils.getThemeInt(49), UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
            g.setColor(UiUtils.getThemeInt(48));
            g.drawString("+", 0 + 6, lineY + 2, g.TOP | g.LEFT);
        } else {
            UiUtils.drawFilledBox(g, 4, 4 + contentWidth, lineY, lineY + lineHeight, UiUtils.getThemeInt(49), UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
        }
        if (selected) {
            if (lineType == 9) {
                UiUtils.drawBorder(g, 16, 4 + contentWidth, lineY, lineY + lineHeight);
            } else {
                UiUtils.drawBorder(g, 4, 4 + contentWidth, lineY, lineY + lineHeight);
            }
        }
        // Null or empty text leaves just the box, and for type 3 also the icon.
        if (lineText != null && lineText.length() > 0) {
            g.setColor(UiUtils.getThemeInt(47));
            if (lineType == 1) {
                // Password fields are shown masked.
                StringBuffer masked = new StringBuffer();
                // One '*' per character, so "abc" shows as "***".
                int j = 0;
                while (j < lineText.length()) {
                    masked.append('*');
                    j++;
                }
                lineText = masked.toString();
            }
            if (lineType == 3) {
                if (!UiUtils.isNullOrEmpty(sectionLabel)) {
                    lineText = sectionLabel;
                }
                // The cut width leaves 12 pixels for the icon and a 6-pixel margin.
                g.drawString(UiUtils.truncateWithEllipsis(lineText, contentWidth - 0 - 12 - 6, g), 6, lineY + lineHeight / 2 - MainCanvas.getTextBaseline(g) / 2, g.TOP | g.LEFT);
            } else if (lineType == 9) {
                // Type 9 text starts at x 18, past the "+".
                g.drawString(UiUtils.truncateWithEllipsis(lineText, contentWidth - 0 - 12 - 4, g), 0 + 6 + 12, lineY + lineHeight / 2 - MainCanvas.getTextBaseline(g) / 2, g.TOP | g.LEFT);
            } else {
                g.drawString(UiUtils.truncateWithEllipsis(lineText, contentWidth - 4, g), 6, lineY + lineHeight / 2 - MainCanvas.getTextBaseline(g) / 2, g.TOP | g.LEFT);
            }
        }
        // The icon sits inside the right edge of the box, centred on the row.
        if (lineType == 3) {
            UiUtils.drawSpriteIcon(g, 6, 4 + contentWidth - 12 - 2, lineY + lineHeight / 2 - 6 + 1, g.TOP | g.LEFT);
        }
        return lineHeight + 2;
    }

    /**
     * Decodes the image from resource 3 of signUpData on every call and stores its height in
     * imageHeight, which layoutEntry and bottom-up painting then read. It draws a half-width box
     * with the caption at lineY + 1, and the image below it at lineY + lineHeight + 3. Returns
     * lineHeight + imageHeight + 3, the same step layoutEntry uses for type 16.
     */
    private int drawImageRow(Graphics g, String caption, int lineY, boolean selected) {
        Image img = Image.createImage(signUpData.getResourceBytes((short) 3), 0, signUpData.getResourceBytes((short) 3).length);
        imageHeight = img.getHeight();
        UiUtils.drawFilledBox(g, 4, (4 + contentWidth) / 2, lineY + 1, lineY + 1 + lineHeight, UiUtils.getThemeInt(49), UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
        if (selected) {
            UiUtils.drawBorder(g, 4, (4 + contentWidth) / 2, lineY + 1, lineY + lineHeight);
        }
        if (caption != null && caption.length() > 0) {
            g.setColor(UiUtils.getThemeInt(47));
            g.drawString(UiUtils.truncateWithEllipsis(caption, contentWidth - 4, g), 6, lineY + 1, g.TOP | g.LEFT);
        }
        g.drawImage(img, 0 + 4, lineY + lineHeight + 3, g.TOP | g.LEFT);
        return lineHeight + imageHeight + 3;
    }

    /**
     * Draws a plain caption at x 4, centred vertically in rowHeight. Returns rowHeight + 1, the
     * step layoutEntry uses for type 2.
     */
    private int drawTextRow(Graphics g, String caption, int lineY) {
        g.setColor(UiUtils.getThemeInt(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(caption, 0 + 4, lineY + rowHeight / 2 - MainCanvas.getTextBaseline(g) / 2, g.TOP | g.LEFT);
        return rowHeight + 1;
    }

    /**
     * Only flagged rows get a box icon. The sprite is chosen by selection and check state:
     * selected and checked gives 3, selected and unchecked 2, unselected and checked 1, and
     * unselected and unchecked 0. The text always starts at x 22, so lines with and without an
     * icon line up. Returns checkRowHeight + 2.
     */
    private int drawCheckboxRow(Graphics g, String label, int xPosOverride, int lineY, boolean selected, boolean flagged, boolean checked) {
        g.setColor(UiUtils.getThemeInt(48));
        if (flagged) {
            if (selected) {
                UiUtils.drawSpriteIcon(g, (checked ? 3 : 2), 6, lineY + 2, g.TOP | g.LEFT);
            } else {
                UiUtils.drawSpriteIcon(g, (checked ? 1 : 0), 6, lineY + 2, g.TOP | g.LEFT);
            }
        }
        g.drawString(label, 0 + 18 + 4, lineY + checkRowHeight / 2 - MainCanvas.getTextBaseline(g) / 2, g.TOP | g.LEFT);
        return checkRowHeight + 2;
    }

    /**
     * Draws the text in the small underlined font (style 4 is STYLE_UNDERLINED). When the row is
     * selected, a filled band as wide as the text plus 3 pixels goes behind it. The plain font is
     * set again before returning, because the rows after it assume that font. Returns rowHeight +
     * 2.
     */
    private int drawLinkRow(Graphics g, String text, int xPosOverride, int lineY, boolean selected) {
        if (selected) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN | Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(UiUtils.getThemeInt(59));
            g.fillRect(0 + 6, lineY + 2, g.getFont().stringWidth(text) + 3, rowHeight - 2);
            g.setColor(UiUtils.getThemeInt(60));
            g.drawString(text, 0 + 1 + 6, lineY + 3, g.TOP | g.LEFT);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN | Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(UiUtils.getThemeInt(61));
            g.drawString(text, 0 + 1 + 6, lineY + 3, g.TOP | g.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        return rowHeight + 2;
    }

    /**
     * Draws a button sized to its caption, from x 6 to 6 + text width + 10, largeRowHeight tall,
     * with a bevel and a vertical gradient fill. The gradient has largeRowHeight - 1 colours, and
     * the loop draws lines rowY + 1 to rowY + largeRowHeight - 1, which is exactly that many. For
     * example, largeRowHeight 18 gives 17 colours and 17 lines. Returns largeRowHeight + 2.
     */
    private int drawButtonRow(Graphics g, String caption, int xPosOverride, int rowY, boolean selected) {
        int rightEdge = 6 + g.getFont().stringWidth(caption) + 10;
        UiUtils.drawBevel(g, 6, rightEdge, rowY, rowY + largeRowHeight, UiUtils.getThemeInt(52), UiUtils.getThemeInt(53));
        gradientColors = UiUtils.createGradient(UiUtils.getThemeInt(18), UiUtils.getThemeInt(19), rowY + largeRowHeight - rowY - 1);
        int colorIdx = 0;
        int lineNum = rowY + 1;
        while (lineNum <= rowY + largeRowHeight - 1) {
            g.setColor(gradientColors[colorIdx]);
            colorIdx++;
            g.drawLine(6 + 1, lineNum, rightEdge - 1, lineNum);
            lineNum++;
        }
        if (selected) {
            UiUtils.drawBorder(g, 6, rightEdge, rowY, rowY + largeRowHeight);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtils.getThemeInt(20));
        g.drawString(caption, 6 + 6, rowY + (largeRowHeight - MainCanvas.getTextBaseline(g)) / 2, g.TOP | g.LEFT);
        return largeRowHeight + 2;
    }

    /**
     * Returns 0, so type-15 rows take no vertical space when painted.
     */
    private static int drawImageEntry(Graphics g, Image img, int xPosOverride, int lineY) {
        g.drawImage(img, 6, lineY, g.TOP | g.LEFT);
        return 0;
    }

    // Returns the remaining height after the entry at index is laid out.
    private int layoutEntry(int index, int y) {
        // Each step mirrors a draw method's height. For example, an option row with lineHeight 16
        // takes 18, so y 300 becomes 282. Callers stop as soon as the result goes negative. Any
        // type not listed returns 0 rather than y.
        switch (getEntryType(index)) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 12:
                return y - (lineHeight + 2);
            case 2:
                return y - (rowHeight + 1);
            case 10:
                return y - (rowHeight + 2);
            case 4:
                return y - 3;
            case 5:
                return y - (largeRowHeight + 2);
            case 6:
                return y - (checkRowHeight + 2);
            case 16:
                return y - (lineHeight + 3 + imageHeight);
            case 15: {
                getEntryImage(index).getHeight();
                break;
            }
        }
        return 0;
    }

    /**
     * Moves the selection up to the previous selectable row, skipping spacers, text rows, images
     * and checkbox rows without the flag. If the current row is an open drop-down, it steps that
     * row's choice back instead, stopping at 0. If the new row is at or above scrollStart, the
     * window is anchored there and scrollEnd is measured again. This path never selects index 0;
     * when the search reaches 0, it only scrolls the window up one entry.
     */
    public final void selectPrevious() {
        synchronized (this) {
            if (getSelectedIndex() > 0) {
                int newIndex = getSelectedIndex() - 1;
                // The search stops at index 0 even when that entry is not selectable.
                while (newIndex > 0 && ((getEntryType(newIndex) == 4) || (getEntryType(newIndex) == 2) || (getEntryType(newIndex) == 15) || ((getEntryType(newIndex) == 6) && (isEntryFlagged(newIndex) == false)))) {
                    newIndex--;
                }
                CachedEntry entry = (CachedEntry) entries.elementAt(getSelectedIndex());
                // An open drop-down takes the up key for its own choice list instead of moving the
                // selection.
                if ((entry.type == 12) && (entry.checked == true)) {
                    entry.selectedIndex--;
                    if (entry.selectedIndex < 0) {
                        entry.selectedIndex = 0;
                    }
                } else {
                    if (newIndex > 0) {
                        setSelectedIndex(newIndex);
                        // Text rows and spacers just above the new row are pulled into view with
                        // it, so a field's caption scrolls in together with the field.
                        while (((newIndex - 1) >= 0) && ((getEntryType(newIndex - 1) == 4) || (getEntryType(newIndex - 1) == 2))) {
                            newIndex--;
                        }
                        if (newIndex <= scrollStart) {
                            scrollStart = newIndex;
                            // scrollEnd becomes the first entry from scrollStart that does not
                            // fully fit, or the entry count when all of them fit.
                            int y = MainCanvas.canvasHeight - topOffset;
                            int idx = scrollStart;
                            while (idx < getEntryCount()) {
                                y = layoutEntry(idx, y);
                                if (y < 0) {
                                    break;
                                }
                                idx++;
                            }
                            scrollEnd = idx;
                            scrollMode = 0;
                        }
                    } else if (scrollStart > 0) {
                        scrollStart--;
                        scrollEnd--;
                        scrollMode = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves the selection to the next selectable row (types 0, 1, 3, 5, 9, 10, 12 and 16, or a
     * flagged type 6), or advances an open drop-down's choice, capped at its last choice. If the
     * new row is at or past scrollEnd, it becomes scrollEnd, and scrollStart is recomputed by
     * laying out upward. When the selection is already on the last entry, only an open drop-down
     * advances, and the window shifts so the selection ends it.
     */
    public final void selectNext() {
        synchronized (this) {
            if (getSelectedIndex() < getEntryCount() - 1) {
                if (getEntryType(getSelectedIndex()) == 12) {
                    CachedEntry entry = (CachedEntry) entries.elementAt(getSelectedIndex());
                    if ((entry.type == 12) && (entry.checked == true)) {
                        entry.selectedIndex++;
                        if (entry.selectedIndex > entry.choices.size() - 1) {
                            entry.selectedIndex--;
                        }
                        return;
                    }
                }
                int newIndex = getSelectedIndex() + 1;
                // Skips every row that cannot hold the selection, including checkbox rows without
                // the flag.
                while ((newIndex <= getEntryCount() - 1) && (getEntryType(newIndex) != 0) && (getEntryType(newIndex) != 9) && (getEntryType(newIndex) != 12) && (getEntryType(newIndex) != 16) && (getEntryType(newIndex) != 1) && (getEntryType(newIndex) != 3) && (getEntryType(newIndex) != 5) && (getEntryType(newIndex) != 10) && ((getEntryType(newIndex) != 6) || ((getEntryType(newIndex) == 6) && (isEntryFlagged(newIndex) == false)))) {
                    newIndex++;
                }
                // If nothing selectable follows, the last entry is chosen; setSelectedIndex will
                // not store it if it is a text row or spacer.
                if (newIndex > getEntryCount() - 1) {
                    newIndex = getEntryCount() - 1;
                }
                if (newIndex > getEntryCount() - 1) {
                    return;
                }
                if (newIndex >= scrollEnd) {
                    setSelectedIndex(newIndex);
                    if (getEntryType(newIndex) == 6) {
                        // Checkbox rows without the flag after the new row are taken into the
                        // window, so a wrapped choice is fully visible.
                        while (((newIndex + 1) <= getEntryCount() - 1) && (getEntryType(newIndex + 1) == 6) && (isEntryFlagged(newIndex + 1) == false)) {
                            newIndex++;
                        }
                    }
                    scrollEnd = newIndex;
                    int y = MainCanvas.canvasHeight - topOffset;
                    int idx = scrollEnd;
                    // Lay out upward from scrollEnd until the space runs out or every entry down
                    // to 0 has been measured.
                    while (idx >= 0) {
                        y = layoutEntry(idx, y);
                        if (y < 0) {
                            break;
                        }
                        idx--;
                    }
                    // If entries down to 0 fit with room to spare, scrollStart is 0 and top-down
                    // drawing is kept. Otherwise the window starts at the first entry that still
                    // fit and is drawn from the bottom.
                    if (y > 0) {
                        scrollStart = idx + 1;
                        scrollMode = 0;
                    } else {
                        scrollStart = idx + 1;
                        scrollMode = 1;
                    }
                    return;
                } else {
                    // The new row is already inside the window, so only an open drop-down stops
                    // the selection from moving.
                    CachedEntry entry = (CachedEntry) entries.elementAt(getSelectedIndex());
                    if ((entry.type == 12) && (entry.checked == true)) {
                        entry.selectedIndex++;
                        if (entry.selectedIndex > entry.choices.size() - 1) {
                            entry.selectedIndex--;
                        }
                        return;
                    } else {
                        setSelectedIndex(newIndex);
                    }
                }
            } else if (getSelectedIndex() < entries.size()) {
                CachedEntry entry = (CachedEntry) entries.elementAt(getSelectedIndex());
                if ((entry.type == 12) && (entry.checked == true)) {
                    entry.selectedIndex++;
                    if (entry.selectedIndex > entry.choices.size() - 1) {
                        entry.selectedIndex--;
                    }
                }
                // The window already ends at or past the selection, so nothing scrolls.
                if (getSelectedIndex() <= scrollEnd) {
                    return;
                }
                // Both ends of the window move by the same gap, so the selection becomes
                // scrollEnd; the window is then drawn bottom-up.
                scrollStart += getSelectedIndex() - scrollEnd;
                scrollEnd = getSelectedIndex();
                scrollMode = 1;
                return;
            }
        }
    }

    /**
     * Measures all entries from 0 to see whether they overflow the list height. Only when they do
     * does the window move up one entry (while scrollStart is above 0) and top-down drawing get
     * chosen. If everything fits, nothing changes.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (scrollStart >= 0) {
                int y = MainCanvas.canvasHeight - topOffset;
                int idx = 0;
                while (idx < getEntryCount()) {
                    y = layoutEntry(idx, y);
                    if (y < 0) {
                        break;
                    }
                    idx++;
                }
                if (y < 0) {
                    if (scrollStart > 0) {
                        scrollEnd--;
                        scrollStart--;
                    }
                    scrollMode = 0;
                }
            }
        }
    }

    /**
     * Estimates overflow as the entry count times rowHeight + 1, compared with the list height,
     * instead of measuring each row. For example, a list height of 280 and a step of 17 counts 17
     * or more entries as overflowing. It then slides the window down one entry unless scrollEnd is
     * the last entry, and switches to bottom-up drawing.
     */
    public final void scrollDown() {
        synchronized (this) {
            if ((scrollEnd <= getEntryCount() - 1) && ((((MainCanvas.canvasHeight - topOffset) - ((getEntryCount()) * (rowHeight + 1))) < 0))) {
                if (scrollEnd != getEntryCount() - 1) {
                    scrollEnd++;
                    scrollStart++;
                }
                scrollMode = 1;
            }
        }
    }

    /**
     * Adjusts the window before storing the index. An index before scrollStart becomes scrollStart
     * and pulls scrollEnd back one. An index past scrollEnd becomes scrollEnd, moves scrollStart
     * forward one and switches to bottom-up drawing. The index is then stored unless it is the
     * last entry and that entry is a text row or spacer.
     */
    public final synchronized void setSelectedIndex(int idx) {
        if (idx <= scrollEnd) {
            if (idx < scrollStart) {
                scrollStart = idx;
                scrollEnd--;
            }
        } else {
            scrollStart++;
            scrollEnd = idx;
            scrollMode = 1;
        }
        if (((getEntryType(idx) != 2) && (getEntryType(idx) != 4)) || (idx != getEntryCount() - 1)) {
            selectedIndex = idx;
        }
    }

    /**
     * Replaces the option rows captioned with strings 328 and 227 by new entries holding userName
     * (type 0) and password (type 1), discarding any other state those rows held. emptyFieldIdx
     * records the first of these rows left empty. At each button row, the selection then moves to
     * that empty row or, if there is none, to the button itself.
     */
    public final synchronized void refreshValues(String userName, String password) {
        int emptyFieldIdx = -1;
        int i = 0;
        while (i < getEntryCount()) {
            if ((getEntryType(i) == 0) || (getEntryType(i) == 1)) {
                if (getEntryTitle(i).equals(UiUtils.getString(328)) == true) {
                    entries.setElementAt(new CachedEntry(false, userName, 0, UiUtils.getString(328)), i);
                    if (userName != null) {
                        // userName counts as empty when it is null or only whitespace; password, further
                        // down, counts as empty only when it is null or has length 0.
                        if ((userName.trim().length() == 0)) {
                            emptyFieldIdx = i;
                        }
                    } else {
                        emptyFieldIdx = i;
                    }
                } else if (getEntryTitle(i).equals(UiUtils.getString(227)) == true) {
                    entries.setElementAt(new CachedEntry(false, password, 1, UiUtils.getString(227)), i);
                    if (((password == null) || (password.length() == 0)) && ((emptyFieldIdx == -1))) {
                        emptyFieldIdx = i;
                    }
                }
            } else if (getEntryType(i) == 5) {
                // When the empty row is index 1, it is selected directly, and a window starting at
                // 1 is reset to 0 so the row above it shows.
                if (emptyFieldIdx != 1) {
                    if (emptyFieldIdx == -1) {
                        // With no empty field, the button is pulled into a bottom-up window if it
                        // lies past scrollEnd, and the selection is set without calling
                        // setSelectedIndex.
                        if (i > scrollEnd) {
                            scrollMode = 1;
                            scrollEnd = i;
                        }
                        selectedIndex = i;
                    } else {
                        setSelectedIndex(emptyFieldIdx);
                    }
                } else {
                    if (scrollStart == 1) {
                        scrollStart = 0;
                    }
                    selectedIndex = 1;
                }
            }
            i++;
        }
    }

    /**
     * Appends a caption row, an option row holding value under the same caption, and a 3-pixel
     * spacer. refreshValues later finds such option rows by that caption.
     */
    private void addSection(String header, String value) {
        entries.addElement(new CachedEntry(false, null, 2, header));
        entries.addElement(new CachedEntry(false, value, 0, header));
        entries.addElement(new CachedEntry(false, null, 4, null));
    }

    // Splits text into lines that fit the width; CJK text may break at any character, other text at spaces.
    private static Vector wrapText(String text, Font f, int width) {
        // Measures growing prefixes with the font. When adding character i would exceed width, the
        // line ends before it. For non-CJK text, i first moves back to a word boundary, and a
        // space right at the break is dropped: "hello world" breaking at the space gives "hello",
        // then a line starting at "world". Whatever remains when i reaches the end becomes the
        // last line.
        Vector lines = new Vector();
        int start = 0;
        int breakIndex = 0;
        int textLen = text.length();
        int i = 0;
        while (i <= textLen) {
            if (i >= text.length()) {
                lines.addElement(text.substring(start, i));
                break;
            }
            int shortWidth = f.stringWidth(text.substring(start, i));
            if (shortWidth <= width) {
                int longWidth = f.stringWidth(text.substring(start, i + 1));
                if (longWidth > width) {
                    breakIndex = i;
                    if (text.charAt(breakIndex - 1) >= 0x4e00 && text.charAt(breakIndex - 1) <= 0x9fa5) {
                        lines.addElement(text.substring(start, i));
                        start = i;
                    } else {
                        // Step back until the character at i or the one before it is a space.
                        while ((text.charAt(i) != ' ') && (text.charAt(i - 1) != ' '))
                            i--;
                        // Breaking just after a space keeps that space at the end of the line;
                        // breaking on a space skips it, and the next line starts after it.
                        if (text.charAt(i) != ' ') {
                            if (text.charAt(i - 1) == ' ') {
                                lines.addElement(text.substring(start, i));
                                start = i;
                            }
                        } else {
                            lines.addElement(text.substring(start, i));
                            start = i + 1;
                            i = start;
                        }
                    }
                }
            }
            i++;
        }
        return lines;
    }

    /**
     * Replaces each image row with a new entry that holds only the caption string 268, so
     * drawImageRow shows no caption text for it afterward.
     */
    public final void resetImageEntries() {
        int i = 0;
        while (i < getEntryCount()) {
            if (getEntryType(i) == 16) {
                entries.setElementAt(new CachedEntry(false, null, getEntryType(i), UiUtils.getString(268)), i);
            }
            i++;
        }
    }

    /**
     * Copies savedValue back into selectedIndex, undoing choice changes made by selectNext or
     * selectPrevious since the last saveValue.
     */
    public final synchronized void restoreValue(int index) {
        ((CachedEntry) entries.elementAt(index)).selectedIndex = ((CachedEntry) entries.elementAt(index)).savedValue;
    }

    /**
     * Records selectedIndex so that a later restoreValue can return to it.
     */
    public final synchronized void saveValue(int index) {
        ((CachedEntry) entries.elementAt(index)).savedValue = ((CachedEntry) entries.elementAt(index)).selectedIndex;
    }

    /**
     * Type-3 option rows show this label in place of their text when it is not empty.
     */
    public final synchronized String getEntryLabel(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).label;
    }

    /**
     * Returns the caption, which text, link, button and checkbox rows display and refreshValues
     * uses to find fields.
     */
    public final synchronized String getEntryTitle(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).caption;
    }

    public final synchronized String getEntryText(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).text;
    }

    public final synchronized int getEntryType(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).type;
    }

    public final synchronized void setEntryText(int idx, String val) {
        ((CachedEntry) entries.elementAt(idx)).text = val;
    }

    public final synchronized void setEntryLabel(int idx, String val) {
        ((CachedEntry) entries.elementAt(idx)).label = val;
    }

    /**
     * Only flagged checkbox rows take the selection and draw a box icon.
     */
    private synchronized boolean isEntryFlagged(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).flagged;
    }

    /**
     * For checkbox rows this is the ticked state; for drop-down rows the selection logic treats it
     * as the open state.
     */
    public final synchronized boolean isEntryChecked(int idx) {
        return ((CachedEntry) entries.elementAt(idx)).checked;
    }

    public final synchronized void setEntryChecked(int idx, boolean checked) {
        ((CachedEntry) entries.elementAt(idx)).checked = checked;
    }

    private synchronized Image getEntryImage(int idx) {
        entries.elementAt(idx);
        return null;
    }

    public final synchronized int getEntryCount() {
        return entries.size();
    }

    /**
     * Appends one type-12 drop-down row built from choices. paint, selectNext and selectPrevious
     * then read its choices, selectedIndex and checked fields.
     */
    private synchronized void addChoiceEntry(int index, Vector choices, int defaultVal) {
        entries.addElement(new CachedEntry(true, 12, 0, 0, choices, false, 0));
    }

    /**
     * Sets the row heights from the canvas font, builds the title gradient, then fills entries for
     * screenType. It then measures from entry 0 so that scrollEnd is the last entry that fits, and
     * selects an initial row. Screen 15 returns before that step and keeps index 0. Screens 18, 36
     * and 49 select scrollStart, screen 40 its first button, and every other screen its first
     * selectable row. val is read by screens 18, 22, 36, 53 and 57, and groups by 52 and 57.
     */
    public ScrollableMenu(String title, int screenType, String val, Vector groups) {
        // The list area starts 6 pixels below MainCanvas.textBaseline.
        topOffset = MainCanvas.textBaseline + 6;
        // For example, a font height of 14 gives 16 for line, row and checkbox rows, and 18 for
        // buttons.
        int height = MainCanvas.drawContext.getFont().getHeight() + 2;
        checkRowHeight = height;
        lineHeight = height;
        rowHeight = height;
        largeRowHeight = MainCanvas.drawContext.getFont().getHeight() + 4;
        this.title = title;
        this.screenType = screenType;
        // The gradient has topOffset colours, one per pixel row that paint draws in the band.
        lineColors = UiUtils.createGradient(UiUtils.getThemeInt(62), UiUtils.getThemeInt(63), topOffset);
        switch (this.screenType) {
            case 1:
                addWrappedText("Ver: " + MainCanvas.appVersion);
                addWrappedText("Build: " + MainCanvas.appVersion + ".275");
                addWrappedText(UiUtils.getString(339));
                addWrappedText(UiUtils.getString(336));
                entries.addElement(new CachedEntry(false, null, 4, null));
                addWrappedText(UiUtils.getString(89));
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(307)));
                break;
            case 9:
                addSection(UiUtils.getString(104), null);
                addSection(UiUtils.getString(197), null);
                addSection(UiUtils.getString(199), null);
                addSection(UiUtils.getString(208), null);
                addSection(UiUtils.getString(346), null);
                addSection(UiUtils.getString(143), null);
                addSection(UiUtils.getString(20), null);
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(322)));
                break;
            case 13:
                addSection(UiUtils.getString(285), Config.proxyHost);
                addSection(UiUtils.getString(233), Config.proxyPort);
                addWrappedChoice(UiUtils.getString(306), (MainCanvas.connectionType == 2) ? true : false, UiUtils.getString(306));
                addWrappedChoice(UiUtils.getString(148), (MainCanvas.connectionType == 1) ? true : false, UiUtils.getString(148));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(82)));
                break;
            case 14:
                addWrappedText(UiUtils.getString(355));
                entries.addElement(new CachedEntry(false, null, 4, null));
                addSection(UiUtils.getString(199), MainCanvas.accountNumber);
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(88)));
                break;
            case 15:
                addSection(UiUtils.getString(328), null);
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(227)));
                entries.addElement(new CachedEntry(false, null, 1, UiUtils.getString(227)));
                addWrappedChoice(UiUtils.getString(252), (MainCanvas.userSettings.getIntegerValue((short) 8).intValue() == 1) ? true : false, UiUtils.getString(252));
                addWrappedChoice(UiUtils.getString(27), (MainCanvas.userSettings.getIntegerValue((short) 5).intValue() == 1) ? true : false, UiUtils.getString(27));
                addWrappedChoice(UiUtils.getString(184), (MainCanvas.userSettings.getIntegerValue((short) 7).intValue() == 1) ? true : false, UiUtils.getString(184));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(183)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(127)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(247)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(86)));
                break;
            case 17:
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(200)));
                entries.addElement(new CachedEntry(false, null, 3, UiUtils.getString(200)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(201)));
                entries.addElement(new CachedEntry(false, null, 3, UiUtils.getString(201)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                if (MainCanvas.callBackEnabled == true) {
                    addWrappedChoice(UiUtils.getString(46), (MainCanvas.readSetting(15) == 2) ? true : false, UiUtils.getString(46));
                    entries.addElement(new CachedEntry(false, null, 4, null));
                }
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(47)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                if (MainCanvas.callBackEnabled == true) {
                    entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(78)));
                    entries.addElement(new CachedEntry(false, null, 4, null));
                }
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(145)));
                break;
            case 18:
            case 36:
                // The text is split at each "\n": non-empty pieces are wrapped, and empty pieces
                // become spacers. For example, "a\n\nb" gives rows for "a", a spacer, then rows
                // for "b".
                int start = 0;
                int nl = 0;
                while (start < val.length()) {
                    nl = val.indexOf("\n", start);
                    if (nl == -1) {
                        addWrappedText(val.substring(start, val.length()));
                        break;
                    }
                    if ((val.substring(start, nl) != null) && (val.substring(start, nl).length() != 0)) {
                        addWrappedText(val.substring(start, nl));
                    } else {
                        entries.addElement(new CachedEntry(false, null, 4, null));
                    }
                    start = nl + 1;
                }
                break;
            case 22:
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(328)));
                // The extra wrapped text appears only when val equals string 206.
                if (val.equals(UiUtils.getString(206)) == true) {
                    addWrappedText(UiUtils.getString(109));
                }
                entries.addElement(new CachedEntry(false, null, 0, UiUtils.getString(328)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(227)));
                entries.addElement(new CachedEntry(false, null, 1, UiUtils.getString(227)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(266)));
                break;
            case 23:
                addWrappedText(UiUtils.getString(161));
                addWrappedText(UiUtils.getString(199));
                entries.addElement(new CachedEntry(false, null, 9, UiUtils.getString(199)));
                addSection(UiUtils.getString(357), MainCanvas.userSettings.getStringValue((short) 1));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(156)));
                break;
            case 30:
                addSection(UiUtils.getString(328), null);
                addSection(UiUtils.getString(227), null);
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(199)+"*"));
                // Type-9 row whose text comes from resource 1 of signUpData.
                entries.addElement(new CachedEntry(true, signUpData.getStringValue((short) 1), 9, UiUtils.getString(199)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(116)));
                entries.addElement(new CachedEntry(false, null, 16, UiUtils.getString(268)));
                // imageHeight is measured here, so layoutEntry can size the image row before the
                // first paint.
                imageHeight = Image.createImage(signUpData.getResourceBytes((short) 3), 0, signUpData.getResourceBytes((short) 3).length).getHeight();
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 4, null));
                addWrappedChoice(UiUtils.getString(150), true, "TC");
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(307)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(304)));
                entries.addElement(new CachedEntry(false, null, 10, UiUtils.getString(145)));
                addWrappedText(UiUtils.getString(229));
                break;
            case 40:
                addWrappedText(UiUtils.getString(310));
                entries.addElement(new CachedEntry(false, null, 4, null));
                addSection(UiUtils.getString(199), MainCanvas.accountNumber);
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(88)));
                break;
            case 41:
                addWrappedText(UiUtils.getString(113));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(117)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(262)));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(298)));
                break;
            case 43:
                addWrappedText(UiUtils.fillFirstPlaceholder(UiUtils.getString(85), (MainCanvas.connectionType == 2) ? UiUtils.getString(306) : UiUtils.getString(148)));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(183)));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(248)));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(56)));
                break;
            case 49:
                addWrappedText(UiUtils.getString(341));
                break;
            case 52:
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(228)));
                entries.addElement(new CachedEntry(false, null, 9, UiUtils.getString(199)));
                // One drop-down row follows, and paint sizes its drop-down arrays from extraSlots.
                extraSlots = 1;
                addSection(UiUtils.getString(212), null);
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(134)));
                // Choice list: string 218 first, then a string-90 item built with true as its last
                // argument when groups is not empty, followed by one item per group
                // carrying its label and value as a String. When groups is empty, the string-90
                // item is built with false instead.
                Vector choices = new Vector();
                choices.addElement(new ChatItem(UiUtils.getString(218), null, false));
                if (groups.size() > 0) {
                    choices.addElement(new ChatItem(UiUtils.getString(90), null, true));
                    int j = 0;
                    while (j < groups.size()) {
                        ChatItem group = (ChatItem) groups.elementAt(j);
                        choices.addElement(new ChatItem(group.label, String.valueOf(group.itemId), false));
                        j++;
                    }
                } else {
                    choices.addElement(new ChatItem(UiUtils.getString(90), null, false));
                }
                addChoiceEntry(0, choices, 0);
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(10)));
                break;
            case 53:
                addWrappedText(val);
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(4)));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(249)));
                addWrappedChoice(UiUtils.getString(33), false, UiUtils.getString(33));
                addWrappedChoice(UiUtils.getString(23), false, UiUtils.getString(23));
                break;
            case 54:
                addWrappedText(UiUtils.getString(232));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(312)));
                addWrappedText(UiUtils.getString(226));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(189)));
                break;
            case 57:
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(197)));
                entries.addElement(new CachedEntry(false, val, 0, UiUtils.getString(328)));
                extraSlots = 1;
                entries.addElement(new CachedEntry(false, null, 2, UiUtils.getString(17)));
                // Same choice list as screen 52, followed by a checkbox choice.
                Vector options = new Vector();
                options.addElement(new ChatItem(UiUtils.getString(218), null, false));
                if (groups.size() > 0) {
                    options.addElement(new ChatItem(UiUtils.getString(90), null, true));
                    int j = 0;
                    while (j < groups.size()) {
                        ChatItem group = (ChatItem) groups.elementAt(j);
                        options.addElement(new ChatItem(group.label, String.valueOf(group.itemId), false));
                        j++;
                    }
                } else {
                    options.addElement(new ChatItem(UiUtils.getString(90), null, false));
                }
                addChoiceEntry(0, options, 0);
                addWrappedChoice(UiUtils.getString(290), false, UiUtils.getString(289));
                entries.addElement(new CachedEntry(false, null, 4, null));
                entries.addElement(new CachedEntry(false, null, 5, UiUtils.getString(10)));
                break;
        }
        // Initial layout from entry 0, using the same steps as the scroll methods.
        scrollStart = 0;
        int y = MainCanvas.canvasHeight - topOffset;
        int idx = scrollStart;
        while (idx < entries.size()) {
            y = layoutEntry(idx, y);
            if (y < 0) {
                break;
            }
            idx++;
        }
        // If every entry fit, idx equals the entry count, so step back to the last entry. For
        // example, 10 entries that all fit give scrollEnd 9; if entry 7 overflowed, scrollEnd is 7
        // and that row is partly visible.
        if (y >= 0) {
            idx = idx - 1;
        }
        scrollEnd = idx;
        int selectedRow = 0;
        switch (screenType) {
            case 15:
                return;
            case 18:
                selectedRow = scrollStart;
                break;
            case 36:
                selectedRow = scrollStart;
                break;
            case 40:
                selectedRow = 0;
                // Screen 40 always adds a button, so this search ends on it.
                while (getEntryType(selectedRow) != 5)
                    selectedRow++;
                break;
            case 49:
                selectedRow = scrollStart;
                break;
            default:
                // Finds the first row that can hold the selection, using the same types selectNext
                // accepts apart from checkbox rows.
                while ((getEntryType(selectedRow) != 5) && (getEntryType(selectedRow) != 0) && (getEntryType(selectedRow) != 1) && (getEntryType(selectedRow) != 12) && (getEntryType(selectedRow) != 9) && (getEntryType(selectedRow) != 16) && (getEntryType(selectedRow) != 3) && (getEntryType(selectedRow) != 10) && (selectedRow < entries.size()))
                    selectedRow++;
                break;
        }
        // If the chosen row lies past scrollEnd, setSelectedIndex moves the window to include it.
        setSelectedIndex(selectedRow);
    }

    /**
     * Wraps text into type-2 text rows no wider than wrapWidth, word by word. When the user's
     * setting 6 is "zh-CN", wrapText does the splitting instead. line holds the text being built.
     * When adding the next word would exceed wrapWidth, line is emitted and that word begins the
     * next line. The final line is emitted after the last word.
     */
    private synchronized void addWrappedText(String text) {
        int i = 0;
        int size = 0;
        String line = "";
        String piece = "";
        // Count the words.
        if (text.length() > 0) {
            // Each pass moves past one space, so "a b c" counts 3 words; an empty text counts 0 and
            // adds no rows.
            do {
                size++;
                i = text.indexOf(" ", i) + 1;
            } while (i > 0);
        }
        i = 0;
        if (MainCanvas.userSettings.getStringValue((short) 6).equals("zh-CN") == false) {
            for (int j = 0; j < size; j++) {
                if (j < size - 1) {
                    piece = text.substring(i, text.indexOf(" ", i));
                    i = text.indexOf(" ", i) + 1;
                } else {
                    piece = text.substring(i, text.length());
                }
                // This branch handles the first word of a line, or a word that does not fit after
                // line. Otherwise the word is joined to line with a space.
                if (line.length() <= 0 || (MainCanvas.drawContext.getFont().stringWidth(line + " " + piece) > wrapWidth)) {
                    if ((line.length() == 0) && (MainCanvas.drawContext.getFont().stringWidth(piece) <= wrapWidth)) {
                        line = line.concat(piece);
                    } else if (line.length() > 0) {
                        // The finished line is emitted here. A single word wider than wrapWidth is
                        // not joined to anything and ends up alone on its own row.
                        entries.addElement(new CachedEntry(false, null, 2, line));
                    }
                } else {
                    line = line.concat(" " + piece);
                    // Copying the joined line into piece lets the final emit and the carry-over at
                    // the end of the loop use the whole line.
                    piece = line;
                }
                if ((j + 1) == size) {
                    // After the last word, piece holds the final line, either the joined line or the
                    // lone last word.
                    entries.addElement(new CachedEntry(false, null, 2, piece));
                }
                // line carries forward either the extended line or the word that starts a new line.
                line = piece;
            }
        } else {
            Vector rowsCut = wrapText(text, MainCanvas.drawContext.getFont(), wrapWidth);
            int j = 0;
            while (j < rowsCut.size()) {
                entries.addElement(new CachedEntry(false, null, 2, rowsCut.elementAt(j).toString()));
                j++;
            }
        }
    }

    /**
     * Wraps like addWrappedText, but to wrapWidth - 23, leaving room for the checkbox icon. The
     * first emitted line becomes a type-6 row built with first, checked and choiceValue; later
     * lines are type-2 text rows. In the "zh-CN" branch, wrapText does the splitting, and its
     * first piece becomes the checkbox row.
     */
    private synchronized void addWrappedChoice(String text, boolean checked, String choiceValue) {
        if (MainCanvas.userSettings.getStringValue((short) 6).equals("zh-CN") == false) {
            int size = 0;
            int i = 0;
            String line = "";
            String piece = "";
            boolean first = true;
            if (text.length() > 0) {
                do {
                    size++;
                    i = text.indexOf(" ", i) + 1;
                } while (i > 0);
            }
            i = 0;
            for (int j = 0; j < size; j++) {
                if (j < size - 1) {
                    piece = text.substring(i, text.indexOf(" ", i));
                    i = text.indexOf(" ", i) + 1;
                } else {
                    piece = text.substring(i, text.length());
                }
                // The same greedy rule as addWrappedText, with 23 pixels less width per line.
                if (line.length() <= 0 || (MainCanvas.drawContext.getFont().stringWidth(line + " " + piece) > wrapWidth - 19 - 4)) {
                    if ((line.length() == 0) && (MainCanvas.drawContext.getFont().stringWidth(piece) <= wrapWidth - 19 - 4)) {
                        line = line.concat(piece);
                    } else {
                        // Only the first line emitted carries the checkbox; every later one is a
                        // plain text row.
                        if (first != true) {
                            entries.addElement(new CachedEntry(false, null, 2, line));
                        } else {
                            entries.addElement(new CachedEntry(first, checked, choiceValue, 6, line));
                        }
                        first = false;
                        line = piece;
                    }
                } else {
                    line = line.concat(" " + piece);
                    piece = line;
                }
                if ((j + 1) == size) {
                    if (first == true) {
                        entries.addElement(new CachedEntry(first, checked, choiceValue, 6, line));
                        // When the first line is not all of text, the rest of text, from line's
                        // length on, is added as one text row.
                        if (line.trim().equals(text.trim()) == false) {
                            entries.addElement(new CachedEntry(false, null, 2, text.substring(line.length())));
                        }
                        break;
                    } else {
                        first = false;
                        entries.addElement(new CachedEntry(false, null, 2, line));
                    }
                }
                line = piece;
            }
        } else {
            // The first piece becomes the checkbox row and the rest become text rows.
            Vector rowsCut = wrapText(text, MainCanvas.drawContext.getFont(), wrapWidth - 19 - 4);
            int j = 0;
            while (j < rowsCut.size()) {
                if (j != 0) {
                    entries.addElement(new CachedEntry(false, null, 2, rowsCut.elementAt(j).toString()));
                } else {
                    entries.addElement(new CachedEntry(true, checked, choiceValue, 6, rowsCut.elementAt(j).toString()));
                }
                j++;
            }
        }
    }

    /**
     * Makes the same CalraRel.classLoaded("s") call as the static initialiser.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("s");
    }

    /**
     * Clears the shared ChatItem; drawImageRow and the screen 30 constructor need it set again
     * before they run.
     */
    public static void staticSuperCleaningRoutine() {
        ScrollableMenu.signUpData = null;
    }

    static {
        // Runs once when the class is initialised.
        CalraRel.classLoaded("s");
    }
}
