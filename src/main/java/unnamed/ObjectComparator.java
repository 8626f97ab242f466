/*
 * A sort order for a list of objects: negative, zero or positive as the first sorts before, with or
 * after the second.
 */
package unnamed;

public interface ObjectComparator {

    int compare(Object o1, Object o2);
}
