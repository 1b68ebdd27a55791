// Stands in for activity's internal back event dispatcher, which the shrunk SupportActionModeWrapper registers with.
package unnamed;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class CallbackDispatcher {
    /** 0 while idle; -1 while a gesture runs. */
    public int state;
    public List<Object> activeHandlers = new ArrayList<>();
    public OnBackPressedCallback current;
    public final Events events = new Events();
    private final TreeMap<Integer, List<Object>> handlers = new TreeMap<>();

    public void register(SupportActionModeWrapper owner, Object handler, int priority) {
        handlers.computeIfAbsent(priority, p -> new ArrayList<>()).add(handler);
    }

    /** The handlers registered at priority, the latest first. */
    public List<Object> handlersFor(int priority) {
        List<Object> found = new ArrayList<>(handlers.getOrDefault(priority, new ArrayList<>()));
        java.util.Collections.reverse(found);
        return found;
    }

    /** The events sent while a gesture runs, in order. */
    public static final class Events {
        public final List<Object> sent = new ArrayList<>();

        public void send(Object key, Object event) {
            sent.add(event);
        }
    }
}
