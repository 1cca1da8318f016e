/*
 * Reports the device's push registration to the cloud origin. Push is off in this build
 * (DeepLinkRouter.PUSH_ENABLED) and the app holds no push service, so there is nothing to report.
 */
package com.mirirex.app;

import android.content.Context;

public final class PushRegistration {

    public static void report(Context context) {
        if (!DeepLinkRouter.pushAvailable()) return;
    }

    private PushRegistration() {}
}
