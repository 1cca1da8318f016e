/*
 * Runs the Capacitor web shell with a native layer and a five-tab bar drawn over the web view. Tab
 * taps and host callbacks switch between NativeViews screens, and the `current` index drives the
 * tab highlighting. A splash overlay, either a remote campaign or bundled art, covers everything
 * until a timer, a skip tap or an incoming link dismisses it. Incoming intents are checked first
 * for an account result and otherwise routed through DeepLinkRouter. The web page can hide the tab
 * bar through a JavaScript interface.
 */
package com.mirirex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.mirirex.app.account.CustomerAccountCallbackActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

  /**
   * One bottom-bar entry. Its position in `tabs` is the index used by selectTab and
   * applyTabColors.
   */
  private static class Tab {
    final String label; final int icon; final String url;
    Tab(String l, int i, String u) { label = l; icon = i; url = u; }
  }

  private final List<Tab> tabs = new ArrayList<>();
  private final List<TextView> labels = new ArrayList<>();
  private final List<ImageView> icons = new ArrayList<>();
  /**
   * Index of the highlighted tab. It is read only by applyTabColors, so after changing it the
   * caller must reapply the colors.
   */
  private int current = 0;
  private final List<View> pills = new ArrayList<>();
  private NativeViews nativeViews;
  private View capsuleOuter;
  private TextView cartBadge;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin is registered before super.onCreate, because BridgeActivity builds the bridge
    // during that call.
    registerPlugin(ShellChromePlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    tabs.add(new Tab("Home", R.drawable.ic_tab_home, "/"));
    tabs.add(new Tab("Category", R.drawable.ic_tab_grid, ""));
    tabs.add(new Tab("Deals", R.drawable.ic_tab_bolt, "/pages/flash-deals-hub"));
    tabs.add(new Tab("Cart", R.drawable.ic_tab_cart, "/cart"));
    tabs.add(new Tab("Account", R.drawable.ic_tab_user, "/account"));

    FrameLayout rootFrame = findViewById(android.R.id.content);
    // The callbacks let NativeViews reach back into the activity. openWeb hides the native layer,
    // restores the tab bar and loads the URL into the bridge's web view.
    nativeViews = new NativeViews(this, new NativeViews.Host() {
      @Override public void openWeb(String url) {
        nativeViews.hide();
        if (capsuleOuter != null) capsuleOuter.setVisibility(View.VISIBLE);
        bridge.getWebView().loadUrl(url);
      }
      @Override public void setTabBarVisible(boolean visible) {
        if (capsuleOuter != null) capsuleOuter.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
      @Override public void onLanguageChanged() { refreshTabLabels(); }
      @Override public void onCartCount(int count) {
        if (cartBadge == null) return;
        // Example: a count of 120 shows "99+", and a count of 0 hides the badge. The content
        // description always uses the raw count.
        cartBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        cartBadge.setContentDescription(count + " items in cart");
      }
      @Override public void goTab(int tab) { selectTab(tab); }
      // Highlights the Category tab directly instead of calling selectTab, which would open the
      // category screen with a null category.
      @Override public void goCategory(String c) { current = 1; applyTabColors(); nativeViews.showCategory(c); }
    });
    // The native layer is added to the content frame above the web view. The tab capsule is added
    // later, so it sits on top of both.
    rootFrame.addView(nativeViews.root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    nativeViews.showHome();

    FrameLayout capsule = new FrameLayout(this);
    capsule.setClipChildren(false);
    FrameLayout.LayoutParams capParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(84), Gravity.BOTTOM);
    capParams.leftMargin = 0;
    capParams.rightMargin = 0;
    capParams.bottomMargin = 0;
    capsule.setLayoutParams(capParams);

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setClipChildren(false);
    GradientDrawable barBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{Color.WHITE, Color.WHITE});
    barBg.setCornerRadius(0);
    barBg.setStroke(dp(1), Color.parseColor("#D9EBE0"));
    bar.setBackground(barBg);
    bar.setElevation(dp(14));
    bar.setPadding(dp(6), 0, dp(6), 0);
    bar.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(66), Gravity.BOTTOM));
    capsule.addView(bar);

    // Each pass adds exactly one entry to pills, icons and labels. These lists stay index-aligned
    // with tabs, which applyTabColors and refreshTabLabels depend on.
    for (int i = 0; i < tabs.size(); i++) {
      Tab t = tabs.get(i);
      FrameLayout cell = new FrameLayout(this);
      cell.setClipChildren(false);
      cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

      View pill = new View(this);
      GradientDrawable pillBg = new GradientDrawable();
      pillBg.setColor(Color.parseColor("#DCF3E4"));
      pillBg.setCornerRadius(dp(27));
      pill.setBackground(pillBg);
      FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      pillLp.setMargins(dp(2), dp(6), dp(2), dp(6));
      pill.setLayoutParams(pillLp);
      cell.addView(pill);
      pills.add(pill);

      ImageView iv = new ImageView(this);
      iv.setImageResource(t.icon);
      TextView tv = new TextView(this);
      tv.setText(t.label);
      tv.setTextSize(10.5f);
      tv.setGravity(Gravity.CENTER);
      FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      tlp.bottomMargin = dp(7);
      tv.setLayoutParams(tlp);
      cell.addView(tv);
      // The Deals cell puts its icon inside a raised circular badge, offset 10dp upward, and swaps
      // in the flash_gift image. That is why applyTabColors does not dim icon 2.
      if (i == 2) {
        FrameLayout badge = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#05B877"), Color.parseColor("#006142")});
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(dp(2), Color.parseColor("#FACC59"));
        badge.setBackground(bg);
        badge.setElevation(dp(24));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        blp.topMargin = -dp(10);
        badge.setLayoutParams(blp);
        iv.setImageResource(R.drawable.flash_gift);
        iv.setLayoutParams(new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        badge.addView(iv);
        cell.addView(badge);
      } else {
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ilp.topMargin = dp(10);
        iv.setLayoutParams(ilp);
        cell.addView(iv);
      }
      // The cart count badge stays hidden until onCartCount reports a positive count.
      if (i == 3) {
        TextView badge = new TextView(this);
        badge.setTextSize(9.5f);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(Color.parseColor("#D61F2C"));
        bb.setCornerRadius(dp(8));
        badge.setBackground(bb);
        badge.setVisibility(View.GONE);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        blp.topMargin = dp(4);
        blp.leftMargin = dp(26);
        badge.setLayoutParams(blp);
        cell.addView(badge);
        cartBadge = badge;
      }
      cell.setContentDescription(t.label);
      final int idx = i;
      cell.setOnClickListener(v -> selectTab(idx));
      bar.addView(cell);
      icons.add(iv);
      labels.add(tv);
    }
    capsuleOuter = capsule;
    rootFrame.addView(capsule);

    // While the web page pins its buy bar, the nav capsule is hidden.
    bridge.getWebView().addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void setBuyBar(boolean pinned) {
        runOnUiThread(() -> capsuleOuter.setVisibility(pinned ? View.GONE : View.VISIBLE));
      }
    }, "MirirexShell");

    applyTabColors();
    refreshTabLabels();
    showSplash(rootFrame);
    SplashRemote.scheduleRefresh(this);

    // First lets NativeViews consume Back. Otherwise the callback disables itself, re-dispatches
    // so the next handler or the default finish runs, and then re-enables itself for later
    // presses.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (nativeViews != null && nativeViews.handleBack()) return;
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    });

    RemoteConfigClient.load(this, config -> {});
    PushRegistration.report(this);
    UpdateChecker.maybeCheck(this);
    // An account result takes priority, and the same intent is not also treated as a deep link.
    if (!handleAccountResult(getIntent())) handleDeepLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent calls return it instead of the launch intent.
    setIntent(intent);
    if (!handleAccountResult(intent)) handleDeepLink(intent);
  }

  private boolean handleAccountResult(Intent intent) {
    String result = intent == null ? null : intent.getStringExtra(CustomerAccountCallbackActivity.EXTRA_RESULT);
    if (result != null && nativeViews != null) {
      dismissSplash();
      selectTab(4);
      nativeViews.onAccountResult(result);
      return true;
    }
    return false;
  }

  private void handleDeepLink(Intent intent) {
    if (intent == null || nativeViews == null) return;
    String url = null;
    if (intent.getData() != null) url = intent.getData().toString();
    else url = intent.getStringExtra("url");
    // EXTERNAL destinations are ignored and the splash is left in place.
    if (url == null) return;
    DeepLinkRouter.Destination destination = DeepLinkRouter.route(url);
    if (destination.type != DeepLinkRouter.Type.EXTERNAL) {
      dismissSplash();
      nativeViews.openDeepLink(destination, url);
    }
  }

  private void showSplash(FrameLayout root) {
    // The saved language defaults to "en", and only "ar" switches to Arabic art and text.
    String lang = getSharedPreferences("mirirex-native", MODE_PRIVATE).getString("lang", "en");
    SplashRemote.Campaign remote = SplashRemote.cachedForLaunch(this, lang);
    // A cached remote campaign takes the place of the bundled splash entirely.
    if (remote != null) { showRemoteSplash(root, remote, "ar".equals(lang)); return; }
    boolean arabic = "ar".equals(lang);
    FrameLayout splashLayer = new FrameLayout(this);
    splashLayer.setBackgroundColor(Color.parseColor("#073B2A"));
    ImageView full = new ImageView(this);
    // If the language-specific art fails to load or yields no drawable, the generic splash_family
    // image is shown.
    try {
      full.setImageResource(arabic ? R.drawable.splash_evergreen_ar : R.drawable.splash_evergreen_en);
      if (full.getDrawable() == null) throw new IllegalStateException();
    } catch (Exception unused) {
      // Fall back to the default splash art.
      full.setImageResource(R.drawable.splash_family);
    }
    full.setScaleType(ImageView.ScaleType.CENTER_CROP);
    full.setContentDescription("Shop");
    full.setOnClickListener(v -> dismissSplash()); // whole image is the skip target
    splashLayer.addView(full, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    addSkipPill(splashLayer, arabic);
    splashLayer.setElevation(dp(40));
    root.addView(splashLayer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    splash = splashLayer;
    // Dismisses automatically after 3000 ms. This is harmless if the user has already skipped,
    // because dismissSplash does nothing once `splash` is null.
    new Handler(Looper.getMainLooper()).postDelayed(this::dismissSplash, 3000);
  }

  private void addSkipPill(FrameLayout parent, boolean arabic) {
    TextView skip = new TextView(this);
    skip.setText(arabic ? "تخطي \u203a" : "Skip \u203a");
    skip.setTextSize(13);
    skip.setTypeface(null, Typeface.BOLD);
    skip.setTextColor(Color.WHITE);
    skip.setGravity(Gravity.CENTER);
    GradientDrawable skipBg = new GradientDrawable();
    skipBg.setColor(Color.argb(140, 0, 0, 0));
    skipBg.setCornerRadius(dp(17));
    skip.setBackground(skipBg);
    skip.setPadding(dp(16), dp(7), dp(16), dp(7));
    skip.setContentDescription("Skip");
    FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | (arabic ? Gravity.LEFT : Gravity.RIGHT));
    skipLp.topMargin = dp(40);
    skipLp.leftMargin = dp(14);
    skipLp.rightMargin = dp(14);
    skip.setLayoutParams(skipLp);
    skip.setOnClickListener(v -> dismissSplash());
    parent.addView(skip);
  }

  private void showRemoteSplash(FrameLayout root, SplashRemote.Campaign campaign, boolean arabic) {
    FrameLayout layer = new FrameLayout(this);
    layer.setBackgroundColor(Color.WHITE);
    ImageView image = new ImageView(this);
    image.setImageBitmap(campaign.bitmap);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setContentDescription("Shop");
    layer.addView(image, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    addSkipPill(layer, arabic);
    image.setOnClickListener(v -> {
      dismissSplash();
      // An empty link opens Home. Example: "/collections/shoes" becomes an https URL on the shop
      // host and routes to COLLECTION("shoes"). Links routed as EXTERNAL also fall back to Home.
      String target = campaign.link == null ? "" : campaign.link.trim();
      if (target.isEmpty()) { selectTab(0); return; }
      if (target.startsWith("/")) target = "https://shop.example" + target;
      DeepLinkRouter.Destination destination = DeepLinkRouter.route(target);
      if (destination.type == DeepLinkRouter.Type.EXTERNAL) selectTab(0);
      else nativeViews.openDeepLink(destination, target);
    });
    layer.setElevation(dp(40));
    root.addView(layer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    splash = layer;
    new Handler(Looper.getMainLooper()).postDelayed(this::dismissSplash, campaign.durationMs);
  }

  private View splash;

  /**
   * Clears `splash` before animating, so the timer, the skip pill, an image tap and deep links can
   * each call this without starting a second fade. After the 350 ms fade the view is removed from
   * its parent.
   */
  private void dismissSplash() {
    if (splash == null) return;
    final View s = splash;
    splash = null;
    s.animate().alpha(0f).setDuration(350).withEndAction(() -> {
      if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).removeView(s);
    }).start();
  }

  /**
   * Indexes 0 to 3 map to their screens, and any other value opens Account.
   */
  private void selectTab(int index) {
    current = index;
    applyTabColors();
    if (index == 0) nativeViews.showHome();
    else if (index == 1) nativeViews.showCategory(null);
    else if (index == 2) nativeViews.showDeals();
    else if (index == 3) nativeViews.showCart();
    else nativeViews.showAccount();
  }

  private void refreshTabLabels() {
    String[] en = {"Home", "Category", "Deals", "Cart", "Account"};
    String[] ar = {"الرئيسية", "التصنيفات", "العروض", "السلة", "حسابي"};
    boolean isAr = nativeViews != null && nativeViews.arabic();
    // The loop is capped at 5 so it cannot read past the fixed en and ar arrays.
    for (int i = 0; i < labels.size() && i < 5; i++) labels.get(i).setText(isAr ? ar[i] : en[i]);
  }

  private void applyTabColors() {
    for (int i = 0; i < tabs.size(); i++) {
      boolean on = i == current;
      pills.get(i).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
      labels.get(i).setTextColor(Color.parseColor(on ? "#053321" : "#5c5c60"));
      labels.get(i).setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
      // Inactive icons are dimmed to 0.65 alpha, except the Deals badge icon, which always stays
      // opaque.
      if (i != 2) icons.get(i).setAlpha(on ? 1f : 0.65f);
    }
  }

  /**
   * Converts dp to pixels using the screen density. Example: at density 2.75, dp(84) =
   * round(231.0) = 231 px.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
