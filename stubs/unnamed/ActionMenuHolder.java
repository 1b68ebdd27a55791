// Stands in for appcompat ActionMenuView's obfuscated fields A (click listener) and v (menu callback), which CompatWrapper reads.
package unnamed;

public final class ActionMenuHolder {
    public MenuItemClickListener A;
    public ToolbarMenuListener v;
}
