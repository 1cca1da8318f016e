/*
 * Builds the native Android views for the customer account area: a section card for the host
 * screen, plus pages for orders, addresses, an address form and a profile form. Every view is
 * created in code by small helpers that share one palette and density scaling, and they take text
 * direction from the host's language flag. Network calls go through CustomerAccountApi on the
 * shared IO executor. Each result is posted back with runOnUiThread before any view is touched.
 * Pages are handed to Host.openPage, and Host.refreshAccount is called after sign-out or a saved
 * address so the section is rebuilt.
 */
package com.mirirex.app.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.mirirex.app.account.CustomerAccountAuth.IO;

public final class CustomerAccountViews {

    /**
     * Callbacks from the containing screen: the language flag, the country code used for sign-in
     * and for new addresses, page navigation, and a request to rebuild the account section.
     */
    public interface Host {
        boolean ar();
        String countryCode();
        /** Pushes a native page with the given title. */
        void openPage(String title, View content);
        /** Re-renders the account section. */
        void refreshAccount();
    }

    /**
     * Used to create every view, read display density and post results back to the main thread.
     */
    private final Activity activity;
    private final Host host;
    /**
     * Created once per instance in the constructor and shared by the section and every page it
     * opens.
     */
    private final CustomerAccountApi api;

    /**
     * BG is the page background, DEEP is for primary buttons and links, INK is for headings and
     * GRAY is for secondary text.
     */
    private static final int BG = Color.parseColor("#F6F6F7");
    private static final int DEEP = Color.parseColor("#005C2E");
    private static final int INK = Color.parseColor("#06351F");
    private static final int GRAY = Color.parseColor("#6B7280");

    public CustomerAccountViews(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.api = new CustomerAccountApi(activity);
    }

    /**
     * Converts dp to pixels and rounds to the nearest int. For example, 14dp at density 2.75 is
     * 38.5 and becomes 39 px.
     */
    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Asks the host on every call, so a language change affects views built afterwards but not
     * views that already exist.
     */
    private boolean ar() {
        return host.ar();
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Arabic text is laid out right to left so punctuation and mixed Latin text end up on the
        // correct side.
        t.setTextDirection(ar() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return t;
    }

    /**
     * White rounded vertical container, full width with a 10dp bottom margin so stacked cards are
     * spaced apart.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(14));
        c.setBackground(bg);
        c.setPadding(dp(13), dp(6), dp(13), dp(6));
        // These must stay LinearLayout.LayoutParams because every parent here is a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Full-width button 44dp high. section() casts its layout params to LinearLayout.LayoutParams
     * to add a top margin, so that cast depends on the type set here.
     */
    private TextView pill(String label, View.OnClickListener click) {
        TextView b = text(label, 14, Color.WHITE, true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(DEEP);
        bg.setCornerRadius(dp(22));
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Tappable list row with a title, an optional subtitle when sub is non-null, and a trailing
     * chevron. Destructive rows draw the title in red.
     */
    private View row(String title, String sub, boolean destructive, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(10), 0, dp(10));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, 13.5f,
            destructive ? Color.RED : Color.BLACK, true));
        if (sub != null) texts.addView(text(sub, 11, GRAY, false));
        // Weight 1 with zero width lets the text column take all space left over after the
        // chevron.
        r.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The chevron glyph flips for Arabic so it points in the reading direction.
        r.addView(text(ar() ? "\u2039" : "\u203A", 16, GRAY, true));
        r.setOnClickListener(click);
        return r;
    }

    /**
     * Hairline separator. Math.max keeps it at least 1 px; at density 0.75, 0.5dp rounds to 0 and
     * would vanish.
     */
    private View divider() {
        View d = new View(activity);
        d.setBackgroundColor(Color.parseColor("#F0F0F2"));
        d.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
        return d;
    }

    /**
     * Forces the content vertical, pads it with extra room at the bottom, and wraps it in a
     * scrolling page. A given content layout can be wrapped only once, because the ScrollView
     * becomes its parent.
     */
    private ScrollView page(LinearLayout content) {
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(10), dp(10), dp(10), dp(24));
        ScrollView s = new ScrollView(activity);
        s.setBackgroundColor(BG);
        s.addView(content);
        return s;
    }

    /**
     * Replaces all children with a centred message. A "Try again" link is added only when retry is
     * non-null, so loading states pass null and error states pass the reload.
     */
    private void stateInto(LinearLayout into, String msg, Runnable retry) {
        into.removeAllViews();
        TextView t = text(msg, 13, GRAY, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(40), 0, dp(10));
        into.addView(t);
        if (retry != null) {
            TextView re = text(ar() ? "حاول مجدداً" : "Try again", 13, DEEP, true);
            re.setGravity(Gravity.CENTER);
            re.setOnClickListener(v -> retry.run());
            into.addView(re);
        }
    }

    // MARK: - Section ("حسابك في نيمال")

    public View section() {
        // Picks one of three layouts in order: a notice when the account feature is not
        // configured, a sign-in button when signed out, or a greeting with menu rows when signed
        // in. The first two return early.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = card();
        header.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView title = text(ar() ? "حسابك في نيمال" : "Your Mirirex account",
            16, INK, true);
        // Starts empty; every branch below sets it, and later callbacks may overwrite it with an
        // email or an error message.
        TextView sub = text("", 11.5f, GRAY, false);
        header.addView(title);
        header.addView(sub);
        root.addView(header);

        // Not configured: show a notice instead of a sign-in button.
        if (!CustomerAccountConfig.isConfigured()) {
            sub.setText(ar() ? "تسجيل الدخول داخل التطبيق قيد التفعيل"
                : "In-app sign-in is being activated");
            return root;
        }

        if (!api.auth().isSignedIn()) {
            sub.setText(ar() ? "طلباتك وعناوينك وتسجيل الدخول في مكان واحد"
                : "Your orders, addresses and sign-in, in one place");
            TextView hint = text(ar() ? "بالبريد الإلكتروني ورمز من ٦ أرقام، بدون كلمة مرور"
                : "Email and a 6-digit code - no password needed",
                11, GRAY, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, dp(7), 0, 0);
            View btn = pill(ar() ? "تسجيل الدخول أو إنشاء حساب" : "Sign in or create account",
                v -> IO.execute(() -> {
                    try {
                        // Built off the main thread, started on it.
                        Intent i = api.auth().signInIntent(
                            ar() ? "ar" : "en", host.countryCode(), null);
                        activity.runOnUiThread(() -> activity.startActivity(i));
                    } catch (CustomerAccountAuth.AccountException e) {
                        // A failure replaces the subtitle with the exception's localized message
                        // instead of opening anything.
                        activity.runOnUiThread(() -> sub.setText(e.userMessage(ar())));
                    }
                }));
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = dp(13);
            header.addView(btn);
            header.addView(hint);
            return root;
        }

        // Signed in: who they are + the rows.
        sub.setText(ar() ? "طلباتك وعناوينك في مكان واحد"
            : "Your orders and addresses, in one place");
        // The header first shows generic text. This fetch then replaces the title with the name
        // and the subtitle with the email, each only when non-empty. A null customer or any
        // exception leaves the generic text.
        IO.execute(() -> {
            try {
                JSONObject c = api.customer();
                if (c == null) return;
                // Missing or null parts become empty and trim removes the extra space. Only a first
                // name gives "Hello, " plus that name, and two empty parts leave the title unchanged.
                String name = ((c.isNull("firstName") ? "" : c.optString("firstName", "")) + " "
                    + (c.isNull("lastName") ? "" : c.optString("lastName", ""))).trim();
                JSONObject email = c.optJSONObject("emailAddress");
                String mail = email != null ? email.optString("emailAddress", "") : "";
                activity.runOnUiThread(() -> {
                    if (!name.isEmpty())
                        title.setText((ar() ? "مرحباً، " : "Hello, ") + name);
                    if (!mail.isEmpty()) sub.setText(mail);
                });
            } catch (Exception ignored) { }
        });

        // Each row builds its page inside the click listener, so every tap creates a fresh page
        // and starts a new fetch.
        LinearLayout rows = card();
        rows.addView(row(ar() ? "طلباتي" : "My orders",
            ar() ? "المتابعة والتتبع" : "Tracking and history", false,
            v -> host.openPage(ar() ? "طلباتي" : "My orders", ordersPage())));
        rows.addView(divider());
        rows.addView(row(ar() ? "عناويني" : "My addresses", null, false,
            v -> host.openPage(ar() ? "عناويني" : "My addresses", addressesPage())));
        rows.addView(divider());
        rows.addView(row(ar() ? "بياناتي" : "My details", null, false,
            v -> host.openPage(ar() ? "بياناتي" : "My details", profilePage())));
        rows.addView(divider());
        rows.addView(row(ar() ? "تسجيل الخروج" : "Sign out", null, true,
            v -> IO.execute(() -> {
                api.auth().signOut();
                activity.runOnUiThread(host::refreshAccount);
            })));
        root.addView(rows);
        return root;
    }

    // MARK: - Orders

    public View ordersPage() {
        // Returns straight away with a loading message. loadOrders fills the same container later,
        // so the page can be pushed before data arrives.
        LinearLayout content = new LinearLayout(activity);
        ScrollView sc = page(content);
        stateInto(content, ar() ? "جارٍ التحميل…" : "Loading…", null);
        loadOrders(content);
        return sc;
    }

    private void loadOrders(LinearLayout into) {
        IO.execute(() -> {
            try {
                // Blocks on the IO thread; the count argument passed is 20.
                JSONArray orders = api.orders(20);
                activity.runOnUiThread(() -> {
                    // Clears the loading message first. An empty list shows a plain notice with no
                    // retry.
                    into.removeAllViews();
                    if (orders.length() == 0) {
                        stateInto(into, ar() ? "لا طلبات بعد" : "No orders yet", null);
                        return;
                    }
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject o = orders.optJSONObject(i);
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        if (o == null) continue;
                        LinearLayout c = card();
                        LinearLayout h = new LinearLayout(activity);
                        h.setOrientation(LinearLayout.HORIZONTAL);
                        h.addView(text(o.optString("name"), 14, INK, true),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        JSONObject tp = o.optJSONObject("totalPrice");
                        // The total shows as currency code, a space, then amount. It is omitted
                        // when totalPrice is absent.
                        if (tp != null) h.addView(text(
                            tp.optString("currencyCode") + " " + tp.optString("amount"),
                            13, Color.BLACK, true));
                        c.addView(h);
                        // Date part only (first 10 characters).
                        String date = o.optString("processedAt", "");
                        // Strings of 10 characters or fewer are kept as they are, and a missing
                        // value shows as an empty line.
                        if (date.length() > 10) date = date.substring(0, 10);
                        c.addView(text(date, 11.5f, GRAY, false));
                        JSONObject li = o.optJSONObject("lineItems");
                        JSONArray nodes = li == null ? null : li.optJSONArray("nodes");
                        if (nodes != null) {
                            for (int j = 0; j < nodes.length(); j++) {
                                JSONObject item = nodes.optJSONObject(j);
                                if (item == null) continue;
                                // One line per item: the title, two spaces, a multiplication sign
                                // and the quantity. optInt yields 0 when quantity is missing.
                                c.addView(text(item.optString("title") + "  ×"
                                    + item.optInt("quantity"), 12.5f, Color.BLACK, false));
                            }
                        }
                        into.addView(c);
                    }
                });
            } catch (CustomerAccountAuth.AccountException e) {
                // The error view's retry calls loadOrders on the same container, which first
                // replaces the error with new results.
                activity.runOnUiThread(() ->
                    stateInto(into, e.userMessage(ar()), () -> loadOrders(into)));
            }
        });
    }

    // MARK: - Addresses

    public View addressesPage() {
        // Same pattern as ordersPage: loading text now, addresses filled in later by
        // loadAddresses.
        LinearLayout content = new LinearLayout(activity);
        ScrollView sc = page(content);
        stateInto(content, ar() ? "جارٍ التحميل…" : "Loading…", null);
        loadAddresses(content);
        return sc;
    }

    private void loadAddresses(LinearLayout into) {
        IO.execute(() -> {
            try {
                JSONArray list = api.addresses(20);
                activity.runOnUiThread(() -> {
                    into.removeAllViews();
                    // Unlike orders, there is no return here, so an empty list still falls through
                    // to the Add address button below.
                    if (list.length() == 0) into.addView(text(
                        ar() ? "لا عناوين محفوظة بعد" : "No saved addresses yet",
                        13, GRAY, false));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject a = list.optJSONObject(i);
                        if (a == null) continue;
                        LinearLayout c = card();
                        // Display order of the card. lastName and zip are never shown here, though
                        // the form edits them. The first name is bold.
                        String[] fields = {"firstName", "address1", "address2",
                            "city", "zoneCode", "countryCode", "phoneNumber"};
                        for (String f : fields) {
                            String v = a.optString(f, "");
                            // Skips empty values and the literal text "null", which org.json's
                            // optString returns for a JSON null.
                            if (!v.isEmpty() && !"null".equals(v))
                                c.addView(text(v, 13, Color.BLACK, "firstName".equals(f)));
                        }
                        LinearLayout actions = new LinearLayout(activity);
                        actions.setOrientation(LinearLayout.HORIZONTAL);
                        TextView edit = text(ar() ? "تعديل" : "Edit", 12.5f, DEEP, true);
                        edit.setPadding(0, dp(6), dp(18), dp(6));
                        // Opens the form prefilled from this address. Its onSaved callback reloads
                        // this same list container.
                        edit.setOnClickListener(v -> host.openPage(
                            ar() ? "تعديل العنوان" : "Edit address",
                            addressForm(a, () -> loadAddresses(into))));
                        TextView del = text(ar() ? "حذف" : "Delete", 12.5f, Color.RED, true);
                        del.setPadding(0, dp(6), 0, dp(6));
                        // The delete runs on the IO executor with errors ignored, and the list
                        // reloads either way. An address whose delete failed simply reappears.
                        del.setOnClickListener(v -> IO.execute(() -> {
                            try { api.deleteAddress(a.optString("id")); }
                            catch (Exception ignored) { }
                            loadAddresses(into);
                        }));
                        actions.addView(edit);
                        actions.addView(del);
                        c.addView(actions);
                        into.addView(c);
                    }
                    // Always the last child, after any cards or the empty notice.
                    View add = pill(ar() ? "إضافة عنوان" : "Add address",
                        v -> host.openPage(ar() ? "إضافة عنوان" : "Add address",
                            addressForm(null, () -> loadAddresses(into))));
                    into.addView(add);
                });
            } catch (CustomerAccountAuth.AccountException e) {
                activity.runOnUiThread(() ->
                    stateInto(into, e.userMessage(ar()), () -> loadAddresses(into)));
            }
        });
    }

    /**
     * Form input with a hint. A null value or the literal "null" prefills as empty, so the form
     * never shows the word itself.
     */
    private EditText field(String hint, String value) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setText(value == null || "null".equals(value) ? "" : value);
        e.setTextSize(14);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        e.setBackground(bg);
        e.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * A null existing means a new address; otherwise the form edits existing and updates it by its
     * id. onSaved runs on the main thread after a successful save.
     */
    public View addressForm(JSONObject existing, Runnable onSaved) {
        LinearLayout form = new LinearLayout(activity);
        String[][] spec = {
            {"firstName", "First name", "الاسم الأول"},
            {"lastName", "Last name", "اسم العائلة"},
            {"address1", "Address", "العنوان"},
            {"address2", "Apartment / villa (optional)", "الشقة / الفيلا (اختياري)"},
            {"city", "City", "المدينة"},
            {"zoneCode", "Emirate / region code", "الإمارة / المنطقة"},
            {"zip", "Postal code (optional)", "الرمز البريدي (اختياري)"},
            {"phoneNumber", "Phone", "رقم الهاتف"},
        };
        // LinkedHashMap keeps spec order, so inputs appear and values are sent in the order listed
        // above.
        Map<String, EditText> fields = new LinkedHashMap<>();
        for (String[] f : spec) {
            EditText e = field(ar() ? f[2] : f[1],
                existing == null ? "" : existing.optString(f[0], ""));
            fields.put(f[0], e);
            form.addView(e);
        }
        TextView status = text("", 12, Color.RED, false);
        form.addView(status);
        form.addView(pill(ar() ? "حفظ" : "Save", v -> {
            // Only trimmed, non-empty values are sent. For example, a blank address2 leaves its
            // key out instead of sending an empty string.
            Map<String, String> addr = new LinkedHashMap<>();
            for (Map.Entry<String, EditText> en : fields.entrySet()) {
                String val = en.getValue().getText().toString().trim();
                if (!val.isEmpty()) addr.put(en.getKey(), val);
            }
            // The country is not editable. An edit keeps the address's own country, falling back
            // to the host's, and a new address always uses the host's country.
            addr.put("countryCode", existing == null ? host.countryCode()
                : existing.optString("countryCode", host.countryCode()));
            IO.execute(() -> {
                try {
                    if (existing == null) api.createAddress(addr, false);
                    else api.updateAddress(existing.optString("id"), addr, false);
                    // On success the list page reloads through onSaved, then the account section
                    // is rebuilt.
                    activity.runOnUiThread(() -> { onSaved.run(); host.refreshAccount(); });
                } catch (CustomerAccountAuth.AccountException e) {
                    // Errors appear as red text under the inputs, and the form keeps what was
                    // typed.
                    activity.runOnUiThread(() -> status.setText(e.userMessage(ar())));
                }
            });
        }));
        return page(form);
    }

    // MARK: - Profile

    public View profilePage() {
        // Shows an email card plus first and last name inputs. The email shows a dash and the
        // inputs stay empty until the customer fetch below fills them.
        LinearLayout form = new LinearLayout(activity);
        LinearLayout mailCard = card();
        mailCard.addView(text(ar() ? "البريد الإلكتروني" : "Email", 11.5f, GRAY, false));
        TextView mail = text("—", 14, Color.BLACK, true);
        mailCard.addView(mail);
        form.addView(mailCard);
        EditText first = field(ar() ? "الاسم الأول" : "First name", "");
        EditText last = field(ar() ? "اسم العائلة" : "Last name", "");
        form.addView(first);
        form.addView(last);
        TextView status = text("", 12, Color.RED, false);
        form.addView(status);
        form.addView(pill(ar() ? "حفظ" : "Save", v -> {
            // Read on the main thread before the background work starts, because EditText must not
            // be read from the IO thread.
            String f = first.getText().toString().trim();
            String l = last.getText().toString().trim();
            IO.execute(() -> {
                try {
                    // A blank input is sent as null instead of an empty string.
                    api.updateProfile(f.isEmpty() ? null : f, l.isEmpty() ? null : l);
                    activity.runOnUiThread(() ->
                        status.setText(ar() ? "تم الحفظ" : "Saved"));
                } catch (CustomerAccountAuth.AccountException e) {
                    activity.runOnUiThread(() -> status.setText(e.userMessage(ar())));
                }
            });
        }));
        // When the customer arrives, its name values are written into both inputs, replacing
        // anything typed before then.
        IO.execute(() -> {
            try {
                JSONObject c = api.customer();
                if (c == null) return;
                JSONObject em = c.optJSONObject("emailAddress");
                activity.runOnUiThread(() -> {
                    // The email keeps its dash when the customer has no emailAddress object.
                    if (em != null) mail.setText(em.optString("emailAddress", "—"));
                    first.setText(c.isNull("firstName") ? "" : c.optString("firstName", ""));
                    last.setText(c.isNull("lastName") ? "" : c.optString("lastName", ""));
                });
            } catch (CustomerAccountAuth.AccountException e) {
                activity.runOnUiThread(() -> status.setText(e.userMessage(ar())));
            }
        });
        return page(form);
    }
}
