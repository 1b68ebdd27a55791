// Stands in for appcompat's internal MenuItemImpl, which the shrunk menu code in CompatWrapper refers to.
package unnamed;

public final class MenuItemModel {
}
