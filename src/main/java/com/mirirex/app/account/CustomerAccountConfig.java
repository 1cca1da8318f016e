/*
 * Holds the fixed settings the sign-in code reads: client id, scope, user agent, refresh lead time
 * and a custom-scheme redirect URI built from the shop id.
 */
package com.mirirex.app.account;

/**
 * Read-only constants for the customer-account sign-in.
 *
 * None of this performs I/O — pure configuration. Safe on any thread.
 */
public final class CustomerAccountConfig {

    public static final String SHOP_ID = "YOUR_SHOP_ID";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * The openid scope is what has the token endpoint return an id_token, which handleCallback
     * nonce-checks and signOut sends as id_token_hint.
     */
    public static final String SCOPE = "openid email customer-account-api:full";
    public static final String STOREFRONT_DOMAIN = "store.example";
    public static final String USER_AGENT = "ExampleStoreApp-Android";
    /**
     * validAccessToken refreshes once 60,000 ms or less remain, e.g. at 59s left.
     */
    public static final long REFRESH_LEAD_MS = 60_000L;  // refresh when < 60s from expiry

    private CustomerAccountConfig() {}

    /** Android custom-scheme deep link used for the OAuth redirect. */
    public static String callbackScheme() {
        return "shop." + SHOP_ID + ".examplestore";
    }

    /** Full OAuth redirect URI. */
    public static String redirectUri() {
        String scheme = callbackScheme();
        if (scheme == null) return null;
        return scheme + "://callback";
    }

    public static boolean isConfigured() {
        return true;
    }
}
