/*
 * Wraps the backend JSON API. Each public operation runs on a two-thread pool and reports through
 * success and error callbacks, which therefore run on a pool thread. Tokens live in
 * SecureSessionStore under "account_session", "device_session" and "account_profile". request
 * prefers the account token and falls back to the device token, and ensureSession obtains a device
 * token by install id when neither exists. Account sign-in flows use requestWithoutSession and
 * then storeAccountResponse. Every call ends in requestInternal, which wipes stored sessions on
 * 401 and turns non-2xx replies into ApiException codes that accountError maps to user messages,
 * while other operations report the one message from safeError.
 */
package br.com.zenberel.api;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.zenberel.security.LocalAnalyzer;
import br.com.zenberel.security.SecureSessionStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTPS client for the app's backend API. */
public final class ApiClient {
    /**
     * Filled by parseAccount through optString, so a missing key becomes an empty string rather
     * than null.
     */
    public record Account(String id, String email, String displayName) {}

    /**
     * riskAdjustment and category are copied straight from the deep-analysis response, and the two
     * arrays are kept as raw JSON.
     */
    public record DeepResult(int riskAdjustment, String category, JSONArray signals, JSONArray recommendedActions) {}

    /**
     * At most two requests run at once, and further tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final SecureSessionStore secureStore;
    private final SharedPreferences preferences;
    /**
     * Persisted in plain preferences so the same id is sent each time a device session is
     * requested.
     */
    private final String installId;

    public ApiClient(Context context) {
        preferences = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
        secureStore = new SecureSessionStore(context);
        String storedId = preferences.getString("install_id", null);
        // The id is generated only on first construction and written asynchronously by apply.
        installId = storedId != null ? storedId : UUID.randomUUID().toString();
        if (storedId == null) {
            preferences.edit().putString("install_id", installId).apply();
        }
        // Migrates legacy plaintext token to sealed storage.
        String legacy = preferences.getString("session", null);
        // The plaintext key is removed only after the sealed put succeeds; if put throws, the
        // value stays and migration is retried on the next construction.
        if (legacy != null) {
            try {
                secureStore.put("device_session", legacy);
                preferences.edit().remove("session").apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only an account token counts; a device token alone does not, and any 401 response clears the
     * account token.
     */
    public boolean isAccountSignedIn() {
        return secureStore.get("account_session") != null;
    }

    /**
     * Returns null when no profile is stored or when it cannot be read or parsed.
     */
    public Account cachedAccount() {
        try {
            String profile = secureStore.get("account_profile");
            return profile == null ? null : parseAccount(new JSONObject(profile));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The success callback always receives true, and purpose is fixed to "register".
     */
    public void requestAccountCode(
            String email, String displayName, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                requestWithoutSession(
                        "POST",
                        "/v1/account/code/request",
                        new JSONObject().put("email", email).put("displayName", displayName).put("purpose", "register"));
                onSuccess.accept(true);
            } catch (Exception error) {
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * On success the token and profile are stored before the callback receives the parsed account.
     */
    public void verifyAccountCode(
            String email,
            String code,
            String displayName,
            Consumer<Account> onSuccess,
            Consumer<String> onError) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("email", email)
                        .put("code", code)
                        .put("displayName", displayName);
                onSuccess.accept(storeAccountResponse(
                        requestWithoutSession("POST", "/v1/account/code/verify", payload)));
            } catch (Exception error) {
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * Same flow as code verification, but the server checks a link token instead of email and
     * code.
     */
    public void verifyAccountLink(String token, Consumer<Account> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject().put("token", token);
                onSuccess.accept(storeAccountResponse(
                        requestWithoutSession("POST", "/v1/account/link/verify", payload)));
            } catch (Exception error) {
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * Local account data is cleared whether or not the server call succeeds, so the user ends
     * signed out locally either way; the device session is kept.
     */
    public void logoutAccount(Consumer<Boolean> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                request("POST", "/v1/account/logout", null);
                clearAccount();
                onSuccess.accept(true);
            } catch (Exception error) {
                clearAccount();
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * Unlike logout, a failed call leaves local account data in place, so the user stays signed
     * in.
     */
    public void deleteAccount(Consumer<Boolean> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                request("DELETE", "/v1/account", null);
                clearAccount();
                onSuccess.accept(true);
            } catch (Exception error) {
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * The sign-in check runs on the caller's thread before queuing; without an account nothing is
     * sent, and failures are dropped with no callback.
     */
    public void saveAccountHistory(int riskScore, String category, String source) {
        if (!isAccountSignedIn()) {
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("occurredAt", System.currentTimeMillis())
                        .put("riskScore", riskScore)
                        .put("category", category)
                        .put("source", source);
                request("POST", "/v1/account/history", payload);
            } catch (Exception ignored) {
                // Falhas ao salvar o histórico são ignoradas.
            }
        });
    }

    /**
     * A response without "items" throws and reaches onError with the generic account message.
     */
    public void fetchAccountHistory(Consumer<JSONArray> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                onSuccess.accept(request("GET", "/v1/account/history", null).getJSONArray("items"));
            } catch (Exception error) {
                onError.accept(accountError(error));
            }
        });
    }

    /**
     * Only account data is removed; device_session survives, so anonymous calls still
     * authenticate.
     */
    private void clearAccount() {
        secureStore.remove("account_session");
        secureStore.remove("account_profile");
    }

    /**
     * ensureSession runs first so the request carries at least a device token.
     */
    public void verifyGooglePurchase(
            String purchaseToken, Consumer<Entitlement> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                JSONObject payload = new JSONObject()
                        .put("productId", "antigolpe_premium_monthly")
                        .put("purchaseToken", purchaseToken);
                onSuccess.accept(parseEntitlement(request("POST", "/v1/billing/google/verify", payload)));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    public void refreshEntitlement(Consumer<Entitlement> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                onSuccess.accept(parseEntitlement(request("GET", "/v1/entitlement", null)));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * Each local signal is reduced to type and severity. If the response lacks any of the four
     * fields, the getter throws and the error path reports the safeError message.
     */
    public void deepAnalyze(
            String suspiciousExcerpt,
            LocalAnalyzer.Result localResult,
            String conversationId,
            Consumer<DeepResult> onSuccess,
            Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                JSONArray signals = new JSONArray();
                for (LocalAnalyzer.Signal signal : localResult.signals()) {
                    signals.put(new JSONObject()
                            .put("type", signal.type())
                            .put("severity", signal.severity()));
                }
                JSONObject payload = new JSONObject()
                        .put("suspiciousExcerpt", suspiciousExcerpt)
                        .put("localScore", localResult.score())
                        .put("localSignals", signals)
                        .put("conversationId", conversationId);
                JSONObject response = request("POST", "/v1/analysis/deep", payload);
                onSuccess.accept(new DeepResult(
                        response.getInt("riskAdjustment"),
                        response.getString("category"),
                        response.getJSONArray("signals"),
                        response.getJSONArray("recommendedActions")));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    public void fetchReputation(Consumer<JSONObject> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                onSuccess.accept(request("GET", "/v1/reputation/snapshot", null));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    public void fetchVerifiedCompanies(Consumer<JSONObject> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                onSuccess.accept(request("GET", "/v1/reputation/verified-snapshot", null));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * When signed out, onError runs synchronously on the caller's thread, not on the pool.
     */
    public void reportDomain(String domain, String verdict, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        if (!isAccountSignedIn()) {
            onError.accept("Entre na sua conta para enviar e acompanhar a solicitação.");
            return;
        }
        executor.execute(() -> {
            try {
                ensureSession();
                request("POST", "/v1/reputation/report",
                        new JSONObject().put("domain", domain).put("verdict", verdict));
                onSuccess.accept(true);
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * No sign-in is required; a device session is enough, and an empty collection is sent as an
     * empty array.
     */
    public void sendDomainTelemetry(
            Collection<String> domains, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        executor.execute(() -> {
            try {
                ensureSession();
                request("POST", "/v1/reputation/telemetry", new JSONObject().put("domains", new JSONArray(domains)));
                onSuccess.accept(true);
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * Unlike reportDomain there is no ensureSession, so the request relies on the account token
     * found by the check below.
     */
    public void submitDomainTriage(
            Collection<String> domains, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        if (!isAccountSignedIn()) {
            onError.accept("Entre na sua conta para acompanhar solicitações.");
            return;
        }
        executor.execute(() -> {
            try {
                request("POST", "/v1/reputation/triage", new JSONObject().put("domains", new JSONArray(domains)));
                onSuccess.accept(true);
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * Requires an account, and the response must hold an "items" array.
     */
    public void fetchTriageRequests(Consumer<JSONArray> onSuccess, Consumer<String> onError) {
        if (!isAccountSignedIn()) {
            onError.accept("Entre na sua conta para acompanhar solicitações.");
            return;
        }
        executor.execute(() -> {
            try {
                onSuccess.accept(request("GET", "/v1/reputation/requests", null).getJSONArray("items"));
            } catch (Exception error) {
                onError.accept(safeError(error));
            }
        });
    }

    /**
     * Makes no network call when either token exists; otherwise registers the install id and
     * stores the returned token, throwing if "token" is absent.
     */
    private void ensureSession() throws Exception {
        if (secureStore.get("account_session") != null || secureStore.get("device_session") != null) {
            return;
        }
        JSONObject response = requestWithoutSession("POST", "/v1/session", new JSONObject().put("installId", installId));
        secureStore.put("device_session", response.getString("token"));
    }

    /**
     * With neither token stored, the request goes out without an Authorization header.
     */
    private JSONObject request(String method, String path, JSONObject payload) throws Exception {
        String token = secureStore.get("account_session");
        if (token == null) {
            token = secureStore.get("device_session");
        }
        return requestInternal(method, path, payload, token);
    }

    private JSONObject requestWithoutSession(String method, String path, JSONObject payload)
            throws Exception {
        return requestInternal(method, path, payload, null);
    }

    private JSONObject requestInternal(
            String method, String path, JSONObject payload, String token) throws Exception {
        String baseUrl = System.getProperty("zenberel.api.url", "https://security.example");
        if (!baseUrl.startsWith("https://")) {
            throw new SecurityException("A API exige HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Connect waits at most 4 seconds and each read at most 12 seconds.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (payload != null) {
            // The payload is encoded once so its exact byte length can be declared for
            // fixed-length streaming.
            byte[] encoded = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(encoded.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
        }
        // Reading the status sends the request; non-2xx bodies come from the error stream, which
        // may be null and then yields an empty body.
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        StringBuilder body = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line breaks; for JSON this changes nothing, since raw newlines
                // only occur as whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
        }
        // A 401 wipes the account session, profile and device session, so the user is signed out
        // and the next ensureSession fetches a new device token.
        if (status == 401) {
            clearAccount();
            secureStore.remove("device_session");
        }
        // The code comes from the body's "error" field, falling back to "api_error" when the body
        // is empty, not JSON or lacks it. Example: 429 with {"error":"rate_limited"} becomes
        // ApiException(429, "rate_limited"), which accountError turns into the too-many-attempts
        // message.
        if (status < 200 || status >= 300) {
            String code;
            try {
                code = new JSONObject(body.toString()).optString("error", "api_error");
            } catch (Exception ignored) {
                code = "api_error";
            }
            throw new ApiException(status, code);
        }
        // An empty 2xx body becomes an empty object, so calls that ignore the result still
        // succeed, while callers reading required keys will throw.
        return body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
    }

    /**
     * valueOf is case-sensitive: a missing status becomes UNKNOWN, and an unmatched value such as
     * "active" also falls to UNKNOWN. The other fields default to false, 0 and "none".
     */
    private Entitlement parseEntitlement(JSONObject object) {
        Entitlement.Status status;
        try {
            status =
                    Entitlement.Status.valueOf(object.optString("status", Entitlement.Status.UNKNOWN.name()));
        } catch (IllegalArgumentException ignored) {
            status = Entitlement.Status.UNKNOWN;
        }
        return new Entitlement(
                status,
                object.optBoolean("premium", false),
                object.optLong("expiresAtMillis", 0),
                object.optString("source", "none"));
    }

    private Account parseAccount(JSONObject object) {
        return new Account(
                object.optString("id"), object.optString("email"), object.optString("displayName"));
    }

    /**
     * Reading "account" first means a response without it stores nothing; the token is saved
     * before the profile.
     */
    private Account storeAccountResponse(JSONObject response) throws Exception {
        JSONObject accountJson = response.getJSONObject("account");
        secureStore.put("account_session", response.getString("token"));
        secureStore.put("account_profile", accountJson.toString());
        return parseAccount(accountJson);
    }

    /**
     * Carries the HTTP status and server error code; accountError reads only the code.
     */
    private static final class ApiException extends Exception {
        final int status;
        final String code;

        ApiException(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Only ApiException codes get specific messages; network failures, JSON errors and the HTTPS
     * check all get the generic account message.
     */
    private String accountError(Exception error) {
        if (error instanceof ApiException apiException) {
            return switch (apiException.code) {
                case "invalid_or_expired_code",
                        "invalid_or_expired_link",
                        "invalid_code" -> "A confirmação está incorreta ou expirou. Peça um novo código.";
                case "rate_limited" -> "Muitas tentativas. Aguarde um pouco antes de tentar novamente.";
                case "email_not_configured" -> "O envio de códigos ainda precisa ser ativado no servidor.";
                case "email_temporarily_unavailable" -> "Não foi possível enviar o e-mail agora. Tente novamente mais tarde.";
                default -> "Não foi possível acessar a conta agora.";
            };
        }
        return "Não foi possível acessar a conta agora.";
    }

    /**
     * The argument is unused, so every failure yields the same message whatever its cause.
     */
    private String safeError(Exception ignored) {
        return "A proteção local continua ativa. A análise avançada não está disponível no momento.";
    }
}
