/*
 * Contract for a titled view that can be shown or hidden and selects an entry by index within a
 * list model.
 */
package unnamed;

public interface Selectable {

    int getCount();

    void setIndex(int index);

    boolean isVisible();

    void setVisible(boolean visible);

    ListModel getModel();

    void setTitle(String title);
}
