// Stands in for appcompat's internal Toolbar menu callbacks, which CompatWrapper's menu code calls.
package unnamed;

public class ToolbarMenuListener implements MenuItemClickListener {
    public final ToolbarModel toolbar;
    public int menuChanges;

    public ToolbarMenuListener(ToolbarModel toolbar) {
        this.toolbar = toolbar;
    }

    public void notifyMenuChanged(MenuModel menu) {
        menuChanges++;
    }
}
