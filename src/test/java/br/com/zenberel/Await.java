package br.com.zenberel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Waits for what ApiClient answers on its executor. */
public final class Await {
    private Await() {}

    /** The value handed to whichever callback the call completes first. */
    public static Object result(Consumer<CompletableFuture<Object>> call) throws Exception {
        CompletableFuture<Object> future = new CompletableFuture<>();
        call.accept(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
