package com.mirirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.mirirex.app.account.AccountTokenStore;
import com.mirirex.app.account.CustomerAccountApi;
import com.mirirex.app.account.CustomerAccountAuth.AccountException;
import com.mirirex.app.account.CustomerAccountAuth.Failure;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Session upkeep, and the token store it rests on. */
public class SessionTest extends AppTest {
  private static final String GRAPHQL = "/account/customer/api/graphql";

  @After public void calmStore() {
    store.expiresIn = 3600;
    store.costBudget = Integer.MAX_VALUE;
  }

  /**
   * Expects customer() to throw an AccountException with the given failure and returns it, so
   * callers can read retryAfterSeconds. fail throws, so the final return is never reached.
   */
  private static AccountException failure(CustomerAccountApi api, Failure expected) {
    try {
      api.customer();
    } catch (AccountException e) {
      assertEquals(expected, e.failure);
      return e;
    }
    fail("no " + expected);
    return null;
  }

  /**
   * Tokens issued with expires_in 30 fall inside the 60 s lead, so the first call refreshes once
   * and the second does not. A single 401 costs one refresh and one retry. A Retry-After of 7 from
   * GraphQL, a spent budget, and a Retry-After of 5 from the token endpoint all surface as
   * THROTTLED with tokens kept. The token endpoint is reached by zeroing the stored expiry. Two
   * 401s in a row end the session and clear the store.
   */
  @Test public void refreshRetryExpiryAndThrottling() throws Exception {
    store.expiresIn = 30;
    CustomerAccountApi api = new CustomerAccountApi(signIn());
    AccountTokenStore tokens = api.auth().store();
    store.expiresIn = 3600;
    int refreshes = store.refreshCount;
    assertNotNull(api.customer());
    assertEquals("inside the 60 s lead", refreshes + 1, store.refreshCount);
    api.customer();
    assertEquals(refreshes + 1, store.refreshCount);

    store.failNext(GRAPHQL, 401, 1, null);
    assertEquals("Amal", api.customer().getString("firstName"));
    assertEquals("one retry with a fresh token", refreshes + 2, store.refreshCount);

    store.failNext(GRAPHQL, 429, 1, "7");
    assertEquals(Integer.valueOf(7), failure(api, Failure.THROTTLED).retryAfterSeconds);
    store.costBudget = 0;
    failure(api, Failure.THROTTLED);
    store.costBudget = Integer.MAX_VALUE;
    AccountTokenStore.Tokens t = tokens.loadTokens();
    t.expiresAtMs = 0;
    tokens.saveTokens(t);
    store.failNext("/authentication/oauth/token", 429, 1, "5");
    assertEquals(Integer.valueOf(5), failure(api, Failure.THROTTLED).retryAfterSeconds);
    assertNotNull("throttling keeps the session", tokens.loadTokens());

    store.failNext(GRAPHQL, 401, 2, null);
    failure(api, Failure.SESSION_EXPIRED);
    assertNull(tokens.loadTokens());
  }

  /**
   * Fields left unset come back null, and the expiry survives as 42. After the stored ciphertext
   * is altered, load returns null and both stored entries are removed.
   */
  @Test public void tokenStoreKeepsPartialTokensAndDropsTamperedOnes() {
    Context app = RuntimeEnvironment.getApplication();
    AccountTokenStore tokens = new AccountTokenStore(app);
    AccountTokenStore.Tokens t = new AccountTokenStore.Tokens();
    t.accessToken = "access-1";
    t.expiresAtMs = 42;
    tokens.saveTokens(t);
    AccountTokenStore.Tokens back = tokens.loadTokens();
    assertEquals("access-1", back.accessToken);
    assertNull(back.refreshToken);
    assertNull(back.idToken);
    assertEquals(42, back.expiresAtMs);

    SharedPreferences prefs = app.getSharedPreferences("mirirex-customer-account", Context.MODE_PRIVATE);
    byte[] ct = Base64.decode(prefs.getString("tokens.ct", null), Base64.NO_WRAP);
    // Flips the lowest bit of the first ciphertext byte.
    ct[0] ^= 1;
    prefs.edit().putString("tokens.ct", Base64.encodeToString(ct, Base64.NO_WRAP)).commit();
    assertNull(tokens.loadTokens());
    assertFalse(prefs.contains("tokens.ct"));
    assertFalse(prefs.contains("tokens.iv"));
  }
}
