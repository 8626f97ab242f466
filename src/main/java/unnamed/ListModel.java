/*
 * The model of a list that entries and views belong to.
 */
package unnamed;

public interface ListModel {
}
