// Stands in for appcompat's internal MenuBuilder, which the shrunk menu code in CompatWrapper refers to.
package unnamed;

public class MenuModel {
    public boolean open = true;

    /** The menu at the top of a submenu chain; a plain menu is its own root. */
    public MenuModel getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        // Unlike appcompat, tells no presenters.
        open = false;
    }
}
