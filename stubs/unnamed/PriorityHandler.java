// Stands in for activity's prioritised back handler, which the shrunk back dispatcher registers.
package unnamed;

public class PriorityHandler {
}
