// Stands in for core's ViewCompat helpers that the shrunk library copies call.
package unnamed;

import java.util.WeakHashMap;

public final class ViewTags {
    public static final WeakHashMap viewMap = new WeakHashMap();

    /** Offers content to the view: gives back what it did not take, or null. */
    public static ContentPayload receiveContent(ReceivingEditText view, ContentPayload payload) {
        return view.onReceiveContent(payload);
    }
}
