/*
 * Asks the remote config for the lowest supported version and, when this build is older, offers
 * the app's store page in a dialog. With no cloud origin the config is empty and nothing shows.
 */
package com.mirirex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public final class UpdateChecker {

    public static void maybeCheck(Activity activity) {
        RemoteConfigClient.load(activity, config -> {
            if (config.optInt("min_version_code", 0) <= BuildConfig.VERSION_CODE || activity.isFinishing()) return;
            new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Please update the app to keep shopping.")
                .setPositiveButton("Update", (dialog, which) -> activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))))
                .setNegativeButton("Later", null)
                .show();
        });
    }

    private UpdateChecker() {}
}
