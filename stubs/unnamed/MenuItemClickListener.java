// Stands in for appcompat's ActionMenuView.OnMenuItemClickListener, as the shrunk copy reads it.
package unnamed;

public interface MenuItemClickListener {
}
