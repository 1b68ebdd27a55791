// Stands in for the owner of a view's content receiver, which the shrunk input connection and back dispatcher hold.
package unnamed;

public final class ContentReceiverOwner {
    public final Object view;

    public ContentReceiverOwner(Object view) {
        this.view = view;
    }
}
