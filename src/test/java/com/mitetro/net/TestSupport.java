/*
 * Helpers the tests share: resetting and reopening FlowJournal's database, a depth-first search of
 * a view tree for a view of a given type, and turning a callback-style asynchronous call into a
 * blocking one. resetJournal reaches the private static db field by reflection. freshJournal
 * follows it with init, so the journal has a database again before the test records anything.
 */
package com.mitetro.net;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mitetro.net.journal.FlowDatabase;
import com.mitetro.net.journal.FlowJournal;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Shared by the tests: Robolectric keeps statics for the whole run, so singletons are reset. */
public final class TestSupport {
    /** Forgets FlowJournal's database, once its queued work is done, so the next init opens a new one. */
    public static void resetJournal() throws Exception {
        Field db = FlowJournal.class.getDeclaredField("db");
        db.setAccessible(true);
        // The countAsync wait runs before close, so writes still queued from an earlier test do
        // not run against a closed database.
        FlowDatabase open = (FlowDatabase) db.get(null);
        if (open != null) {
            await(cb -> FlowJournal.INSTANCE.countAsync(cb));
            open.close();
        }
        // With db null the journal acts as it does before init: FlowJournalTest shows that calls
        // then answer empty at once.
        db.set(null, null);
    }

    public static void freshJournal(Context context) throws Exception {
        resetJournal();
        FlowJournal.INSTANCE.init(context);
    }

    /** The first view of type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so a matching container wins over matching
        // descendants. Children are searched depth first in index order.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs an asynchronous call and waits for the value it hands its callback. */
    public static <T> T await(Consumer<Function1<T, Unit>> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> value = new AtomicReference<>();
        // The callback may run on another thread. Setting the value before countDown makes it
        // visible to the thread waiting on the latch.
        call.accept(result -> {
            value.set(result);
            done.countDown();
            return Unit.INSTANCE;
        });
        // The ten-second bound turns a lost callback into a test failure rather than a hang. A
        // null result comes back as null.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no callback");
        return value.get();
    }
}
