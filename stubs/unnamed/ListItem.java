// Stands in for the list item type that the shrunk ItemFilter tests.
package unnamed;

public class ListItem {
}
