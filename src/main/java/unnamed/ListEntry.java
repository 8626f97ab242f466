/*
 * An entry of a list: its name, the handler of its actions, its kind, whether it opens into
 * children, and the list model it belongs to.
 */
package unnamed;

public class ListEntry {
    private final String name;
    private final ActionHandler actions;
    private int kind;
    private boolean expandable;
    private ListModel model;

    public ListEntry(String name, ActionHandler actions) {
        this.name = name;
        this.actions = actions;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setModel(ListModel model) {
        this.model = model;
    }
}
