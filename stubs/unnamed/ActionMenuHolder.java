// Stands in for appcompat ActionMenuView's obfuscated click listener and menu callback fields, which CompatWrapper reads.
package unnamed;

public final class ActionMenuHolder {
    public MenuItemClickListener menuItemClickListener;
    public ToolbarMenuListener menuBuilderCallback;
}
