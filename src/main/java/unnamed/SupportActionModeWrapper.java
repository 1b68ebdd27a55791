/*
 * A four-slot holder whose fields change meaning with the constructor used. The layouts are: an
 * action-mode callback adapter (context, callback, mode wrappers, menu cache); an emoji metadata
 * index (metadata list, codepoint chars, lookup trie, typeface); a view-model provider (store,
 * factory, extras, lock); a back-callback registry (owner, dispatcher, two sets); or a list plus
 * two maps. Each method casts the fields to the types one constructor stored. It therefore works
 * only on an instance built by that constructor, and on others throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.collection.ArrayMap;
import androidx.lifecycle.Lifecycle;

import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class SupportActionModeWrapper {
    public final Object first;
    public final Object second;
    public final Object third;
    public Object fourth;

    /**
     * An empty list for snapshot and an empty map read by checkValues and collectValues; fourth
     * stays null.
     */
    public SupportActionModeWrapper() {
        this.first = new ArrayList();
        this.second = new HashMap();
        this.third = new HashMap();
    }

    public SupportActionModeWrapper(Context context, ActionMode.Callback callback) {
        this.third = context;
        this.second = callback;
        this.first = new ArrayList();
        // Caches one wrapped menu per compat menu for onCreateActionMode.
        this.fourth = new ArrayMap(0);
    }

    public SupportActionModeWrapper(Typeface typeface, EmojiMetadataList metadataList) {
        this.fourth = typeface;
        this.first = metadataList;
        this.third = new EmojiNode(1024);
        // A zero field offset means the field is absent, giving zero entries. Otherwise the stored
        // relative offset is followed to the vector, whose first int is its length.
        int listOffset = metadataList.fieldOffset(6);
        int count = 0;
        if (listOffset != 0) {
            int i = listOffset + metadataList.position;
            count = metadataList.buffer.getInt(i + metadataList.buffer.getInt(i));
        }
        // Two chars per entry fit any codepoint. A supplementary one fills both as a surrogate
        // pair, while a BMP one fills the first and leaves the second zero.
        char[] chars = new char[count * 2];
        this.second = chars;
        for (int index = 0; index < count; index++) {
            EmojiEntry entry = new EmojiEntry(this, index);
            FlatTable table = entry.metadata();
            int idOffset = table.fieldOffset(4);
            int codepoint = idOffset != 0 ? table.buffer.getInt(idOffset + table.position) : 0;
            Character.toChars(codepoint, chars, index * 2);
            int lengthOffset = table.fieldOffset(16);
            int length = 0;
            if (lengthOffset != 0) {
                int i = lengthOffset + table.position;
                length = table.buffer.getInt(i + table.buffer.getInt(i));
            }
            // Each entry needs a positive codepoint length, or the argument check fails. The root
            // then receives the entry with start 0 and end length - 1.
            boolean valid = length > 0;
            if (!valid) {
                Checks.failArgument("invalid metadata codepoint length");
                throw null;
            }
            EmojiNode root = (EmojiNode) this.third;
            root.put(entry, 0, length - 1);
        }
    }

    /**
     * The store and extras are null-checked by getClass, but the factory is stored unchecked; the
     * lock serializes getModel.
     */
    public SupportActionModeWrapper(ModelStore store, ModelFactory factory, ExtrasBase extras) {
        store.getClass();
        extras.getClass();
        this.first = store;
        this.second = factory;
        this.third = extras;
        this.fourth = new StoreLock((byte) 28);
    }

    /**
     * Callbacks and handlers share the fourth set, which keeps either from being registered twice.
     */
    public SupportActionModeWrapper(ContentReceiverOwner owner) {
        this.first = owner;
        this.second = new CallbackDispatcher();
        this.third = new LinkedHashSet();
        this.fourth = new LinkedHashSet();
    }

    /**
     * Registers at priority -1 only if the callback was not already in the set.
     */
    public final void addCallback(OnBackPressedCallback callback) {
        if (((LinkedHashSet) this.fourth).add(callback)) {
            ((CallbackDispatcher) this.second).register(this, callback, -1);
        }
    }

    /**
     * Only priorities 0 and 1 pass; any other value goes to the value-failure check and is not
     * registered.
     */
    public final void addHandler(PriorityHandler handler, int priority) {
        if (priority != 1 && priority != 0) {
            Checks.failValue(StringUtil.withNumber(priority, "Unsupported priority value: "));
        } else if (((LinkedHashSet) this.fourth).add(handler)) {
            ((CallbackDispatcher) this.second).register(this, handler, priority);
        }
    }

    /**
     * The emptiness check runs unlocked and returns the shared immutable empty list. Otherwise a
     * copy made under the list's lock is returned, so callers can iterate without holding the
     * lock.
     */
    public List snapshot() {
        if (((ArrayList) this.first).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized ((ArrayList) this.first) {
            return new ArrayList((ArrayList) this.first);
        }
    }

    /**
     * Starts a gesture only while the dispatcher state is 0. It snapshots the handlers for -1,
     * sets the state to -1 and records the callback, so later calls are ignored until the state
     * changes back. A started event is sent only when info is non-null.
     */
    public void beginGesture(OnBackPressedCallback callback, BackEventCompat info) {
        CallbackDispatcher dispatcher = (CallbackDispatcher) this.second;
        if (dispatcher.state != 0) {
            return;
        }
        dispatcher.activeHandlers = dispatcher.handlersFor(-1);
        dispatcher.state = -1;
        dispatcher.current = callback;
        if (info != null) {
            dispatcher.events.send(null, new GestureStarted(info));
        }
    }

    public void checkValues() {
        for (Object value : ((HashMap) this.second).values()) {
            StringUtil.checkValue(value);
        }
    }

    /**
     * Checks each map value as checkValues does and returns the values in a new list, in the map's
     * iteration order.
     */
    public ArrayList collectValues() {
        ArrayList arrayList = new ArrayList();
        for (Object value : ((HashMap) this.second).values()) {
            StringUtil.checkValue(value);
            arrayList.add(value);
        }
        return arrayList;
    }

    /**
     * Searches the list linearly by identity of the wrapped mode. On a miss, a new wrapper is
     * appended and returned, so each distinct mode gets one wrapper; nothing here removes entries.
     */
    public WrappedActionMode wrapperFor(CompatActionMode mode) {
        ArrayList arrayList = (ArrayList) this.first;
        int size = arrayList.size();
        int i = 0;
        while (true) {
            Context context = (Context) this.third;
            if (i >= size) {
                WrappedActionMode created = new WrappedActionMode(context, mode);
                arrayList.add(created);
                return created;
            }
            WrappedActionMode existing = (WrappedActionMode) arrayList.get(i);
            if (existing != null && existing.mode == mode) {
                return existing;
            }
            i++;
        }
    }

    /**
     * Under the lock, an existing model of the requested class under this key is reused, with
     * saved state reattached when the factory has a lifecycle. Otherwise a new model is created
     * and stored. Example: if key k holds a model of class A and B is requested, a B is created,
     * it replaces A in the store, and A is cleared.
     */
    public ViewModelBase getModel(KClass modelClass, String key) {
        ViewModelBase model;
        synchronized (((StoreLock) this.fourth)) {
            ModelStore store = (ModelStore) this.first;
            store.getClass();
            ViewModelBase existing = (ViewModelBase) store.models.get(key);
            if (modelClass.isInstance(existing)) {
                ModelFactory factory = (ModelFactory) this.second;
                if (factory instanceof SavedStateModelFactory) {
                    SavedStateModelFactory savedStateFactory = (SavedStateModelFactory) factory;
                    existing.getClass();
                    Lifecycle lifecycle = savedStateFactory.lifecycle;
                    if (lifecycle != null) {
                        StateRegistry registry = savedStateFactory.registry;
                        registry.getClass();
                        Util.attachState(existing, registry, lifecycle);
                    }
                }
                existing.getClass();
                model = existing;
            } else {
                MutableExtras extras = new MutableExtras((ExtrasBase) this.third);
                ExtrasKey modelKey = ExtrasKeys.MODEL_KEY;
                extras.map.put(modelKey, key);
                ModelFactory factory = (ModelFactory) this.second;
                try {
                    // An AbstractMethodError arises when the factory's class lacks the newer
                    // method. Creation then falls back to the extras-taking overload, and after
                    // that to the plain one.
                    model = factory.createForClass(modelClass, extras);
                } catch (AbstractMethodError unused) {
                    try {
                        model = factory.createWithExtras(Util.javaClassOf(modelClass), extras);
                    } catch (AbstractMethodError unused2) {
                        model = factory.create(Util.javaClassOf(modelClass));
                    }
                }
                model.getClass();
                ViewModelBase previous = (ViewModelBase) store.models.put(key, model);
                if (previous != null) {
                    previous.clear();
                }
            }
        }
        return model;
    }

    public boolean onActionItemClicked(CompatActionMode mode, MenuItem menuItem) {
        return ((ActionMode.Callback) this.second).onActionItemClicked(wrapperFor(mode), new WrappedMenuItem((Context) this.third, (CompatMenuItem) menuItem));
    }

    public boolean onCreateActionMode(CompatActionMode mode, CompatMenu compatMenu) {
        ActionMode.Callback callback = (ActionMode.Callback) this.second;
        WrappedActionMode wrapper = wrapperFor(mode);
        ArrayMap menus = (ArrayMap) this.fourth;
        // Reuses the cached menu wrapper, so repeated calls pass the callback the same Menu for a
        // given compat menu.
        Menu menu = (Menu) menus.get(compatMenu);
        if (menu == null) {
            menu = new WrappedMenu((Context) this.third, compatMenu);
            menus.put(compatMenu, menu);
        }
        return callback.onCreateActionMode(wrapper, menu);
    }
}
