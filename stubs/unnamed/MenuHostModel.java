// Stands in for core's MenuHostHelper as the shrunk toolbar copy calls it: counts item selections.
package unnamed;

public final class MenuHostModel {
    public int itemsSelected;

    public void dispatchItemSelected() {
        // Calls no menu providers.
        itemsSelected++;
    }
}
