// Stands in for appcompat's ActionMode as the shrunk SupportActionModeWrapper receives it.
package unnamed;

public abstract class CompatActionMode extends androidx.appcompat.view.ActionMode {
}
