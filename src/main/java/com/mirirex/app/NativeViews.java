/*
 * The native layer that MainActivity lays over the web view. Home, Deals and Cart are the shop's
 * web pages and go through Host.openWeb with the language prefix; Category and Account are native
 * screens built in code under a header that holds the language switch. Account pages are pushed on
 * top of the shown screen and popped by Back. The saved language ("en" or "ar" under "lang" in
 * SharedPreferences "mirirex-native") picks titles and layout direction, and every tab screen asks
 * the shop's cart for its item count for the tab badge.
 */
package com.mirirex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirirex.app.account.CustomerAccountAuth;
import com.mirirex.app.account.CustomerAccountViews;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.mirirex.app.account.CustomerAccountAuth.IO;

public class NativeViews implements CustomerAccountViews.Host {

    /** What the activity does for the native layer. */
    public interface Host {
        void openWeb(String url);
        void setTabBarVisible(boolean visible);
        void onLanguageChanged();
        void onCartCount(int count);
        void goTab(int tab);
        void goCategory(String c);
    }

    private static final String SHOP = "https://shop.example";
    private static final int BG = Color.parseColor("#F6F6F7");
    private static final int DEEP = Color.parseColor("#005C2E");
    private static final int INK = Color.parseColor("#06351F");
    private static final int GRAY = Color.parseColor("#6B7280");

    /** Opaque layer over the web view; GONE while a web screen shows. */
    public final FrameLayout root;
    private final Activity activity;
    private final Host host;
    private final SharedPreferences prefs;
    /** Pages pushed over the shown screen, top last. */
    private final List<View> pages = new ArrayList<>();
    private View screen;
    /** Rebuilds the shown screen, after a language switch. */
    private Runnable rebuild;

    public NativeViews(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.prefs = activity.getSharedPreferences("mirirex-native", Context.MODE_PRIVATE);
        root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        // Touches stop here instead of reaching the web view underneath.
        root.setClickable(true);
        root.setVisibility(View.GONE);
    }

    public boolean arabic() {
        return "ar".equals(prefs.getString("lang", "en"));
    }

    @Override public boolean ar() { return arabic(); }

    /** The address form asks for an Emirate. */
    @Override public String countryCode() { return "AE"; }

    public void hide() {
        closePages();
        root.setVisibility(View.GONE);
    }

    public void showHome() { web("/"); }

    public void showDeals() { web("/pages/flash-deals-hub"); }

    public void showCart() { web("/cart"); }

    private void web(String path) {
        host.openWeb(shop(path));
        refreshCartCount();
    }

    /** A page of the shop in the saved language. */
    private String shop(String path) {
        return SHOP + (arabic() ? "/ar" : "") + path;
    }

    // MARK: - Screens

    /** Shows a native screen: header with title and language switch over the body. */
    private void show(String title, View body, Runnable again) {
        boolean ar = arabic();
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout s = new LinearLayout(activity);
        s.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));
        header.addView(text(title, 18, INK, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView lang = text(ar ? "English" : "العربية", 13, DEEP, true);
        lang.setContentDescription("Language");
        lang.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable langBg = new GradientDrawable();
        langBg.setColor(Color.parseColor("#DCF3E4"));
        langBg.setCornerRadius(dp(16));
        lang.setBackground(langBg);
        lang.setOnClickListener(v -> switchLanguage());
        header.addView(lang);
        s.addView(header);
        // Room at the bottom for the tab bar.
        body.setPadding(body.getPaddingLeft(), body.getPaddingTop(), body.getPaddingRight(), dp(84));
        s.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (screen != null) root.removeView(screen);
        root.addView(s, 0);
        screen = s;
        rebuild = again;
        root.setVisibility(View.VISIBLE);
    }

    private void switchLanguage() {
        prefs.edit().putString("lang", arabic() ? "en" : "ar").apply();
        rebuild.run();
        host.onLanguageChanged();
    }

    public void showCategory(String slug) {
        int selected = 0;
        for (int i = 0; i < CategoryData.L1.length; i++) {
            if (CategoryData.L1[i][0].equals(slug)) selected = i;
        }
        closePages();
        category(selected);
        refreshCartCount();
    }

    /** Top categories down the side, the selected one's tiles three to a row. */
    private void category(int selected) {
        boolean ar = arabic();
        LinearLayout rail = new LinearLayout(activity);
        rail.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < CategoryData.L1.length; i++) {
            boolean on = i == selected;
            TextView row = text(CategoryData.L1[i][ar ? 2 : 1], 12.5f, on ? DEEP : INK, on);
            row.setPadding(dp(10), dp(14), dp(10), dp(14));
            row.setBackgroundColor(on ? Color.WHITE : BG);
            final int index = i;
            row.setOnClickListener(v -> category(index));
            rail.addView(row);
        }
        ScrollView railScroll = new ScrollView(activity);
        railScroll.addView(rail);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(8), dp(8), dp(8), dp(8));
        String[][] tiles = CategoryData.TILES[selected];
        LinearLayout line = null;
        for (int i = 0; i < tiles.length; i++) {
            if (i % 3 == 0) {
                line = new LinearLayout(activity);
                grid.addView(line);
            }
            line.addView(tile(tiles[i], ar), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Keeps the last row's tiles at a third of the width.
        while (line.getChildCount() < 3) line.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
        ScrollView gridScroll = new ScrollView(activity);
        gridScroll.setBackgroundColor(Color.WHITE);
        gridScroll.addView(grid);

        LinearLayout body = new LinearLayout(activity);
        body.addView(railScroll, new LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(gridScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        show(ar ? "التصنيفات" : "Category", body, () -> category(selected));
    }

    /** One tile: {slug, English title, Arabic title, image URL, local image name}. */
    private View tile(String[] t, boolean ar) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(4), dp(8), dp(4), dp(8));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int local = t[4].isEmpty() ? 0
            : activity.getResources().getIdentifier(t[4], "drawable", activity.getPackageName());
        if (local != 0) image.setImageResource(local);
        else if (!t[3].isEmpty()) loadImage(image, t[3]);
        cell.addView(image, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView title = text(t[ar ? 2 : 1], 11.5f, INK, false);
        title.setGravity(Gravity.CENTER);
        cell.addView(title);
        cell.setOnClickListener(v -> host.openWeb(shop("/collections/" + t[0])));
        return cell;
    }

    private void loadImage(ImageView into, String url) {
        IO.execute(() -> {
            try {
                byte[] bytes = RemoteConfigClient.get(url, null);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) activity.runOnUiThread(() -> into.setImageBitmap(bitmap));
            } catch (Exception ignored) {
                // The tile keeps its title without an image.
            }
        });
    }

    public void showAccount() {
        closePages();
        account(null);
        refreshCartCount();
    }

    /** The account section, under a calm notice when one is given. */
    private void account(String notice) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(10), dp(10), dp(10), 0);
        if (notice != null) {
            TextView t = text(notice, 13, Color.RED, false);
            t.setPadding(dp(4), 0, dp(4), dp(10));
            body.addView(t);
        }
        body.addView(new CustomerAccountViews(activity, this).section());
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        show(arabic() ? "حسابي" : "Account", scroll, () -> account(null));
    }

    @Override public void refreshAccount() {
        account(null);
    }

    public void onAccountResult(String result) {
        closePages();
        account("ok".equals(result) ? null : new CustomerAccountAuth.AccountException(
            CustomerAccountAuth.Failure.valueOf(result), result).userMessage(arabic()));
    }

    // MARK: - Pages

    @Override public void openPage(String title, View content) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(BG);
        page.setClickable(true);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(dp(6), dp(8), dp(16), dp(8));
        TextView back = text(arabic() ? "\u203A" : "\u2039", 24, INK, true);
        back.setPadding(dp(10), 0, dp(14), 0);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> handleBack());
        bar.addView(back);
        bar.addView(text(title, 16, INK, true));
        page.addView(bar);
        page.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page);
        pages.add(page);
        host.setTabBarVisible(false);
    }

    public boolean handleBack() {
        if (pages.isEmpty()) return false;
        root.removeView(pages.remove(pages.size() - 1));
        if (pages.isEmpty()) host.setTabBarVisible(true);
        return true;
    }

    private void closePages() {
        if (pages.isEmpty()) return;
        for (View page : pages) root.removeView(page);
        pages.clear();
        host.setTabBarVisible(true);
    }

    // MARK: - Deep links

    /** The shell holds no product data: products, searches and other pages are the shop's. */
    public void openDeepLink(DeepLinkRouter.Destination d, String url) {
        if (d.type == DeepLinkRouter.Type.HOME) {
            host.goTab(0);
        } else if (d.type == DeepLinkRouter.Type.COLLECTION && isTopCategory(d.value)) {
            host.goCategory(d.value);
        } else if (d.type == DeepLinkRouter.Type.DEALS && d.value == null) {
            host.goTab(2);
        } else {
            // DELETE_ACCOUNT too: accountDeletionAvailable() is false in this build.
            host.openWeb(url);
        }
    }

    private static boolean isTopCategory(String slug) {
        for (String[] row : CategoryData.L1) if (row[0].equals(slug)) return true;
        return false;
    }

    // MARK: - Cart badge

    /** Asks the shop's cart, with the web view's cookies, for its count; a failure changes nothing. */
    private void refreshCartCount() {
        String cookie = CookieManager.getInstance().getCookie(SHOP);
        IO.execute(() -> {
            try {
                JSONObject cart = new JSONObject(new String(
                    RemoteConfigClient.get(SHOP + "/cart.js", cookie), StandardCharsets.UTF_8));
                int count = cart.getInt("item_count");
                activity.runOnUiThread(() -> host.onCartCount(count));
            } catch (Exception ignored) {
                // The badge keeps its last count.
            }
        });
    }

    // MARK: - Helpers

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextDirection(arabic() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return t;
    }

    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
