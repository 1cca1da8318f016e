/*
 * Drives MainActivity under Robolectric through AppTest's launch, find, tap, highlighted, webUrl
 * and drain helpers: the tab bar, the bundled and cached splash screens, deep links and new
 * intents, back navigation, and the page's buy-bar call. Time moves only by idling the paused main
 * looper, so each splash timing is checked by stepping the clock to just before and just after its
 * end. Which splash is up is read from the centre pixel of the image described as Shop.
 */
package com.mirirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

  private static final String[] TABS = {"Home", "Category", "Deals", "Cart", "Account"};

  /**
   * Runs every main-looper task that falls due within the next ms of Robolectric's clock.
   */
  private static void advance(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * The centre pixel is enough because the cached campaign images are one flat colour. The casts
   * expect the Shop view to be an ImageView holding a BitmapDrawable.
   */
  private static int splashColor(MainActivity a) {
    Bitmap b = ((BitmapDrawable) ((ImageView) find(a, "Shop")).getDrawable()).getBitmap();
    return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
  }

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Builds a 40×40 PNG filled with one colour and stores it with SplashRemote.cache for that
   * language, with its link and its duration in milliseconds.
   */
  private static void cacheCampaign(String lang, int color, String link, long ms) throws Exception {
    Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    image.eraseColor(color);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 100, png);
    SplashRemote.cache(app(), lang, png.toByteArray(), link, ms);
  }

  /**
   * Each tab label's parent carries the tab name as its content description. The skip button's
   * visible text has a trailing arrow, while its description is plain Skip. Launch loads the shop
   * root.
   */
  @Test public void launchShowsBridgeTabBarAndSplash() throws Exception {
    MainActivity a = launch();
    assertNotNull(a.getBridge().getWebView());
    assertNotNull(a.getBridge().getPlugin("ShellChrome"));
    for (String tab : TABS) assertEquals(tab, ((android.view.View) find(a, tab).getParent()).getContentDescription());
    assertTrue(highlighted(a, "Home"));
    assertFalse(highlighted(a, "Cart"));
    assertEquals("Skip", find(a, "Skip ›").getContentDescription());
    assertEquals("https://shop.example/", webUrl(a));
  }

  /**
   * Each language has its own bundled splash colour. Tapping skip removes the English splash
   * within 400 ms. The Arabic one is still up at 2900 ms and gone by 3400 ms, so its own timeout
   * ends between the two.
   */
  @Test public void bundledSplashFollowsLanguageAndLeaves() throws Exception {
    MainActivity a = launch();
    assertEquals(0xFF0B6E4F, splashColor(a));
    tap(a, "Skip ›");
    advance(400);
    assertNull(find(a, "Shop"));

    app().getSharedPreferences("mirirex-native", Context.MODE_PRIVATE).edit().putString("lang", "ar").commit();
    a = launch();
    assertEquals(0xFF7C2D12, splashColor(a));
    assertNotNull(find(a, "تخطي ›"));
    advance(2900);
    assertNotNull(find(a, "Shop"));
    advance(500);
    assertNull(find(a, "Shop"));
  }

  /**
   * A cached campaign replaces the bundled art and is still up at 4900 ms of its 5000. Tapping it
   * opens its link, here the automotive category's native tiles. On the second launch the Category
   * tap under the splash leaves Home selected. Tapping a campaign whose link is empty opens
   * nothing, and the splash is gone by 5500 ms.
   */
  @Test public void remoteSplashShowsItsDurationAndOpensItsLink() throws Exception {
    cacheCampaign("en", 0xFFAA22CC, "/collections/automotive", 5000);
    MainActivity a = launch();
    assertEquals(0xFFAA22CC, splashColor(a));
    advance(4900);
    assertNotNull(find(a, "Shop"));
    tap(a, "Shop");
    assertTrue(highlighted(a, "Category"));
    assertNotNull(find(a, "Interior Accessories"));

    cacheCampaign("en", 0xFF2244AA, "", 5000);
    a = launch();
    tap(a, "Category");
    tap(a, "Shop");
    assertTrue(highlighted(a, "Home"));
    assertNull(find(a, "Phones & Accessories"));
    advance(5500);
    assertNull(find(a, "Shop"));
  }

  /**
   * Without a configured origin, load has already called back with an empty object by the time it
   * returns. A scheduled refresh leaves the cached Arabic campaign's link and 4000 ms duration as
   * they were. Campaigns are kept per language, so English finds none.
   */
  @Test public void cloudFeaturesStayOffWithoutOrigin() throws Exception {
    JSONObject[] got = new JSONObject[1];
    RemoteConfigClient.load(app(), config -> got[0] = config);
    assertEquals(0, got[0].length());
    cacheCampaign("ar", 0xFF123456, "/cart", 4000);
    SplashRemote.scheduleRefresh(app());
    drain();
    SplashRemote.Campaign kept = SplashRemote.cachedForLaunch(app(), "ar");
    assertEquals("/cart", kept.link);
    assertEquals(4000, kept.durationMs);
    assertNull(SplashRemote.cachedForLaunch(app(), "en"));
  }

  /**
   * A VIEW intent and a url extra both open their page in the web view. A matched link clears the
   * splash within 400 ms, while a foreign-host link falls back to the shop root with the splash
   * still up. Through onNewIntent, the bare /en link brings Account back to Home, and
   * delete-account opens as a web page.
   */
  @Test public void deepLinksReachTheirScreens() throws Exception {
    MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/red-boot")));
    assertEquals("https://shop.example/products/red-boot", webUrl(a));
    advance(400);
    assertNull(find(a, "Shop"));

    a = launch(new Intent().putExtra("url", "https://shop.example/search?q=lamp"));
    assertEquals("https://shop.example/search?q=lamp", webUrl(a));

    a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/products/x")));
    assertEquals("https://shop.example/", webUrl(a));
    advance(400);
    assertNotNull(find(a, "Shop"));

    tap(a, "Account");
    a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/en")));
    drain();
    assertTrue(highlighted(a, "Home"));
    assertEquals("https://shop.example/", webUrl(a));
    a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/pages/delete-account")));
    assertEquals("https://shop.example/pages/delete-account", webUrl(a));
  }

  /**
   * The first back press pops the My orders page pushed over the account screen, restoring the tab
   * bar. Only the second press finishes the activity.
   */
  @Test public void backPopsPagesThenFinishes() throws Exception {
    MainActivity a = signIn();
    tap(a, "My orders");
    assertNull(find(a, "Home"));
    a.getOnBackPressedDispatcher().onBackPressed();
    assertNotNull(find(a, "Home"));
    assertNotNull(find(a, "My orders"));
    assertFalse(a.isFinishing());
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(a.isFinishing());
  }

  /**
   * Calls the MirirexShell JavaScript interface by reflection, as page script reaches it. The tab
   * bar is hidden while the buy bar is on. drain runs the queued work before each check.
   */
  @Test public void buyBarHidesAndShowsTheTabBar() throws Exception {
    MainActivity a = launch();
    Object shell = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("MirirexShell");
    shell.getClass().getMethod("setBuyBar", boolean.class).invoke(shell, true);
    drain();
    assertNull(find(a, "Home"));
    shell.getClass().getMethod("setBuyBar", boolean.class).invoke(shell, false);
    drain();
    assertNotNull(find(a, "Home"));
  }
}
