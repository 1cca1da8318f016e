/*
 * Exercises the native screens through AppTest's launch, tap and find helpers. It covers which
 * tabs open native views and which open web pages, the Arabic switch with its right-to-left
 * layout, and category tiles opened from a collection link. It also covers the cart badge, fed by
 * POSTs to the shop's /cart/add.js and by the cart cookie placed in the WebView's CookieManager.
 */
package com.mirirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class NativeViewsTest extends AppTest {

  /**
   * Category and Account open native screens. Deals, Cart and Home load their web paths, and
   * leaving Account removes its sign-in view each time.
   */
  @Test public void eachTabOpensItsScreen() throws Exception {
    MainActivity a = launch();
    tap(a, "Category");
    assertTrue(highlighted(a, "Category"));
    assertFalse(highlighted(a, "Home"));
    assertNotNull(find(a, "Phones & Accessories"));
    tap(a, "Account");
    assertTrue(highlighted(a, "Account"));
    assertNotNull(find(a, "Sign in or create account"));
    String[][] web = {{"Deals", "/pages/flash-deals-hub"}, {"Cart", "/cart"}, {"Home", "/"}};
    for (String[] tab : web) {
      tap(a, tab[0]);
      assertTrue(highlighted(a, tab[0]));
      assertEquals("https://shop.example" + tab[1], webUrl(a));
      assertNull(find(a, "Sign in or create account"));
    }
  }

  /**
   * Choosing العربية saves lang=ar in the app's preferences and relabels the tab bar. It turns
   * both text and layout direction right-to-left and prefixes web paths with /ar. A fresh launch
   * still shows the Arabic skip label.
   */
  @Test public void languageSwitchRelabelsAndTurnsRtl() throws Exception {
    MainActivity a = launch();
    tap(a, "Category");
    tap(a, "العربية");
    assertEquals("ar", a.getSharedPreferences("mirirex-native", Context.MODE_PRIVATE).getString("lang", null));
    assertNotNull(find(a, "الرئيسية"));
    assertFalse(find(a, "Home") instanceof android.widget.TextView);
    View title = find(a, "الهواتف والإكسسوارات");
    assertEquals(View.TEXT_DIRECTION_RTL, title.getTextDirection());
    assertEquals(View.LAYOUT_DIRECTION_RTL, title.getLayoutDirection());
    tap(a, "العروض");
    assertEquals("https://shop.example/ar/pages/flash-deals-hub", webUrl(a));
    assertNotNull(find(launch(), "تخطي ›"));
  }

  /**
   * A collection link selects the Category tab with that group's six tiles in place of the phones
   * group. A tile opens its collection in the web view and leaves the native screen.
   */
  @Test public void categoryLinkShowsItsTilesAndATileOpensItsCollection() throws Exception {
    MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/collections/automotive")));
    assertTrue(highlighted(a, "Category"));
    String[] tiles = {"Interior Accessories", "Exterior, Covers & Car Care", "Repair, Tyres & Diagnostics",
        "Car Electronics & Power", "Motorcycle Parts & Accessories", "Motorcycle Gear"};
    for (String t : tiles) assertNotNull(t, find(a, t));
    assertNull(find(a, "Phones"));
    tap(a, "Motorcycle Gear");
    assertEquals("https://shop.example/collections/motorcycle-gear", webUrl(a));
    assertNull(find(a, "Motorcycle Gear"));
    // A row tap switches the group; its local art is found by name.
    tap(a, "Category");
    tap(a, "Beauty & Personal Care");
    assertNotNull(find(a, "Hair Styling"));
    assertNull(find(a, "Phones"));
  }

  /**
   * Sets the cookie for the shop host where the WebView would keep it, so the app reads the same
   * cart as the page.
   */
  private static void cart(String cookie) {
    CookieManager.getInstance().setCookie("https://shop.example", cookie);
  }

  /** Adds to the shop's cart as the web page would; returns the cart's cookie. */
  private static String addToCart(String cookie, int quantity) throws Exception {
    // Without a Cookie header the server starts a new cart and sends a Set-Cookie. The first
    // name=value pair of that header is returned; with no Set-Cookie the given cookie is kept.
    HttpURLConnection c = (HttpURLConnection) new URL("https://shop.example/cart/add.js").openConnection();
    c.setDoOutput(true);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    c.getOutputStream().write(("id=77&quantity=" + quantity).getBytes());
    assertEquals(200, c.getResponseCode());
    String set = c.getHeaderField("Set-Cookie");
    return set == null ? cookie : set.split(";")[0];
  }

  /**
   * With 3 items the badge shows 3. After 117 more (120 in all) it caps at 99+ while its
   * description keeps the true count. A cookie naming no known cart counts as zero and hides the
   * badge. Each check follows a tab tap.
   */
  @Test public void cartBadgeShowsTheShopsCount() throws Exception {
    MainActivity a = launch();
    String cookie = addToCart(null, 3);
    cart(cookie);
    tap(a, "Category");
    TextView badge = (TextView) find(a, "3 items in cart");
    assertEquals("3", badge.getText().toString());
    addToCart(cookie, 117);
    tap(a, "Account");
    assertEquals("99+", badge.getText().toString());
    assertEquals("120 items in cart", badge.getContentDescription());
    cart("cart=empty");
    tap(a, "Deals");
    assertEquals(View.GONE, badge.getVisibility());
  }
}
