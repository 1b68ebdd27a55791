// Stands in for the "gesture started" event that the shrunk back dispatcher sends.
package unnamed;

public final class GestureStarted {
    public final GestureInfo info;

    public GestureStarted(GestureInfo info) {
        this.info = info;
    }
}
