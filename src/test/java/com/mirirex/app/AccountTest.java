/*
 * Drives the account area through the real screens on Robolectric, with the shared store server
 * behind the sign-in, orders, addresses and profile calls. Each test follows the same path:
 * launch, tap the Account tab, tap sign-in, read the browser intent, let browse fetch the
 * redirect, pass it to callback, then feed the resulting intent to onNewIntent. The store is
 * static and shared by every test, so the @Before method resets the customer data each test
 * depends on. After any step that starts background work, drain must run before the screen is
 * read.
 */
package com.mirirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The account area from the Account tab, against the store's stand-in. */
public class AccountTest extends AppTest {

  /**
   * The store outlives each test, so names, orders and addresses are reset here; its sessions are
   * not reset, which is why the sign-out test counts relative to the starting value.
   */
  @Before public void freshCustomer() {
    store.firstName = "Amal";
    store.lastName = "Haddad";
    store.orders.clear();
    store.addresses.clear();
  }

  /**
   * find matches hints as well as text, so an empty field can be located by its hint.
   */
  private static void type(MainActivity a, String hint, String value) {
    ((EditText) find(a, hint)).setText(value);
  }

  @Test public void signInShowsTheCustomer() throws Exception {
    MainActivity a = launch();
    tap(a, "Account");
    tap(a, "Sign in or create account");
    // Robolectric records the browser launch instead of performing it, so the authorize URL is
    // read from the recorded intent.
    Intent browser = shadowOf(a).getNextStartedActivity();
    Uri auth = browser.getData();
    assertEquals("https://store.example/authentication/oauth/authorize", auth.buildUpon().clearQuery().build().toString());
    assertEquals("YOUR_CLIENT_ID", auth.getQueryParameter("client_id"));
    assertEquals("shop.YOUR_SHOP_ID.examplestore://callback", auth.getQueryParameter("redirect_uri"));
    assertEquals("S256", auth.getQueryParameter("code_challenge_method"));
    // A SHA-256 digest in unpadded base64url is 43 characters, so this checks that the challenge
    // has the S256 form.
    assertEquals(43, auth.getQueryParameter("code_challenge").length());
    assertEquals(32, auth.getQueryParameter("state").length());
    assertEquals(32, auth.getQueryParameter("nonce").length());
    assertEquals("en", auth.getQueryParameter("locale"));
    assertEquals("AE", auth.getQueryParameter("region_country"));

    Intent result = callback(browse(browser));
    assertEquals("ok", result.getStringExtra("mirirex-account-result"));
    assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
    // onNewIntent is called by hand, and drain lets the background IO and main-thread work finish
    // before the account screen is read.
    a.onNewIntent(result);
    drain();
    assertTrue(highlighted(a, "Account"));
    assertNotNull(find(a, "Hello, Amal Haddad"));
    assertNotNull(find(a, "amal@example.com"));
  }

  @Test public void signInFailuresShowTheirMessage() throws Exception {
    MainActivity a = launch();
    tap(a, "Account");
    tap(a, "Sign in or create account");
    Uri redirect = browse(shadowOf(a).getNextStartedActivity());
    // Keeps only the redirect's path and adds an error parameter, as if the store had refused the
    // sign-in.
    Uri refused = redirect.buildUpon().clearQuery().appendQueryParameter("error", "login_required").build();
    a.onNewIntent(callback(refused));
    drain();
    assertNotNull(find(a, "Your session ended. Please sign in again."));

    tap(a, "Sign in or create account");
    redirect = browse(shadowOf(a).getNextStartedActivity());
    // The code is genuine but the state does not match the one that was sent, which the callback
    // reports as SERVER.
    Uri forged = redirect.buildUpon().clearQuery().appendQueryParameter("code", redirect.getQueryParameter("code"))
        .appendQueryParameter("state", "forged").build();
    Intent result = callback(forged);
    assertEquals("SERVER", result.getStringExtra("mirirex-account-result"));
    a.onNewIntent(result);
    drain();
    assertNotNull(find(a, "Something went wrong. Please try again."));
    assertNotNull(find(a, "Sign in or create account"));

    // A callback with no redirect at all also reports SERVER.
    assertEquals("SERVER", callback(null).getStringExtra("mirirex-account-result"));
  }

  @Test public void ordersListNewestFirstOrNone() throws Exception {
    store.addOrder("#1001", "2026-11-02T09:00:00Z", "AED", "45.50", "Phone case", "1");
    store.addOrder("#1002", "2026-12-01T10:30:00Z", "AED", "120.00", "Desk lamp", "2", "Bulb", "4");
    MainActivity a = signIn();
    tap(a, "My orders");
    // Each item line has two spaces before the "×" and its quantity.
    assertTrue(texts(a).containsAll(java.util.List.of("#1002", "AED 120.00", "2026-12-01", "Desk lamp  ×2", "Bulb  ×4",
        "#1001", "AED 45.50", "2026-11-02", "Phone case  ×1")));
    // texts lists views in drawing order, so a lower index means the order appears higher on the
    // screen.
    assertTrue(texts(a).indexOf("#1002") < texts(a).indexOf("#1001"));

    // Clearing the orders and then reopening the page shows that the list is fetched again each
    // time it opens.
    store.orders.clear();
    a.getOnBackPressedDispatcher().onBackPressed();
    tap(a, "My orders");
    assertNotNull(find(a, "No orders yet"));
  }

  @Test public void addressesAddEditDelete() throws Exception {
    MainActivity a = signIn();
    tap(a, "My addresses");
    assertNotNull(find(a, "No saved addresses yet"));
    tap(a, "Add address");
    type(a, "First name", "Amal");
    type(a, "Address", "Villa 12, Al Wasl Road");
    tap(a, "Save");
    // Saving with a blank city shows a red error, keeps the typed values and sends nothing to the
    // store.
    TextView error = (TextView) find(a, "City can't be blank");
    assertEquals(Color.RED, error.getCurrentTextColor());
    assertEquals("Villa 12, Al Wasl Road", ((EditText) find(a, "Address")).getText().toString());
    assertEquals(0, store.addresses.size());

    type(a, "City", "Dubai");
    tap(a, "Save");
    assertEquals("Dubai", store.addresses.get(0).getString("city"));
    // The country code comes from the host's countryCode, not from any field on the form.
    assertEquals("AE", store.addresses.get(0).getString("countryCode"));
    a.getOnBackPressedDispatcher().onBackPressed();
    assertNotNull(find(a, "Villa 12, Al Wasl Road"));

    tap(a, "Edit");
    assertEquals("Dubai", ((EditText) find(a, "City")).getText().toString());
    type(a, "City", "Sharjah");
    tap(a, "Save");
    a.getOnBackPressedDispatcher().onBackPressed();
    assertNotNull(find(a, "Sharjah"));
    // find returns only views that are shown, so a null result proves the old city is no longer
    // displayed.
    assertNull(find(a, "Dubai"));

    tap(a, "Delete");
    assertNotNull(find(a, "No saved addresses yet"));
    assertEquals(0, store.addresses.size());
  }

  @Test public void profileSavesNewNames() throws Exception {
    MainActivity a = signIn();
    tap(a, "My details");
    assertNotNull(find(a, "amal@example.com"));
    assertEquals("Amal", ((EditText) find(a, "First name")).getText().toString());
    assertEquals("Haddad", ((EditText) find(a, "Last name")).getText().toString());
    type(a, "First name", "Mira");
    tap(a, "Save");
    assertNotNull(find(a, "Saved"));
    assertEquals("Mira", store.firstName);

    // A null last name shows as an empty field, and saving it without a change leaves the stored
    // value null rather than "".
    store.lastName = null;
    a.getOnBackPressedDispatcher().onBackPressed();
    tap(a, "My details");
    assertEquals("", ((EditText) find(a, "Last name")).getText().toString());
    tap(a, "Save");
    assertNull(store.lastName);
  }

  @Test public void signOutEndsTheSession() throws Exception {
    MainActivity a = signIn();
    int sessions = store.activeSessions();
    tap(a, "Sign out");
    assertEquals(sessions - 1, store.activeSessions());
    assertNotNull(find(a, "Sign in or create account"));
    // Sign-out also removes the locally stored tokens.
    assertNull(new com.mirirex.app.account.AccountTokenStore(a).loadTokens());
  }
}
