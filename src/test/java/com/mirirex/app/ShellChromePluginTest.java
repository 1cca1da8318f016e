/*
 * Checks that ShellChromePlugin evaluates its script only on store pages of the app's own host. It
 * loads a URL and then fires the bridge's WebViewListeners by hand, standing in for the
 * page-finished callback. It then reads the last script the Robolectric WebView shadow recorded.
 */
package com.mirirex.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class ShellChromePluginTest extends AppTest {

  /** What BridgeWebViewClient.onPageFinished does once a page is loaded whole. */
  private static void pageLoaded(Bridge bridge, String url) throws Exception {
    WebView view = bridge.getWebView();
    view.loadUrl(url);
    // The accessor is declared non-public, so reflection with setAccessible reaches the same
    // listeners the bridge notifies.
    Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
    listeners.setAccessible(true);
    for (Object l : (List<?>) listeners.invoke(bridge)) ((WebViewListener) l).onPageLoaded(view);
  }

  @Test public void storePagesGetTheChromeScriptOthersNothing() throws Exception {
    Bridge bridge = launch().getBridge();
    // Checkout and account pages, a foreign host, and a host that merely begins with the app's
    // domain must all leave nothing evaluated. assertSame then demands the plugin's own INJECT_JS
    // string.
    for (String url : new String[]{"https://mirirex.com/checkouts/abc", "https://www.mirirex.com/en/account/orders",
        "https://shop.example/collections/x", "https://mirirex.com.evil.example/collections/x"}) {
      pageLoaded(bridge, url);
      assertNull(url, shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
    }
    pageLoaded(bridge, "https://mirirex.com/collections/x");
    assertSame(ShellChromePlugin.INJECT_JS, shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
  }
}
