/*
 * Maps a shop URL to a destination type that the caller can open natively. The scheme and host
 * decide whether the URL is EXTERNAL, an optional language segment is removed next, and the
 * remaining path segments pick the type. Reserved and unmapped paths fall back to WEB and carry
 * the full URL. It also holds the static flags that enable push and account deletion.
 */
package com.mirirex.app;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Routes a shop URL to a native destination the shell builds itself. Reserved
 * web paths (checkout, account, admin, cart, callbacks) and unmapped paths are
 * reported WEB; URLs outside the shop's https hosts are reported EXTERNAL.
 */
public final class DeepLinkRouter {

  public enum Type {
    HOME,
    PRODUCT,
    COLLECTION,
    DEALS,
    SEARCH,
    DELETE_ACCOUNT,
    WEB,
    EXTERNAL
  }

  public static final class Destination {
    public final Type type;
    /** product/collection handle, search query, deals period ("24h"/"72h"/"168h" or null), or the URL for WEB/EXTERNAL. */
    public final String value;
    /**
     * Only PRODUCT destinations fill this, from the "variant" query parameter; it is null when
     * that parameter is absent.
     */
    public final String variant;
    /** URL lang prefix when present (/en/... or /ar/...); null otherwise. */
    public final String lang;

    Destination(Type type, String value, String variant, String lang) {
      this.type = type;
      this.value = value;
      this.variant = variant;
      this.lang = lang;
    }

    @Override
    public String toString() {
      return type + "(" + value + "," + variant + "," + lang + ")";
    }
  }

  // Cloud API base; null while no origin is configured.
  public static final String CLOUD_BASE = null;

  // Push is disabled in this build.
  public static final boolean PUSH_ENABLED = false;
  // Account deletion needs this flag and a CLOUD_BASE.
  public static final boolean ACCOUNT_DELETION_ENABLED = false;

  /**
   * Both conditions must hold, so with the flags shown here this always returns false.
   */
  public static boolean accountDeletionAvailable() {
    return ACCOUNT_DELETION_ENABLED && CLOUD_BASE != null;
  }

  public static boolean pushAvailable() {
    return PUSH_ENABLED;
  }

  private static final List<String> HOSTS = Arrays.asList("shop.example", "www.shop.example", "links.shop.example");

  public static Destination route(String url) {
    if (url == null) return new Destination(Type.EXTERNAL, null, null, null);
    Uri u = Uri.parse(url);
    // The scheme must be exactly "https". The host is lower-cased before the lookup, so
    // "Shop.Example" matches the same entry as "shop.example".
    if (!"https".equals(u.getScheme()) || u.getHost() == null || !HOSTS.contains(u.getHost().toLowerCase())) {
      return new Destination(Type.EXTERNAL, url, null, null);
    }
    List<String> raw = new ArrayList<>(u.getPathSegments());
    String lang = null;
    // The language segment is removed before any route check. That way "/ar/cart" is treated as
    // WEB in the same way as "/cart", and "/en" alone opens HOME with lang "en".
    if (!raw.isEmpty() && (raw.get(0).equals("en") || raw.get(0).equals("ar"))) {
      lang = raw.remove(0);
    }
    if (raw.isEmpty()) return new Destination(Type.HOME, null, null, lang);

    String first = raw.get(0);
    // Checkout, account, admin, cart and callback routes stay web-owned.
    if (Arrays.asList("checkouts", "checkout", "account", "admin", "cart").contains(first)
            || raw.contains("callback")) {
      return new Destination(Type.WEB, url, null, lang);
    }

    // If the handle is missing or malformed, the products branch is skipped and the URL ends as
    // WEB at the bottom.
    if (first.equals("products") && handle(raw, 1) != null) {
      return new Destination(Type.PRODUCT, handle(raw, 1), u.getQueryParameter("variant"), lang);
    }
    if (first.equals("collections") && handle(raw, 1) != null) {
      String collection = handle(raw, 1);
      // A product reached through a collection path.
      if (raw.size() > 2 && raw.get(2).equals("products") && handle(raw, 3) != null) {
        return new Destination(Type.PRODUCT, handle(raw, 3), u.getQueryParameter("variant"), lang);
      }
      if (collection.equals("flash-deals")) {
        String view = u.getQueryParameter("view");
        // Example: "?view=flash-3-days" gives "72h". A missing or unknown view gives null, meaning
        // no specific period.
        String period = "flash-24-hours".equals(view) ? "24h"
            : "flash-3-days".equals(view) ? "72h"
            : "flash-7-days".equals(view) ? "168h" : null;
        return new Destination(Type.DEALS, period, null, lang);
      }
      if (collection.equals("flash-deals-pool")) {
        return new Destination(Type.DEALS, null, null, lang);
      }
      return new Destination(Type.COLLECTION, collection, null, lang);
    }
    if (first.equals("search")) {
      String q = u.getQueryParameter("q");
      // A missing "q" becomes an empty string, so SEARCH always carries a non-null value.
      return new Destination(Type.SEARCH, q == null ? "" : q, null, lang);
    }
    if (raw.size() > 1 && first.equals("pages") && raw.get(1).equals("flash-deals-hub")) {
      return new Destination(Type.DEALS, null, null, lang);
    }
    if (raw.size() > 1 && first.equals("pages") && raw.get(1).equals("delete-account")) {
      return new Destination(Type.DELETE_ACCOUNT, null, null, lang);
    }
    // Unmapped shop paths open as web pages.
    return new Destination(Type.WEB, url, null, lang);
  }

  /**
   * Returns the segment only when index i exists and the segment starts with a letter or digit
   * followed only by letters, digits or hyphens. Example: "red-boot" passes, while "-x", "a_b" or
   * an index past the end return null.
   */
  private static String handle(List<String> raw, int i) {
    if (i < raw.size() && raw.get(i).matches("[A-Za-z0-9][A-Za-z0-9-]*")) return raw.get(i);
    return null;
  }

  private DeepLinkRouter() {}
}
