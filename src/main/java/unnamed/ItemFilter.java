/*
 * Tests one list item, returning true when it passes.
 */
package unnamed;

public interface ItemFilter {
    boolean test(ListItem item);
}
