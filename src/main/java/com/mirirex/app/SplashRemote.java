/*
 * Keeps the remote splash campaign for the next launch, one per language: its image as a file,
 * its link and duration in SharedPreferences. scheduleRefresh takes the current campaign from the
 * remote config's "splash" object ({"en": {"image", "link", "duration_ms"}, "ar": {...}}) and
 * caches it; with no cloud origin the config is empty and the cache stays as it is.
 * cachedForLaunch returns the campaign cached for a language only when its image decodes.
 */
package com.mirirex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirirex.app.account.CustomerAccountAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class SplashRemote {

    public static final class Campaign {
        public final Bitmap bitmap;
        public final String link;
        public final long durationMs;

        Campaign(Bitmap bitmap, String link, long durationMs) {
            this.bitmap = bitmap;
            this.link = link;
            this.durationMs = durationMs;
        }
    }

    private static final String PREFS = "mirirex-splash";

    public static Campaign cachedForLaunch(Context context, String lang) {
        Bitmap bitmap = BitmapFactory.decodeFile(image(context, lang).getPath());
        if (bitmap == null) return null;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Campaign(bitmap, p.getString(lang + ".link", ""), p.getLong(lang + ".duration", 3000));
    }

    public static void scheduleRefresh(Context context) {
        Context app = context.getApplicationContext();
        RemoteConfigClient.load(app, config -> {
            JSONObject splash = config.optJSONObject("splash");
            if (splash == null) return;
            CustomerAccountAuth.IO.execute(() -> {
                for (String lang : new String[]{"en", "ar"}) {
                    JSONObject c = splash.optJSONObject(lang);
                    if (c == null) continue;
                    try {
                        cache(app, lang, RemoteConfigClient.get(c.getString("image"), null),
                            c.optString("link", ""), c.optLong("duration_ms", 3000));
                    } catch (Exception ignored) {
                        // The previous campaign stays cached.
                    }
                }
            });
        });
    }

    /** Stores one language's campaign for the next launch. */
    static void cache(Context context, String lang, byte[] image, String link, long durationMs)
            throws IOException {
        try (FileOutputStream out = new FileOutputStream(image(context, lang))) {
            out.write(image);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(lang + ".link", link)
            .putLong(lang + ".duration", durationMs)
            .apply();
    }

    private static File image(Context context, String lang) {
        return new File(context.getFilesDir(), "splash-" + lang + ".img");
    }

    private SplashRemote() {}
}
