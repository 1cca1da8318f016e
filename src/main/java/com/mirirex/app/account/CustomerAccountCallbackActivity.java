/*
 * Takes the redirect URI delivered to this activity, runs CustomerAccountAuth.handleCallback on
 * the shared IO executor, and relaunches the app's launch activity with a result string, either
 * "ok" or a failure name. The activity shows nothing itself and finishes once that result is
 * posted back to the main thread.
 */
package com.mirirex.app.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the OAuth redirect deep link, completes the code exchange, and hands control back
 * to the app's launch activity with the outcome in {@link #EXTRA_RESULT}.
 */
public class CustomerAccountCallbackActivity extends Activity {

    public static final String EXTRA_RESULT = "mirirex-account-result";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch without data holds no code, so it reports SERVER at once and leaves any staged
        // attempt untouched.
        Uri callback = getIntent() == null ? null : getIntent().getData();
        if (callback == null) {
            finishToApp("SERVER");
            return;
        }
        CustomerAccountAuth auth = new CustomerAccountAuth(this);
        // handleCallback is SYNC and network-bound (token exchange) -> run on the IO executor.
        CustomerAccountAuth.IO.execute(() -> {
            String status;
            try {
                auth.handleCallback(callback);
                status = "ok";
            } catch (CustomerAccountAuth.AccountException e) {
                // The enum name, such as LOGIN_REQUIRED or THROTTLED, is the result string the
                // launch activity receives.
                status = e.failure.name();
            } catch (Exception e) {
                status = "SERVER";
            }
            final String result = status;
            runOnUiThread(() -> finishToApp(result));
        });
    }

    private void finishToApp(String result) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running launch activity, which gets the result
            // through onNewIntent instead of a new copy being stacked.
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(EXTRA_RESULT, result);
            startActivity(launch);
        }
        finish();
    }
}
