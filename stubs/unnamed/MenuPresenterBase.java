// Stands in for appcompat's internal BaseMenuPresenter, which the shrunk menu code in CompatWrapper refers to.
package unnamed;

public class MenuPresenterBase {
    public MenuModel menu;
    public MenuPresenterListener callback;
}
