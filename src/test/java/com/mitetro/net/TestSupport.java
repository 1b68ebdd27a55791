package com.mitetro.net;

import android.content.Context;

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
    /** Forgets FlowJournal's database, so the next init opens this test's own. */
    public static void resetJournal() throws Exception {
        Field db = FlowJournal.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
    }

    public static void freshJournal(Context context) throws Exception {
        resetJournal();
        FlowJournal.INSTANCE.init(context);
    }

    /** Runs an asynchronous call and waits for the value it hands its callback. */
    public static <T> T await(Consumer<Function1<T, Unit>> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> value = new AtomicReference<>();
        call.accept(result -> {
            value.set(result);
            done.countDown();
            return Unit.INSTANCE;
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no callback");
        return value.get();
    }
}
