/*
 * List entry showing a title and subtitle that are parsed from inline markup and measured once
 * whenever their text changes, so painting code can read the cached pieces and sizes through the
 * getters. A filter string can temporarily replace the title's leading tagged segment with italic
 * text while the stored title stays unchanged. It also carries its own list model, an owner
 * object, a selected flag and a vector of children.
 */
package unnamed;

import java.util.Vector;

import com.ebuddy.messenger.MarkupParser;
import com.ebuddy.messenger.TextRenderer;

import calrarel.CalraRel;

public class PagedList extends ListEntry {
    private String title;
    private String subtitle;
    private String filter;
    private Object[] items;
    private Object[] labels;
    private int itemWidth;
    private int labelWidth;
    private int itemHeight;
    private int labelHeight;
    private int itemX;
    private int labelX;
    /**
     * Kept separately from the superclass's model; getModel returns this field.
     */
    protected ListModel model;
    private Object owner;
    private boolean selected;
    /**
     * Created once and returned as is, so callers change the live vector.
     */
    private final Vector children;

    static {
        CalraRel.classLoaded("dp");
    }

    public PagedList(String ownerName, String title, String subtitle, ActionHandler actions) {
        super(ownerName, actions);
        this.filter = null;
        this.selected = false;
        this.setKind(1);
        this.setExpandable(true);
        this.setTexts(title, subtitle);
        this.children = new Vector();
    }

    public final void setTexts(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        this.layoutTexts(title, subtitle);
    }

    /**
     * Parses both strings into parts and caches their sizes: widths are padded by 10 and 2,
     * heights are the fixed values 5 and 1, and itemX and labelX receive the measured heights.
     */
    private void layoutTexts(String titleContent, String subtitleContent) {
        TextRenderer font = TextRenderer.getInstance();
        this.items = (new MarkupParser(titleContent)).parse(false);
        this.itemWidth = font.measureWidth(this.items, 0) + 10;
        this.itemHeight = 5;
        this.itemX = font.measureHeight(this.items, 0);
        this.labels = (new MarkupParser(subtitleContent)).parse(false);
        this.labelWidth = font.measureWidth(this.labels, 0) + 2;
        this.labelHeight = 1;
        this.labelX = font.measureHeight(this.labels, 0);
    }

    /** Replaces the title's leading backtick-tagged part with the given text in italics. */
    public final void setFilter(String filter) {
        // Relayouts only on a real change, including a switch between null and non-null; setting
        // the same filter twice does nothing.
        if (filter != null && !filter.equals(this.filter) || filter == null && this.filter != null) {
            this.filter = filter;
            if (filter != null) {
                int firstTag = this.title.indexOf("`");
                // The text after the second backtick survives: title "`bAll` friends" with filter
                // "Work" becomes "`iWork` friends". With no backtick at all both indexes are -1
                // and the whole title is kept after the italic part.
                int secondTag = this.title.indexOf("`", firstTag + 1);
                this.layoutTexts((new StringBuffer()).append("`i")
                                 .append(filter).append("`")
                                 .append(this.title.substring(secondTag + 1))
                                 .toString(), this.subtitle);
            } else {
                // The stored title was never altered, so clearing the filter restores the original
                // layout.
                this.layoutTexts(this.title, this.subtitle);
            }
        }

    }

    public void setModel(ListModel model) {
        super.setModel(model);
        // Only the first model is kept in this field; later calls still reach the superclass but
        // leave this one as is.
        if (this.model == null) {
            this.model = model;
        }

    }

    public final Object[] getItems() {
        return this.items;
    }

    public final Object[] getLabels() {
        return this.labels;
    }

    public final int getItemWidth() {
        return this.itemWidth;
    }

    public final int getLabelWidth() {
        return this.labelWidth;
    }

    public final int getItemHeight() {
        return this.itemHeight;
    }

    public final int getLabelHeight() {
        return this.labelHeight;
    }

    public final int getItemX() {
        return this.itemX;
    }

    public final int getLabelX() {
        return this.labelX;
    }

    public ListModel getModel() {
        return this.model;
    }

    /**
     * Replaces this field unconditionally and skips the superclass, unlike setModel.
     */
    public final void setModelOnly(ListModel model) {
        this.model = model;
    }

    public final Object getOwner() {
        return this.owner;
    }

    public final void setOwner(Object owner) {
        this.owner = owner;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final Vector getChildren() {
        return this.children;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
