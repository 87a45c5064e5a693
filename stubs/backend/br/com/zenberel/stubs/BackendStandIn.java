/*
 * Stand-in for the app's backend API, which can't be had here: an HTTPS server on loopback
 * (OkHttp's MockWebServer, with a localhost certificate that this JVM is made to trust) that keeps
 * its state in memory and serves the routes that ApiClient calls. Account codes go to an outbox
 * in place of e-mail; entitlement answers unpaid; snapshots are signed with a key of its own,
 * which the app rightly refuses. Started by the tests and the start, which point the
 * "zenberel.api.url" setting at it.
 */
package br.com.zenberel.stubs;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn extends Dispatcher {
    /** An e-mail that the backend would have sent: the sign-in code and the link token. */
    public record Mail(String email, String code, String linkToken) {}

    public final List<Mail> outbox = new CopyOnWriteArrayList<>();
    public final List<String> telemetry = new CopyOnWriteArrayList<>();
    public final List<String> verifiedPurchases = new CopyOnWriteArrayList<>();
    public final List<JSONObject> deepRequests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair signingKey;
    private final Map<String, String> sessions = new HashMap<>(); // token -> account e-mail, "" for a device
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONArray> histories = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> triage = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // e-mail -> code
    private final Map<String, String> links = new HashMap<>(); // link token -> e-mail
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> verdicts = new TreeMap<>();

    public BackendStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKey = generator.generateKeyPair();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
        System.setProperty("zenberel.api.url", "https://localhost:" + server.getPort());
    }

    @Override public void close() {
        server.close();
    }

    @Override public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String route = request.getMethod() + " " + request.getUrl().encodedPath();
            JSONObject body = request.getBody() == null || request.getBody().size() == 0
                ? new JSONObject() : new JSONObject(request.getBody().utf8());
            switch (route) {
                case "POST /v1/session": return ok(new JSONObject().put("token", issue("")));
                case "POST /v1/account/code/request": return requestCode(body);
                case "POST /v1/account/code/verify": {
                    String email = body.getString("email");
                    if (!body.getString("code").equals(codes.get(email))) return error(400, "invalid_or_expired_code");
                    codes.remove(email);
                    return signIn(email, body.optString("displayName", names.get(email)));
                }
                case "POST /v1/account/link/verify": {
                    String email = links.remove(body.getString("token"));
                    return email == null ? error(400, "invalid_or_expired_link") : signIn(email, names.get(email));
                }
                default: break;
            }
            String auth = request.getHeaders().get("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            String owner = sessions.get(token);
            if (owner == null) return error(401, "unauthorized");
            if (route.startsWith("POST /v1/reputation") || route.equals("POST /v1/analysis/deep")
                    || route.startsWith("GET /v1/reputation/") && route.endsWith("snapshot")) {
                return reputationOrAnalysis(route, body, owner);
            }
            if (route.equals("POST /v1/billing/google/verify")) verifiedPurchases.add(body.getString("purchaseToken"));
            if (route.equals("GET /v1/entitlement") || route.equals("POST /v1/billing/google/verify")) {
                return ok(new JSONObject().put("status", "FREE").put("premium", false)
                    .put("expiresAtMillis", 0).put("source", "none"));
            }
            if (owner.isEmpty()) return error(401, "account_required");
            switch (route) {
                case "POST /v1/account/logout":
                    sessions.remove(token);
                    return ok(new JSONObject());
                case "DELETE /v1/account":
                    accounts.remove(owner);
                    histories.remove(owner);
                    triage.remove(owner);
                    sessions.values().removeIf(owner::equals);
                    return ok(new JSONObject());
                case "POST /v1/account/history":
                    histories.computeIfAbsent(owner, k -> new JSONArray()).put(body);
                    return ok(new JSONObject());
                case "GET /v1/account/history": {
                    JSONArray stored = histories.getOrDefault(owner, new JSONArray());
                    JSONArray newestFirst = new JSONArray();
                    for (int i = stored.length() - 1; i >= 0; i--) newestFirst.put(stored.get(i));
                    return ok(new JSONObject().put("items", newestFirst));
                }
                case "GET /v1/reputation/requests":
                    return ok(new JSONObject().put("items", new JSONArray(triage.getOrDefault(owner, Map.of()).values())));
                default:
                    return error(404, "not_found");
            }
        } catch (Exception malformed) {
            return error(400, "bad_request");
        }
    }

    private MockResponse requestCode(JSONObject body) throws Exception {
        String email = body.getString("email").trim().toLowerCase();
        if (!email.contains("@")) return error(400, "invalid_email");
        String code = String.format("%06d", random.nextInt(1_000_000));
        String link = UUID.randomUUID().toString();
        codes.put(email, code);
        links.put(link, email);
        names.put(email, body.optString("displayName"));
        outbox.add(new Mail(email, code, link));
        return ok(new JSONObject().put("sent", true));
    }

    private MockResponse signIn(String email, String displayName) throws Exception {
        JSONObject account = accounts.computeIfAbsent(email, k -> new JSONObject());
        account.put("id", "acc-" + Integer.toHexString(email.hashCode())).put("email", email)
            .put("displayName", displayName == null ? "" : displayName);
        return ok(new JSONObject().put("token", issue(email)).put("account", account));
    }

    private MockResponse reputationOrAnalysis(String route, JSONObject body, String owner) throws Exception {
        long now = System.currentTimeMillis();
        switch (route) {
            case "POST /v1/analysis/deep": {
                deepRequests.add(body);
                return ok(deepAnalysis(body));
            }
            case "POST /v1/reputation/report":
                verdicts.put(body.getString("domain").toLowerCase(), body.getString("verdict"));
                return ok(new JSONObject());
            case "POST /v1/reputation/telemetry": {
                JSONArray domains = body.getJSONArray("domains");
                for (int i = 0; i < domains.length(); i++) telemetry.add(domains.getString(i));
                return ok(new JSONObject());
            }
            case "POST /v1/reputation/triage": {
                if (owner.isEmpty()) return error(401, "account_required");
                JSONArray domains = body.getJSONArray("domains");
                Map<String, JSONObject> requests = triage.computeIfAbsent(owner, k -> new TreeMap<>());
                for (int i = 0; i < domains.length(); i++) {
                    requests.putIfAbsent(domains.getString(i), new JSONObject().put("domain", domains.getString(i))
                        .put("status", "pending").put("createdAt", now).put("updatedAt", now));
                }
                return ok(new JSONObject());
            }
            case "GET /v1/reputation/snapshot": {
                StringBuilder canonical = new StringBuilder().append(verdicts.size()).append('\n').append(now + 86_400_000L);
                TreeSet<String> scams = new TreeSet<>();
                verdicts.forEach((domain, verdict) -> { if (verdict.equals("scam")) scams.add(domain); });
                for (String domain : scams) canonical.append('\n').append(domain);
                return ok(new JSONObject().put("version", verdicts.size()).put("expiresAtMillis", now + 86_400_000L)
                    .put("domains", new JSONArray(scams)).put("signature", sign(canonical.toString())));
            }
            default: { // the verified snapshot: domains reported safe, named by their domain
                StringBuilder canonical = new StringBuilder().append(verdicts.size()).append('\n').append(now + 86_400_000L);
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, String> report : verdicts.entrySet()) {
                    if (!report.getValue().equals("safe")) continue;
                    entries.put(new JSONObject().put("domain", report.getKey()).put("companyName", report.getKey()).put("reviewedAt", now));
                    canonical.append('\n').append(report.getKey()).append('\n').append(report.getKey()).append('\n').append(now);
                }
                return ok(new JSONObject().put("version", verdicts.size()).put("expiresAtMillis", now + 86_400_000L)
                    .put("entries", entries).put("signature", sign(canonical.toString())));
            }
        }
    }

    /**
     * A plain second opinion: several local signals back each other and raise the risk, a masked
     * code, phone or card in the excerpt raises it more, and no signal at all lowers it.
     */
    private static JSONObject deepAnalysis(JSONObject body) throws Exception {
        JSONArray local = body.getJSONArray("localSignals");
        String excerpt = body.getString("suspiciousExcerpt");
        int adjustment = local.length() >= 2 ? 10 * local.length() : local.length() == 0 ? -body.getInt("localScore") : 0;
        JSONArray signals = new JSONArray();
        for (int i = 0; i < local.length(); i++) signals.put(local.getJSONObject(i).getString("type"));
        if (excerpt.matches(".*\\[(codigo|telefone|cartao|cpf)\\].*")) {
            adjustment += 10;
            signals.put("personal_data_requested");
        }
        JSONArray actions = new JSONArray();
        if (adjustment > 0) actions.put("Não pague nem compartilhe códigos.").put("Confirme por outro canal.");
        return new JSONObject().put("riskAdjustment", adjustment)
            .put("category", adjustment > 0 ? "Golpe provável" : local.length() == 0 ? "Sem sinais de golpe" : "Suspeita")
            .put("signals", signals).put("recommendedActions", actions);
    }

    private String issue(String owner) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, owner);
        return token;
    }

    private String sign(String canonical) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse(200, Headers.of("Content-Type", "application/json"), body.toString());
    }

    private static MockResponse error(int status, String code) {
        return new MockResponse(status, Headers.of("Content-Type", "application/json"), "{\"error\":\"" + code + "\"}");
    }
}
