// Stands in for lifecycle's ViewModel, which the shrunk SupportActionModeWrapper stores and clears.
package unnamed;

public class ViewModelBase {
    public boolean cleared;

    public void clear() {
        cleared = true;
        onCleared();
    }

    protected void onCleared() {
    }
}
