// Stands in for activity's OnBackPressedCallback, which the shrunk back dispatcher registers.
package unnamed;

public class BackCallback {
}
