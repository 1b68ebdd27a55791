// Stands in for appcompat's internal CascadingMenuPopup.CascadingMenuInfo.
package unnamed;

public final class ShownMenuInfo {
    public final MenuModel menu;

    public ShownMenuInfo(MenuModel menu) {
        this.menu = menu;
    }
}
