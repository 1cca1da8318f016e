// Stands in for the store's servers in tests: OpenID discovery, OAuth sign-in with PKCE, the
// Customer Account GraphQL API and the shop's cart, all over plain HTTP on loopback.
package com.mirirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String REDIRECT_URI = "shop.YOUR_SHOP_ID.examplestore://callback";
    static final String CUSTOMER_ID = "gid://store/Customer/1";
    static final String AUTHORIZE = "/authentication/oauth/authorize";
    static final String TOKEN = "/authentication/oauth/token";
    static final String LOGOUT = "/authentication/logout";
    static final String GRAPHQL = "/account/customer/api/graphql";
    static final String JSON = "application/json; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final String[] ADDRESS_FIELDS = {"firstName", "lastName", "address1", "address2", "city",
        "zoneCode", "countryCode", "zip", "phoneNumber"};
    static final Pattern OPERATION = Pattern.compile("\\b(?:query|mutation)\\s+(\\w+)");
    static final Pattern CART_COOKIE = Pattern.compile("(?:^|;)\\s*cart=([^;\\s]+)");

    /** Base the discovery documents name endpoints under; the harness routes it here. */
    public volatile String publicBase = "https://store.example";
    public volatile String firstName = "Amal", lastName = "Haddad", email = "amal@example.com";
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    public final List<JSONObject> addresses = new CopyOnWriteArrayList<>();
    public volatile long expiresIn = 3600;
    public volatile int refreshCount;
    public volatile int costBudget = Integer.MAX_VALUE;

    private record Grant(String clientId, String redirectUri, String challenge, String nonce) {}
    private record Fault(int status, int times, String retryAfter) {}

    private static final class Session {
        String sid, access, refresh, idToken;
        boolean ended;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Map<String, Grant> codes = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Fault> faults = new HashMap<>();
    private final Map<String, Map<String, Integer>> carts = new HashMap<>();
    private int nextId = 1;

    private StoreServer(int port) throws IOException {
        random.nextBytes(signingKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                send(ex, 400, JSON, "{\"errors\":[{\"message\":\"Bad JSON\"}]}");
            } catch (Exception e) {
                send(ex, 500, TEXT, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    public static StoreServer start(int port) {
        try {
            return new StoreServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start StoreServer", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StoreServer listening on port " + server.port());
    }

    // ---- test controls ----

    /** The next {@code times} requests to {@code path} get {@code status} and a {} body. */
    public synchronized void failNext(String path, int status, int times, String retryAfter) {
        faults.put(path, new Fault(status, times, retryAfter));
    }

    public synchronized int activeSessions() {
        int n = 0;
        for (Session s : sessions) if (!s.ended) n++;
        return n;
    }

    /** Stores an order node; pairs are title, quantity, title, quantity, ... */
    public synchronized JSONObject addOrder(String name, String processedAt, String currency, String amount,
            String... titleQuantityPairs) {
        if (titleQuantityPairs.length % 2 != 0) throw new IllegalArgumentException("title,quantity pairs");
        JSONArray items = new JSONArray();
        for (int i = 0; i < titleQuantityPairs.length; i += 2) {
            items.put(obj("title", titleQuantityPairs[i],
                "quantity", Integer.parseInt(titleQuantityPairs[i + 1]), "image", null));
        }
        JSONObject order = obj("id", "gid://store/Order/" + nextId++, "name", name,
            "processedAt", processedAt, "financialStatus", "PAID", "fulfillmentStatus", "UNFULFILLED",
            "totalPrice", obj("amount", amount, "currencyCode", currency),
            "lineItems", obj("nodes", items));
        orders.add(order);
        return order;
    }

    // ---- routing ----

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // Queued faults are a test control that the real servers lack. They are checked before
        // routing, so they answer any method on the path with the given status, a {} body and
        // Retry-After when set.
        Fault fault = faults.remove(path);
        if (fault != null && fault.times() > 0) {
            if (fault.times() > 1) {
                faults.put(path, new Fault(fault.status(), fault.times() - 1, fault.retryAfter()));
            }
            if (fault.retryAfter() != null) {
                ex.getResponseHeaders().set("Retry-After", fault.retryAfter());
            }
            send(ex, fault.status(), JSON, "{}");
            return;
        }
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /.well-known/openid-configuration" -> send(ex, 200, JSON, obj("issuer", publicBase,
                "authorization_endpoint", publicBase + AUTHORIZE, "token_endpoint", publicBase + TOKEN,
                "end_session_endpoint", publicBase + LOGOUT).toString());
            case "GET /.well-known/customer-account-api" ->
                send(ex, 200, JSON, obj("graphql_api", publicBase + GRAPHQL).toString());
            case "GET " + AUTHORIZE -> authorize(ex);
            case "POST " + TOKEN -> token(ex);
            case "GET " + LOGOUT -> logout(ex);
            case "POST " + GRAPHQL -> graphql(ex);
            case "GET /cart.js" -> send(ex, 200, JSON, cartJson(carts.get(cartId(ex))).toString());
            case "POST /cart/add.js" -> cartAdd(ex);
            default -> send(ex, 404, TEXT, "Not found");
        }
    }

    // ---- OAuth ----

    /** Plays the browser sign-in: the customer is always signed in and redirected back with a code. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri"), state = q.get("state");
        if (!CLIENT_ID.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))
                || !REDIRECT_URI.equals(redirect) || !"S256".equals(q.get("code_challenge_method"))
                || blank(q.get("code_challenge")) || blank(state) || blank(q.get("nonce"))) {
            send(ex, 400, TEXT, "Invalid authorization request");
            return;
        }
        String code = randomToken();
        codes.put(code, new Grant(q.get("client_id"), redirect, q.get("code_challenge"), q.get("nonce")));
        ex.getResponseHeaders().set("Location", redirect + "?code=" + enc(code)
            + "&state=" + enc(state));
        send(ex, 302, TEXT, "");
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> f = form(body(ex));
        String grantType = String.valueOf(f.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            Grant g = codes.remove(String.valueOf(f.get("code")));
            if (g == null || !g.clientId().equals(f.get("client_id"))
                    || !g.redirectUri().equals(f.get("redirect_uri"))
                    || !g.challenge().equals(s256(f.get("code_verifier")))) {
                send(ex, 400, JSON, "{\"error\":\"invalid_grant\"}");
                return;
            }
            Session s = new Session();
            s.sid = randomToken();
            s.access = randomToken();
            s.refresh = randomToken();
            s.idToken = idToken(g.clientId(), g.nonce(), s.sid);
            sessions.add(s);
            send(ex, 200, JSON, obj("access_token", s.access, "refresh_token", s.refresh,
                "id_token", s.idToken, "token_type", "Bearer", "expires_in", expiresIn).toString());
        } else if (grantType.equals("refresh_token")) {
            Session s = null;
            for (Session x : sessions) if (!x.ended && x.refresh.equals(f.get("refresh_token"))) s = x;
            if (s == null || !CLIENT_ID.equals(f.get("client_id"))) {
                send(ex, 400, JSON, "{\"error\":\"invalid_grant\"}");
                return;
            }
            s.access = randomToken();
            refreshCount++;
            send(ex, 200, JSON, obj("access_token", s.access, "token_type", "Bearer",
                "expires_in", expiresIn).toString());
        } else {
            send(ex, 400, JSON, "{\"error\":\"unsupported_grant_type\"}");
        }
    }

    private void logout(HttpExchange ex) throws IOException {
        String hint = form(ex.getRequestURI().getRawQuery()).get("id_token_hint");
        for (Session s : sessions) if (s.idToken.equals(hint)) s.ended = true;
        send(ex, 200, TEXT, "Signed out");
    }

    /** A JWT signed HS256 with a key of this server; the client reads it without verifying. */
    private String idToken(String audience, String nonce, String sid) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = b64(obj("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String payload = b64(obj("iss", publicBase, "sub", CUSTOMER_ID, "aud", audience, "nonce", nonce,
            "iat", now, "exp", now + expiresIn, "sid", sid).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        String signed = header + "." + payload;
        return signed + "." + b64(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
    }

    // ---- Customer Account GraphQL ----

    private void graphql(HttpExchange ex) throws Exception {
        Session session = null;
        // The Customer Account API takes the access token as the whole header, "Bearer " optional.
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        for (Session s : sessions) if (!s.ended && s.access.equals(auth)) session = s;
        if (session == null) {
            send(ex, 401, JSON, "{}");
            return;
        }
        JSONObject request = new JSONObject(body(ex));
        JSONObject vars = request.optJSONObject("variables");
        if (vars == null) vars = new JSONObject();
        if (costBudget <= 0) {
            send(ex, 200, JSON,
                "{\"errors\":[{\"message\":\"Throttled\",\"extensions\":{\"code\":\"THROTTLED\"}}]}");
            return;
        }
        costBudget--;
        // The reply is chosen by the first operation name in the query and has a fixed shape. The
        // fields the query selects are ignored, whereas a GraphQL server returns only what is
        // selected. An unrecognised name gives an errors reply.
        Matcher m = OPERATION.matcher(request.optString("query"));
        String op = m.find() ? m.group(1) : "";
        int first = Math.max(0, vars.optInt("first", Integer.MAX_VALUE));
        String addressId = vars.optString("addressId");
        JSONObject data = switch (op) {
            case "MirirexCustomer" -> obj("customer", customer());
            case "MirirexOrders" -> obj("customer", obj("orders", obj("nodes", newestOrders(first))));
            case "MirirexAddresses" ->
                obj("customer", obj("addresses", obj("nodes", take(addresses, first))));
            case "MirirexAddressCreate" -> obj("customerAddressCreate", saveAddress(null, vars));
            case "MirirexAddressUpdate" -> obj("customerAddressUpdate", saveAddress(addressId, vars));
            case "MirirexAddressDelete" -> obj("customerAddressDelete", deleteAddress(addressId));
            case "MirirexCustomerUpdate" ->
                obj("customerUpdate", updateCustomer(vars.optJSONObject("input")));
            default -> null;
        };
        send(ex, 200, JSON, data != null ? obj("data", data).toString()
            : "{\"errors\":[{\"message\":\"Unknown operation\"}]}");
    }

    private JSONObject customer() {
        return obj("id", CUSTOMER_ID, "firstName", firstName, "lastName", lastName,
            "emailAddress", obj("emailAddress", email), "phoneNumber", null,
            "defaultAddress", addresses.isEmpty() ? null : addresses.get(0));
    }

    private JSONArray newestOrders(int first) {
        List<JSONObject> sorted = new ArrayList<>(orders);
        sorted.sort((a, b) -> b.optString("processedAt").compareTo(a.optString("processedAt")));
        return take(sorted, first);
    }

    /** Create (id null) or update: merges the input, checks required fields, then stores. */
    private JSONObject saveAddress(String id, JSONObject vars) throws JSONException {
        int index = id == null ? -1 : indexOfAddress(id);
        if (id != null && index < 0) {
            return obj("customerAddress", null, "userErrors",
                array(userError("addressId", "Address not found", "NOT_FOUND")));
        }
        JSONObject address = index < 0
            ? obj("id", null) : new JSONObject(addresses.get(index).toString());
        JSONObject input = vars.optJSONObject("address");
        for (String field : ADDRESS_FIELDS) {
            if (input != null && input.has(field)) address.put(field, input.get(field));
            else if (!address.has(field)) address.put(field, JSONObject.NULL);
        }
        JSONArray userErrors = new JSONArray();
        if (missing(address, "address1")) {
            userErrors.put(userError("address1", "Address can't be blank", "BLANK"));
        }
        if (missing(address, "city")) {
            userErrors.put(userError("city", "City can't be blank", "BLANK"));
        }
        if (userErrors.length() > 0) return obj("customerAddress", null, "userErrors", userErrors);
        if (index >= 0) {
            addresses.set(index, address);
        } else {
            address.put("id", "gid://store/CustomerAddress/" + nextId++);
            addresses.add(address);
            index = addresses.size() - 1;
        }
        if (vars.optBoolean("defaultAddress")) addresses.add(0, addresses.remove(index));
        return obj("customerAddress", address, "userErrors", new JSONArray());
    }

    private JSONObject deleteAddress(String id) {
        int index = indexOfAddress(id);
        if (index < 0) {
            return obj("deletedAddressId", null, "userErrors",
                array(userError("addressId", "Address not found", "NOT_FOUND")));
        }
        addresses.remove(index);
        return obj("deletedAddressId", id, "userErrors", new JSONArray());
    }

    private JSONObject updateCustomer(JSONObject input) {
        if (input != null && input.has("firstName")) firstName = input.optString("firstName");
        if (input != null && input.has("lastName")) lastName = input.optString("lastName");
        return obj("customer", customer(), "userErrors", new JSONArray());
    }

    private int indexOfAddress(String id) {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).optString("id").equals(id)) return i;
        }
        return -1;
    }

    private static JSONObject userError(String field, String message, String code) {
        JSONArray path = "addressId".equals(field) ? array(field) : array("address", field);
        return obj("field", path, "message", message, "code", code);
    }

    // ---- cart ----

    private void cartAdd(HttpExchange ex) throws Exception {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject item = contentType.startsWith("application/json")
            ? new JSONObject(body(ex)) : new JSONObject(form(body(ex)));
        String variant = item.isNull("id") ? null : item.optString("id");
        int quantity = item.has("quantity") ? item.optInt("quantity", 0) : 1;
        if (blank(variant) || quantity < 1) {
            send(ex, 422, JSON, "{\"status\":422,\"message\":\"Cart Error\"}");
            return;
        }
        String id = cartId(ex);
        if (id == null || !carts.containsKey(id)) {
            id = randomToken();
            carts.put(id, new LinkedHashMap<>());
            ex.getResponseHeaders().add("Set-Cookie", "cart=" + id + "; Path=/");
        }
        Map<String, Integer> items = carts.get(id);
        items.merge(variant, quantity, Integer::sum);
        send(ex, 200, JSON, cartJson(items).toString());
    }

    /**
     * Only item_count and items with id, variant_id and quantity are returned. The real cart JSON
     * also carries prices and other cart fields.
     */
    private static JSONObject cartJson(Map<String, Integer> items) {
        JSONArray list = new JSONArray();
        int count = 0;
        if (items != null) {
            for (Map.Entry<String, Integer> e : items.entrySet()) {
                String key = e.getKey();
                Object variant = key.matches("\\d{1,18}") ? (Object) Long.parseLong(key) : key;
                list.put(obj("id", variant, "variant_id", variant, "quantity", e.getValue()));
                count += e.getValue();
            }
        }
        return obj("item_count", count, "items", list);
    }

    /** The id in the request's "cart" cookie, or null. */
    private static String cartId(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = CART_COOKIE.matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    // ---- helpers ----

    /** Builds a JSONObject from key, value pairs; a null value becomes JSON null. */
    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONArray array(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    private static JSONArray take(List<JSONObject> list, int first) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size() && i < first; i++) a.put(list.get(i));
        return a;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean missing(JSONObject o, String key) {
        return o.isNull(key) || blank(o.optString(key));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) throws Exception {
        if (verifier == null) return null;
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        return b64(sha256.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return b64(bytes);
    }
}
