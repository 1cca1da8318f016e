/*
 * Runs an OAuth authorization-code sign-in with PKCE against endpoints read from two discovery
 * documents, and keeps the resulting tokens in an AccountTokenStore. signInIntent stages a
 * verifier, state and nonce in the store and returns a browser intent. handleCallback later reads
 * and clears that staged attempt, checks state, exchanges the code and checks the id_token nonce
 * before saving tokens. validAccessToken and signOut work on the same stored tokens, refreshing or
 * clearing them. All network calls go through tokenRequest and http, which turn HTTP and I/O
 * outcomes into AccountException failures, while discovered endpoints sit in one static field
 * shared by every instance.
 */
package com.mirirex.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.mirirex.app.account.AccountTokenStore.Tokens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Core auth manager for the Customer Account API. PKCE via java.security MessageDigest;
 * no third-party OAuth deps.
 *
 * The network-bound methods here are SYNC and do blocking I/O — callers MUST run
 * them on {@link #IO}.
 */
public final class CustomerAccountAuth {

    /** Every failure the module can produce; user-facing text comes from {@link AccountException#userMessage}. */
    public enum Failure {
        /**
         * THROTTLED and NETWORK are the two kinds validAccessToken treats as transient and so
         * keeps stored tokens; every other refresh failure clears them.
         */
        NOT_CONFIGURED, LOGIN_REQUIRED, SESSION_EXPIRED, THROTTLED,
        UNAUTHORIZED, USER_ERRORS, NETWORK, SERVER
    }

    /** Typed error so the UI can map failures to calm bilingual messages. */
    public static final class AccountException extends Exception {
        public final Failure failure;
        /**
         * Seconds parsed from a Retry-After header; only tokenRequest sets it, on a 429, and it is
         * null when the header is absent or not an integer.
         */
        public final Integer retryAfterSeconds;

        public AccountException(Failure failure, String internalDetail) {
            this(failure, internalDetail, null);
        }

        public AccountException(Failure failure, String internalDetail, Integer retryAfterSeconds) {
            // The detail becomes getMessage(), which userMessage returns verbatim only for
            // USER_ERRORS; for other kinds it is internal text such as "token 500".
            super(internalDetail);
            this.failure = failure;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /** Calm, specific EN/AR copy tied to the exact failure kind. */
        public String userMessage(boolean ar) {
            // LOGIN_REQUIRED, SESSION_EXPIRED and UNAUTHORIZED share one message; SERVER and any
            // kind not listed fall to the default.
            switch (failure) {
                case NOT_CONFIGURED: return ar
                        ? "تسجيل الدخول داخل التطبيق قيد التفعيل"
                        : "In-app sign-in is being activated";
                case LOGIN_REQUIRED:
                case SESSION_EXPIRED:
                case UNAUTHORIZED: return ar
                        ? "انتهت جلستك، سجّل الدخول من جديد"
                        : "Your session ended. Please sign in again.";
                case THROTTLED: return ar
                        ? "طلبات كثيرة في وقت قصير، حاول بعد لحظات"
                        : "Too many requests just now. Please try again in a moment.";
                case USER_ERRORS: return getMessage();  // already user-facing
                case NETWORK: return ar
                        ? "لا يوجد اتصال، تحقق من الشبكة وحاول مجدداً"
                        : "No connection. Check your network and try again.";
                case SERVER:
                default: return ar
                        ? "حدث خطأ، حاول مرة أخرى"
                        : "Something went wrong. Please try again.";
            }
        }
    }

    /** Endpoints discovered from the two .well-known documents (cached per process). */
    public static final class Discovery {
        public String authorization;
        public String token;
        public String endSession;
        public String graphql;
    }

    /**
     * Raw HTTP outcome from http; body starts empty so a response with no readable stream leaves
     * an empty string rather than null.
     */
    static final class Response {
        int status;
        String body = "";
        Integer retryAfter;
    }

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final AccountTokenStore store;
    /**
     * Shared by every instance and filled on the first successful discover; nothing in this class
     * resets it, so endpoints stay fixed for the life of the process.
     */
    private static Discovery cached;

    public CustomerAccountAuth(Context ctx) {
        this.store = new AccountTokenStore(ctx);
    }

    public AccountTokenStore store() { return store; }

    public boolean isSignedIn() {
        // Checks only that tokens exist, not that they are unexpired or refreshable, so a true
        // result can still lead validAccessToken to throw SESSION_EXPIRED.
        return CustomerAccountConfig.isConfigured() && store.loadTokens() != null;
    }

    // ---- Discovery ----
    public Discovery discover() throws AccountException {
        // Reads the static field once into a local so the null check and the return see the same
        // value.
        Discovery d = cached;
        if (d != null) return d;
        if (!CustomerAccountConfig.isConfigured()) {
            throw new AccountException(Failure.NOT_CONFIGURED, "config");
        }
        try {
            // Two blocking GETs run in sequence; an I/O error in either passes through as NETWORK
            // via the first catch, while a non-JSON body or missing key becomes SERVER.
            JSONObject oid = new JSONObject(http(
                    "GET", "https://store.example/.well-known/openid-configuration", null, null).body);
            JSONObject cfg = new JSONObject(http(
                    "GET", "https://store.example/.well-known/customer-account-api", null, null).body);
            Discovery fresh = new Discovery();
            fresh.authorization = oid.getString("authorization_endpoint");
            fresh.token = oid.getString("token_endpoint");
            fresh.endSession = oid.getString("end_session_endpoint");
            fresh.graphql = cfg.getString("graphql_api");
            // Cached only after all four endpoints parsed, so a partial discovery is never stored.
            cached = fresh;
            return fresh;
        } catch (AccountException e) {
            throw e;
        } catch (Exception e) {
            throw new AccountException(Failure.SERVER, "discovery");
        }
    }

    // ---- authorize (PKCE) ----
    /** Builds the authorize URL + stages the attempt. Open in Chrome Custom Tabs. The optional
     *  loginHint pre-fills the email. */
    public Intent signInIntent(String locale, String country, String loginHint)
            throws AccountException {
        Discovery disc = discover();
        // 64 characters falls inside the 43 to 128 range PKCE allows for a verifier, and every
        // character comes from the unreserved set.
        String v = randomString(64);   // code_verifier
        String s = randomString(32);   // state
        String n = randomString(32);   // nonce
        // Staged before the URL is returned because handleCallback reads these values back to
        // check state and nonce and to send the verifier.
        store.savePending(v, s, n);

        Uri.Builder url = Uri.parse(disc.authorization).buildUpon()
                .appendQueryParameter("scope", CustomerAccountConfig.SCOPE)
                .appendQueryParameter("client_id", CustomerAccountConfig.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", CustomerAccountConfig.redirectUri())
                .appendQueryParameter("state", s)
                .appendQueryParameter("nonce", n)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("locale", locale);
        try {
            // code_challenge = base64url(sha256(v)), unpadded (RFC 7636 S256).
            url.appendQueryParameter("code_challenge", challenge(v));
        } catch (Exception e) {
            throw new AccountException(Failure.SERVER, "pkce");
        }
        // Both are added only when given; an empty loginHint counts as absent, while an empty
        // country is still sent.
        if (country != null) url.appendQueryParameter("region_country", country);
        if (loginHint != null && !loginHint.isEmpty()) url.appendQueryParameter("login_hint", loginHint);

        Intent i = new Intent(Intent.ACTION_VIEW, url.build());
        // A SESSION extra, even null, asks a Custom Tabs capable browser to open the URL as a
        // custom tab; TITLE_VISIBILITY 1 asks it to show the page title.
        i.putExtra("android.support.customtabs.extra.SESSION", (Bundle) null);
        i.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        return i;
    }

    // ---- callback + exchange ----
    /** Consumes the OAuth redirect deep link. Throws AccountException(LOGIN_REQUIRED) when the
     *  redirect carries error=login_required. */
    public void handleCallback(Uri callback) throws AccountException {
        // Pending data is loaded and cleared before any check, so every callback, successful or
        // not, consumes the staged attempt and a repeated redirect finds nothing.
        JSONObject pending = store.loadPending();
        store.clearPending();

        // Checked before the missing-pending test, so this redirect yields LOGIN_REQUIRED even
        // when no attempt was staged.
        if ("login_required".equals(callback.getQueryParameter("error"))) {
            throw new AccountException(Failure.LOGIN_REQUIRED, "login_required");
        }
        // Other error values carry no code and end below as SERVER.
        if (pending == null) throw new AccountException(Failure.SERVER, "no pending attempt");

        String code = callback.getQueryParameter("code");
        try {
            // State must match what we staged.
            if (code == null || !pending.getString("s").equals(callback.getQueryParameter("state"))) {
                throw new AccountException(Failure.SERVER, "callback state/code");
            }
            // code + code_verifier exchange (no client_secret).
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "authorization_code");
            form.put("client_id", CustomerAccountConfig.CLIENT_ID);
            form.put("redirect_uri", CustomerAccountConfig.redirectUri());
            form.put("code", code);
            form.put("code_verifier", pending.getString("v"));
            // previous is null here, so refresh_token and id_token come only from this response.
            Tokens toks = tokenRequest(form, null);
            // id_token nonce check.
            if (toks.idToken != null) {
                String nonce = jwtClaim(toks.idToken, "nonce");
                if (!pending.getString("n").equals(nonce)) {
                    throw new AccountException(Failure.SERVER, "nonce mismatch");
                }
            }
            store.saveTokens(toks);
        } catch (AccountException e) {
            throw e;
        } catch (Exception e) {
            throw new AccountException(Failure.SERVER, "callback");
        }
    }

    // ---- token vault ----
    /** Returns a valid bearer token, refreshing when inside the 60s lead window. Sync — IO. */
    public String validAccessToken() throws AccountException {
        Tokens toks = store.loadTokens();
        if (toks == null) throw new AccountException(Failure.LOGIN_REQUIRED, "no tokens");
        // Example: with 30s left, 30000 is not above the 60000 lead, so a refresh runs; with 90s
        // left the stored token is returned unchanged.
        if (toks.expiresAtMs - System.currentTimeMillis() > CustomerAccountConfig.REFRESH_LEAD_MS) {
            return toks.accessToken;
        }
        // An expiring session with no refresh token cannot be renewed, so tokens are dropped and
        // the user must sign in again.
        if (toks.refreshToken == null) {
            store.clearTokens();
            throw new AccountException(Failure.SESSION_EXPIRED, "no refresh token");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("client_id", CustomerAccountConfig.CLIENT_ID);
        form.put("refresh_token", toks.refreshToken);
        try {
            // Passing the current tokens lets tokenRequest carry over the refresh and id tokens
            // when the response omits them.
            Tokens fresh = tokenRequest(form, toks);
            store.saveTokens(fresh);
            return fresh.accessToken;
        } catch (AccountException e) {
            if (e.failure == Failure.NETWORK || e.failure == Failure.THROTTLED) {
                // Keep tokens — don't kill the session on a transient failure.
                throw e;
            }
            // Any other refresh failure → session unrecoverable.
            store.clearTokens();
            // Reached for any non-200 other than 429, an unparseable body or a discovery failure,
            // including a 400 or 401 from the token endpoint.
            throw new AccountException(Failure.SESSION_EXPIRED, "refresh failed");
        }
    }

    /** Marks the session expired by clearing the stored tokens. */
    public void expire() {
        store.clearTokens();
    }

    // ---- Logout ----
    /** Best-effort RP-initiated logout then local clear. Sync — IO. */
    public void signOut() {
        try {
            // Tokens without an id_token skip the remote call because the end-session URL needs it
            // as id_token_hint.
            Tokens toks = store.loadTokens();
            if (toks != null && toks.idToken != null) {
                Discovery d = discover();
                String logout = Uri.parse(d.endSession).buildUpon()
                        .appendQueryParameter("id_token_hint", toks.idToken)
                        .build().toString();
                // The response status is ignored; only a thrown exception, such as NETWORK, is
                // swallowed below.
                http("GET", logout, null, null);   // best-effort; non-fatal
            }
        } catch (Exception ignored) {
            // Always clear locally even if the remote logout fails.
        } finally {
            store.clearTokens();
        }
    }

    // ---- token endpoint ----
    private Tokens tokenRequest(Map<String, String> form, Tokens previous) throws AccountException {
        // Pairs are URL-encoded in map insertion order; example: {grant_type=refresh_token,
        // client_id=a b} becomes grant_type=refresh_token&client_id=a+b.
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new AccountException(Failure.SERVER, "form");
        }
        Discovery d = discover();
        Response resp = http("POST", d.token, body.toString(), "application/x-www-form-urlencoded");
        // Only 429 maps to THROTTLED and carries Retry-After; every other non-200 status, 4xx
        // included, becomes SERVER.
        if (resp.status == 429) {
            throw new AccountException(Failure.THROTTLED, "token 429", resp.retryAfter);
        }
        if (resp.status != 200) {
            throw new AccountException(Failure.SERVER, "token " + resp.status);
        }
        try {
            JSONObject j = new JSONObject(resp.body);
            Tokens out = new Tokens();
            out.accessToken = j.getString("access_token");
            // Refresh responses may omit refresh_token; keep the stored one.
            out.refreshToken = j.optString("refresh_token",
                    previous == null ? null : previous.refreshToken);
            // Same fallback for id_token; on a code exchange previous is null, so the nonce check
            // sees only an id_token this response returned.
            out.idToken = j.optString("id_token", previous == null ? null : previous.idToken);
            // A missing expires_in defaults to 3600 seconds; example: expires_in 7200 at time T
            // gives expiresAtMs T + 7,200,000.
            long expiresIn = j.optLong("expires_in", 3600);
            out.expiresAtMs = System.currentTimeMillis() + expiresIn * 1000L;
            return out;
        } catch (Exception e) {
            throw new AccountException(Failure.SERVER, "token parse");
        }
    }

    // ---- helpers ----
    /** PKCE S256 challenge: unpadded base64url of the SHA-256 of the verifier (RFC 7636). */
    static String challenge(String v) throws Exception {
        // US-ASCII suffices because randomString draws the verifier only from ASCII characters.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(v.getBytes(StandardCharsets.US_ASCII));
        // The 32-byte digest becomes 43 characters: NO_PADDING drops the trailing '=' and NO_WRAP
        // prevents a newline.
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String randomString(int len) {
        // 66 characters; each random byte 0 to 255 is reduced modulo 66, e.g. byte 200 gives index
        // 2, which is 'C'.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
        byte[] buf = new byte[len];
        new SecureRandom().nextBytes(buf);
        StringBuilder out = new StringBuilder(len);
        for (int i = 0; i < len; i++) out.append(chars.charAt((buf[i] & 0xFF) % chars.length()));
        return out.toString();
    }

    /** Decodes one string claim from a JWT payload. The signature is NOT verified; the claim is
     *  only used for the nonce check. */
    static String jwtClaim(String jwt, String name) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return null;
            // Any split, decode or JSON failure returns null, which handleCallback treats as a
            // nonce mismatch.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE);
            JSONObject j = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // The null fallback makes an absent claim return null rather than an empty string.
            return j.optString(name, null);
        } catch (Exception e) {
            return null;
        }
    }

    static Response http(String method, String url, String body, String contentType)
            throws AccountException {
        // Same request with no Authorization header.
        return http(method, url, body, contentType, null);
    }

    /** Plain HttpURLConnection requester (no third-party networking deps). */
    static Response http(String method, String url, String body, String contentType, String authorization)
            throws AccountException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // A stalled connect fails after 15s and a stalled read after 20s, both as IOException
            // and so as NETWORK.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", CustomerAccountConfig.USER_AGENT);
            if (authorization != null) conn.setRequestProperty("Authorization", authorization);
            // Output is enabled only with a body, so GETs send nothing; the stream is closed
            // before the response is read.
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Response r = new Response();
            // getResponseCode does not throw for 4xx or 5xx, so HTTP errors reach callers as a
            // status rather than an exception.
            r.status = conn.getResponseCode();
            String ra = conn.getHeaderField("Retry-After");
            if (ra != null) {
                // Only integer seconds are kept; a date-form Retry-After is ignored and leaves
                // retryAfter null.
                try { r.retryAfter = Integer.parseInt(ra.trim()); } catch (Exception ignored) { }
            }
            // Error statuses expose their body through getErrorStream, which may be null, leaving
            // body empty.
            InputStream in = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, so the body is joined into one line; JSON parsing is
                // unaffected.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                r.body = sb.toString();
            }
            return r;
        } catch (IOException e) {
            // Any IOException, including timeouts and unreachable hosts, becomes NETWORK.
            throw new AccountException(Failure.NETWORK, "io");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
