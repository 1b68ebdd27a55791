/*
 * Builds the main-thread coroutine dispatcher once, when the class initializes, and exposes it
 * through a static field. It iterates a fixed one-element list of factories and takes the first.
 * It then wraps an asynchronous handler on the main looper in a dispatcher. Without a factory or a
 * main looper, it calls the state-failure check instead of building one.
 */
package unnamed;

import android.os.Looper;

import androidx.core.os.HandlerCompat;

import kotlin.sequences.SequencesKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatcherLoader {
    public static final HandlerDispatcher mainDispatcher;

    static {
        Object next = null;
        String property = null;
        try {
            // A SecurityException while reading the system property is ignored and leaves the
            // property null.
            property = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException unused) {
        }
        if (property != null) {
            Boolean.parseBoolean(property);
        }
        Iterator iterator;
        try {
            // Any failure while building the factory list surfaces as a ServiceConfigurationError.
            iterator = Arrays.asList(new MainFactory[]{new MainFactory()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        Iterator it = SequencesKt.toList(SequencesKt.asSequence(iterator)).iterator();
        // Only the first factory is used; any further ones are merely null-checked.
        if (it.hasNext()) {
            next = it.next();
            if (it.hasNext()) {
                ((MainFactory) next).getClass();
                do {
                    ((MainFactory) it.next()).getClass();
                } while (it.hasNext());
            }
        }
        HandlerDispatcher dispatcher = null;
        if (next != null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                // Messages from an async handler skip synchronization barriers, so posted
                // coroutine work is not delayed behind them on the main looper.
                dispatcher = new HandlerDispatcher(HandlerCompat.createAsync(mainLooper), false);
            } else {
                Checks.failState("The main looper is not available");
            }
        } else {
            Checks.failState("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
        }
        mainDispatcher = dispatcher;
    }
}
