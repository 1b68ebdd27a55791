// Stands in for core's ViewCompat helpers that the shrunk library copies call.
package unnamed;

public final class ViewTags {
    /** Offers content to the view: gives back what it did not take, or null. */
    public static ContentPayload receiveContent(ReceivingEditText view, ContentPayload payload) {
        return view.onReceiveContent(payload);
    }
}
