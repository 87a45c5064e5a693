package br.com.zenberel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.zenberel.api.ApiClient;
import br.com.zenberel.stubs.BackendStandIn;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;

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

    /** The account history, once it holds that many items. */
    public static JSONArray history(ApiClient api, int size) throws InterruptedException {
        JSONArray[] items = { new JSONArray() };
        until(() -> {
            try {
                items[0] = (JSONArray) result(f -> api.fetchAccountHistory(f::complete, f::complete));
            } catch (Exception e) {
                return false;
            }
            return items[0].length() == size;
        });
        return items[0];
    }

    /** Signs in as a user does: asks for a code, then confirms the one that the backend mailed. */
    public static ApiClient.Account signIn(ApiClient api, BackendStandIn backend, String email) throws Exception {
        assertEquals(true, result(f -> api.requestAccountCode(email, "Ana", f::complete, f::complete)));
        BackendStandIn.Mail mail = backend.outbox.get(backend.outbox.size() - 1);
        return (ApiClient.Account) result(f -> api.verifyAccountCode(email, mail.code(), "Ana", f::complete, f::complete));
    }
}
