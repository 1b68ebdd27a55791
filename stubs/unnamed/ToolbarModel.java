// Stands in for appcompat's Toolbar internals (its menu host helper), as the shrunk copy reads them.
package unnamed;

public final class ToolbarModel {
    public final MenuHostModel menuHostHelper = new MenuHostModel();
}
