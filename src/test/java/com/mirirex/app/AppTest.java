package com.mirirex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirirex.app.account.CustomerAccountAuth;
import com.mirirex.app.account.CustomerAccountCallbackActivity;
import com.mirirex.stubs.AndroidKeyStoreProvider;
import com.mirirex.stubs.StoreServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host that a device would give the app, for tests and the start command: the store's servers
 * (StoreServer, reached under the app's own https://store.example and https://shop.example names),
 * the device key store, and a WebView package; plus helpers to drive and read the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
  static StoreServer store;

  @Before
  public void setUpHost() throws Exception {
    if (store == null) store = StoreServer.start(0);
    System.setProperty("stub.port", String.valueOf(store.port()));
    if (System.getProperty("stub.urls") == null) {
      System.setProperty("stub.urls", "on");
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL u) throws IOException {
          if (!u.getHost().equals("store.example") && !u.getHost().equals("shop.example")) {
            throw new IOException("no network here for " + u.getHost());
          }
          // Through the stub as a proxy, so cookies keep the shop's name.
          int port = Integer.getInteger("stub.port");
          return new URL("http", u.getHost(), port, u.getFile())
              .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
        }
      });
    }
    AndroidKeyStoreProvider.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  static MainActivity launch() throws Exception {
    return launch(new Intent());
  }

  static MainActivity launch(Intent intent) throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        intent.setClassName("com.mirirex.app", MainActivity.class.getName())).setup().get();
    drain();
    return activity;
  }

  /** Runs the background IO and the main thread's queue until both are quiet. */
  static void drain() throws Exception {
    for (int i = 0; i < 6; i++) {
      CustomerAccountAuth.IO.submit(() -> { }).get(20, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Shown texts (or content descriptions of views without text), in drawing order. */
  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (!v.isShown()) return out;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    else if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  static List<String> texts(MainActivity a) {
    return texts(a.getWindow().getDecorView());
  }

  /** The top-most shown view whose text or content description is exactly s, or null. */
  static View find(View v, String s) {
    if (!v.isShown()) return null;
    if (v instanceof ViewGroup) {
      for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
        View hit = find(((ViewGroup) v).getChildAt(i), s);
        if (hit != null) return hit;
      }
    }
    boolean text = v instanceof TextView && (s.equals(String.valueOf(((TextView) v).getText()))
        || s.equals(String.valueOf(((TextView) v).getHint())));
    return text || s.equals(String.valueOf(v.getContentDescription())) ? v : null;
  }

  static View find(MainActivity a, String s) {
    return find(a.getWindow().getDecorView(), s);
  }

  /** Taps the view showing s, or its nearest clickable parent, and lets the work it starts finish. */
  static void tap(MainActivity a, String s) throws Exception {
    View v = find(a, s);
    if (v == null) throw new AssertionError("not on screen: " + s + " in " + texts(a));
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    drain();
  }

  static String webUrl(MainActivity a) {
    return a.getBridge().getWebView().getUrl();
  }

  static boolean highlighted(MainActivity a, String tab) {
    android.graphics.Typeface face = ((TextView) find(a, tab)).getTypeface();
    return face != null && face.isBold();
  }

  /** Plays the browser: follows the sign-in intent to the store, which redirects to the app. */
  static Uri browse(Intent signIn) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(signIn.getData().toString()).openConnection();
    c.setInstanceFollowRedirects(false);
    return Uri.parse(c.getHeaderField("Location"));
  }

  /** Delivers a redirect to the callback activity; returns the intent it starts MainActivity with. */
  static Intent callback(Uri redirect) throws Exception {
    CustomerAccountCallbackActivity cb = Robolectric.buildActivity(CustomerAccountCallbackActivity.class,
        new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
    drain();
    return shadowOf(cb).getNextStartedActivity();
  }

  /** Launches the app and signs in from the Account tab, as a user would. */
  static MainActivity signIn() throws Exception {
    MainActivity a = launch();
    tap(a, "Account");
    tap(a, "Sign in or create account");
    a.onNewIntent(callback(browse(shadowOf(a).getNextStartedActivity())));
    drain();
    return a;
  }
}
