// Stands in for appcompat's delayed hover action of CascadingMenuPopup, which CompatWrapper posts.
package unnamed;

public final class HoverEnterTask implements Runnable {
    public final CompatWrapper owner;
    public final ShownMenuInfo nextInfo;
    public final MenuItemModel item;
    public final MenuModel menu;

    public HoverEnterTask(CompatWrapper owner, ShownMenuInfo nextInfo, MenuItemModel item, MenuModel menu) {
        this.owner = owner;
        this.nextInfo = nextInfo;
        this.item = item;
        this.menu = menu;
    }

    /** Hovering another item closes the submenu that was open after this menu. */
    @Override
    public void run() {
        // Only closes the next menu; appcompat also opens the hovered item's submenu.
        if (nextInfo != null) {
            nextInfo.menu.close(false);
        }
    }
}
