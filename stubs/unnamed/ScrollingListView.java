// Stands in for the ListView that the shrunk AutoScrollListener scrolls.
package unnamed;

import android.content.Context;
import android.widget.ListView;

public class ScrollingListView extends ListView {
    public ScrollingListView(Context context) {
        super(context);
    }
}
