// Stands in for appcompat's internal MenuPresenter.Callback, which CompatWrapper implements.
package unnamed;

public interface MenuPresenterListener {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean handleMenuItem(MenuModel menu);
}
