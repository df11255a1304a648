/*
 * Holds the Silver and Gold prices: current() reads them from a private SharedPreferences cache,
 * and refreshAsync() fetches them from the bootstrap endpoint on a background thread, checks them,
 * writes them to that cache and reports back on the main thread. directCheckoutPricesMatchServer()
 * sends the same request but only checks whether the server still quotes the built-in fallback
 * prices. Both the cache and the Pricing constructor enforce silver > 0 and gold > silver,
 * replacing bad values with the fallbacks. toman() formats an amount for display.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class PricingManager {
    public static final int FALLBACK_SILVER = 899000;
    public static final int FALLBACK_GOLD = 1890000;
    private static final String PREF = "server_pricing";

    /**
     * Bumping this makes the next current() call discard the cached prices and fetched_at.
     */
    private static final int CACHE_SCHEMA_VERSION = 2;

    private PricingManager() {}

    /**
     * Returns the cached prices, or the fallbacks when there is no valid cache.
     */
    public static Pricing current(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int cacheSchema = p.getInt("cache_schema_version", 0);
        // On a missing or old schema the cache is wiped and the new version is stamped.
        // refreshAsync relies on this: it calls current() first, so the prices it writes later sit
        // under the current schema.
        if (cacheSchema != CACHE_SCHEMA_VERSION) {
            p.edit()
                    .remove("silver_price")
                    .remove("gold_price")
                    .remove("fetched_at")
                    .putInt("cache_schema_version", CACHE_SCHEMA_VERSION)
                    .apply();
            return new Pricing(FALLBACK_SILVER, FALLBACK_GOLD);
        }
        int silver = p.getInt("silver_price", FALLBACK_SILVER);
        int gold = p.getInt("gold_price", FALLBACK_GOLD);
        // A cached gold that does not exceed silver falls back on its own. For example, cached
        // 950000 and 900000 give Pricing(950000, 1890000).
        if (silver <= 0) silver = FALLBACK_SILVER;
        if (gold <= silver) gold = FALLBACK_GOLD;
        return new Pricing(silver, gold);
    }

    public interface Callback { void done(Pricing pricing, boolean changed, String error); }

    /**
     * Blocking network call, so it must run off the main thread. It returns false on any failure,
     * non-2xx status, unsuccessful response or price mismatch, and true only when both server
     * prices equal the fallback constants.
     */
    public static boolean directCheckoutPricesMatchServer(Context c, LearningAnalytics analytics) {
        HttpURLConnection conn = null;
        try {
            String token = BackendSession.ensureBlocking(c, analytics);
            JSONObject body = new JSONObject();
            body.put("installation_id", analytics.installationId());
            URL url = new URL(AppWebConfig.BOOTSTRAP_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000); conn.setReadTimeout(14000); conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Install-Token", token);
            try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return false;
            JSONObject response = new JSONObject(BackendSession.read(conn.getInputStream()));
            JSONObject pricing = response.optJSONObject("pricing");
            if (!response.optBoolean("success", false) || pricing == null) return false;
            // A missing field reads as -1, which can never equal a fallback, so the result is
            // false.
            return pricing.optInt("silver_price", -1) == FALLBACK_SILVER
                    && pricing.optInt("gold_price", -1) == FALLBACK_GOLD;
        } catch (Exception ignored) {
            return false;
        } finally { if (conn != null) conn.disconnect(); }
    }

    public static void refreshAsync(Context context, LearningAnalytics analytics, Callback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            // The cached prices are the default result. changed stays false and error stays empty
            // unless a valid server price is stored or an exception occurs.
            Pricing current = current(appContext); boolean changed = false; String error = "";
            try {
                String token = BackendSession.ensureBlocking(appContext, analytics);
                JSONObject body = new JSONObject(); body.put("installation_id", analytics.installationId());
                URL url = new URL(AppWebConfig.BOOTSTRAP_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000); conn.setReadTimeout(14000); conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("X-Install-Token", token);
                try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                int code = conn.getResponseCode();
                // Error bodies of status 400 and above are still parsed, so a JSON error reply
                // without success=true just leaves the cached prices in place with no error
                // string.
                String raw = BackendSession.read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                JSONObject response = new JSONObject(raw); JSONObject pricing = response.optJSONObject("pricing");
                if (response.optBoolean("success", false) && pricing != null) {
                    int silver = pricing.optInt("silver_price", FALLBACK_SILVER);
                    int gold = pricing.optInt("gold_price", FALLBACK_GOLD);
                    // The server pair is checked with the same rule as the cache. For example,
                    // silver 950000 with gold 900000 is ignored.
                    if (silver > 0 && gold > silver) {
                        // The cache is re-read here rather than reusing the value from before the
                        // request, so changed compares against what is stored just before this
                        // write.
                        Pricing latest = current(appContext);
                        changed = latest.silver != silver || latest.gold != gold;
                        appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putInt("silver_price", silver).putInt("gold_price", gold)
                                .putLong("fetched_at", System.currentTimeMillis()).apply();
                        current = new Pricing(silver, gold);
                    }
                }
            } catch (Exception e) { error = "pricing_unavailable"; }
            final Pricing finalCurrent = current; final boolean finalChanged = changed; final String finalError = error;
            // The callback is delivered on the main looper, even after a failure, so UI code can
            // use the result directly.
            new Handler(Looper.getMainLooper()).post(() -> { if (callback != null) callback.done(finalCurrent, finalChanged, finalError); });
        }, "pricing-refresh").start();
    }

    public static String toman(int toman) {
        // Negative amounts clamp to 0. The amount is grouped in US style (899000 becomes
        // "899,000"), and each comma is then swapped for a different separator character.
        String plain = String.format(Locale.US, "%,d", Math.max(0, toman)).replace(',', '٬');
        StringBuilder out = new StringBuilder();
        // Each ASCII digit is replaced by the character at the same index in the digit table.
        // Other characters are copied unchanged.
        for (char ch : plain.toCharArray()) out.append(ch >= '0' && ch <= '9' ? "۰۱۲۳۴۵۶۷۸۹".charAt(ch - '0') : ch);
        return out + " تومان";
    }

    public static final class Pricing {
        public final int silver, gold, upgrade;
        /**
         * Repeats the range rules so any caller gets a valid pair. upgrade is the price gap, for
         * example 1890000 - 899000 = 991000.
         */
        Pricing(int silverToman, int goldToman) {
            silver = silverToman > 0 ? silverToman : FALLBACK_SILVER;
            gold = goldToman > silver ? goldToman : FALLBACK_GOLD;
            upgrade = Math.max(0, gold - silver);
        }
    }
}
