/*
 * Loads the app's remote config, a JSON object, from the cloud origin DeepLinkRouter.CLOUD_BASE.
 * With no origin configured the listener gets an empty object at once; otherwise the GET runs on
 * the shared IO executor and the listener is called on the main thread, with an empty object when
 * the request or the parse fails. It also holds the plain GET that the native layer's other
 * fetches share.
 */
package com.mirirex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mirirex.app.account.CustomerAccountAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RemoteConfigClient {

    /** Receives the config; called once per load. */
    public interface Listener {
        void onConfig(JSONObject config);
    }

    public static void load(Context context, Listener listener) {
        if (DeepLinkRouter.CLOUD_BASE == null) {
            listener.onConfig(new JSONObject());
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        CustomerAccountAuth.IO.execute(() -> {
            JSONObject config;
            try {
                config = new JSONObject(new String(
                    get(DeepLinkRouter.CLOUD_BASE + "/config", null), StandardCharsets.UTF_8));
            } catch (Exception e) {
                config = new JSONObject();
            }
            final JSONObject result = config;
            main.post(() -> listener.onConfig(result));
        });
    }

    /** Blocking GET; any status but 200 throws. Run it off the main thread. */
    static byte[] get(String url, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private RemoteConfigClient() {}
}
