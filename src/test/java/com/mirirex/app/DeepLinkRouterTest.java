/*
 * Checks DeepLinkRouter.route by the text of its result, which the expected strings give as a kind
 * followed by three slots: the target (a URL, handle, search term or deal window), the variant
 * from the query, and the language prefix. The helper passes the URL as the assertion message, so
 * a failing case names its link.
 */
package com.mirirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeepLinkRouter.route and its flags. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

  /**
   * Comparing toString lets one string pin the kind and all three slots at once.
   */
  private static void routes(String url, String expected) {
    assertEquals(url, expected, DeepLinkRouter.route(url).toString());
  }

  /**
   * The http link stays external even on the shop host, so only https counts. Host matching
   * ignores case and accepts the links and www subdomains. A null URL still yields an EXTERNAL
   * result instead of throwing.
   */
  @Test public void schemeAndHost() {
    routes(null, "EXTERNAL(null,null,null)");
    routes("http://shop.example/products/x", "EXTERNAL(http://shop.example/products/x,null,null)");
    routes("https://other.example/products/x", "EXTERNAL(https://other.example/products/x,null,null)");
    routes("https://Links.SHOP.example/products/x", "PRODUCT(x,null,null)");
    routes("https://www.shop.example", "HOME(null,null,null)");
  }

  /**
   * Among the prefixes tested, ar and en are taken as languages. A bare prefix routes home. An
   * unknown one such as fr hands the whole link to the web view with no language.
   */
  @Test public void languagePrefix() {
    routes("https://shop.example/ar", "HOME(null,null,ar)");
    routes("https://shop.example/en/collections/shoes", "COLLECTION(shoes,null,en)");
    routes("https://shop.example/fr/collections/shoes", "WEB(https://shop.example/fr/collections/shoes,null,null)");
  }

  /**
   * Cart, checkout, account, admin and callback paths stay in the web view even under a language
   * prefix. The expected language slot is ar only for the /ar path.
   */
  @Test public void reservedPathsStayWeb() {
    for (String path : new String[]{"/cart", "/ar/cart", "/checkouts/abc", "/checkout", "/account/orders", "/admin", "/products/x/callback"}) {
      String url = "https://shop.example" + path;
      routes(url, "WEB(" + url + ",null," + (path.startsWith("/ar") ? "ar" : "null") + ")");
    }
  }

  /**
   * A product link nested in a collection still routes to the product with its variant. A bad
   * product handle there falls back to the collection. A missing handle, a leading hyphen, an
   * underscore or an encoded space each give WEB.
   */
  @Test public void productsAndCollections() {
    routes("https://shop.example/products/red-boot?variant=42", "PRODUCT(red-boot,42,null)");
    routes("https://shop.example/collections/shoes/products/red-boot?variant=7", "PRODUCT(red-boot,7,null)");
    routes("https://shop.example/collections/shoes/products/-x", "COLLECTION(shoes,null,null)");
    for (String bad : new String[]{"/products", "/products/-x", "/products/a_b", "/collections/%20"}) {
      routes("https://shop.example" + bad, "WEB(https://shop.example" + bad + ",null,null)");
    }
  }

  /**
   * The view names map to windows in hours: 24 hours gives 24h, 3 days gives 72h (3 × 24), and 7
   * days gives 168h (7 × 24). An unknown view gives no window. A search without q carries an empty
   * term, not null. Of the pages tested, only delete-account gets its own route.
   */
  @Test public void dealsSearchAndPages() {
    routes("https://shop.example/collections/flash-deals?view=flash-24-hours", "DEALS(24h,null,null)");
    routes("https://shop.example/collections/flash-deals?view=flash-3-days", "DEALS(72h,null,null)");
    routes("https://shop.example/collections/flash-deals?view=flash-7-days", "DEALS(168h,null,null)");
    routes("https://shop.example/collections/flash-deals?view=other", "DEALS(null,null,null)");
    routes("https://shop.example/collections/flash-deals-pool", "DEALS(null,null,null)");
    routes("https://shop.example/pages/flash-deals-hub", "DEALS(null,null,null)");
    routes("https://shop.example/search", "SEARCH(,null,null)");
    routes("https://shop.example/ar/search?q=lamp", "SEARCH(lamp,null,ar)");
    routes("https://shop.example/pages/delete-account", "DELETE_ACCOUNT(null,null,null)");
    routes("https://shop.example/pages/about", "WEB(https://shop.example/pages/about,null,null)");
  }

  /**
   * Pins both flags false for this build.
   */
  @Test public void flagsOfThisBuild() {
    assertFalse(DeepLinkRouter.pushAvailable());
    assertFalse(DeepLinkRouter.accountDeletionAvailable());
  }
}
