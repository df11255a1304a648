package com.jaltavik.english11000;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Asks the billing endpoint for a payment page for one plan. The answer comes back once, on the
 * main thread: a non-empty url to open in CheckoutActivity, or an empty url and an error.
 */
final class CheckoutManager {
    interface Callback { void done(String url, String error); }

    static final String RETURN_URL = AppWebConfig.RETURN_SCHEME + "://"
            + AppWebConfig.RETURN_HOST + AppWebConfig.RETURN_PATH;

    private CheckoutManager() {}

    static void create(Activity activity, LearningAnalytics analytics, String plan, Callback callback) {
        final Context app = activity.getApplicationContext();
        final String cleanPlan = plan == null ? "" : plan.trim().toLowerCase(Locale.US);
        new Thread(() -> {
            String url = "";
            String error = "";
            HttpURLConnection connection = null;
            try {
                if (!"silver".equals(cleanPlan) && !"gold".equals(cleanPlan)) throw new IOException("invalid_plan");
                LearningAnalytics a = analytics != null ? analytics : new LearningAnalytics(app);
                // The web checkout charges the built-in prices, so it is offered only while the
                // server still quotes the same ones.
                if (!PricingManager.directCheckoutPricesMatchServer(app, a)) throw new IOException("pricing_mismatch");
                String token = BackendSession.ensureBlocking(app, a);
                JSONObject body = new JSONObject();
                body.put("installation_id", a.installationId());
                body.put("plan", cleanPlan);
                body.put("return_url", RETURN_URL);
                connection = (HttpURLConnection) new URL(AppWebConfig.CHECKOUT_URL).openConnection();
                connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Install-Token", token);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Error bodies are read too, so the server's own error text can be shown.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in == null) throw new IOException("checkout_http_" + code);
                JSONObject response;
                try (InputStream stream = in) { response = new JSONObject(BackendSession.read(stream)); }
                String page = response.optString("checkout_url", "");
                if (page.isEmpty()) page = response.optString("url", "");
                if (page.isEmpty()) page = response.optString("payment_url", "");
                page = page.trim();
                if (code >= 200 && code < 300 && response.optBoolean("success", true)
                        && page.toLowerCase(Locale.US).startsWith("https://")) {
                    url = page;
                } else {
                    error = response.optString("error", "");
                    if (error.isEmpty()) error = response.optString("message", "");
                    if (error.isEmpty()) error = code >= 200 && code < 300 ? "missing_checkout_url" : "checkout_http_" + code;
                }
            } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
                error = "network";
            } catch (Exception e) {
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
            final String finalUrl = url;
            final String finalError = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A closed screen has no window left for the follow-up dialog or checkout page.
                if (callback == null || activity.isFinishing() || activity.isDestroyed()) return;
                callback.done(finalUrl, finalError);
            });
        }, "checkout-create").start();
    }

    /** Persian text for an error from create; never null. */
    static String friendlyError(String error) {
        String e = error == null ? "" : error.trim();
        if (e.isEmpty() || "network".equals(e)) {
            return "اتصال به سرور پرداخت برقرار نشد. اتصال اینترنت را بررسی کن و دوباره تلاش کن.";
        }
        // The server's own Persian text is shown as it is.
        for (int i = 0; i < e.length(); i++) {
            char ch = e.charAt(i);
            if (ch >= '\u0600' && ch <= '\u06ff') return e;
        }
        String lower = e.toLowerCase(Locale.US);
        if ("pricing_mismatch".equals(lower)) {
            // The price check gives false for a failed request as well as for changed prices.
            return "بررسی قیمت پلن\u200cها با سرور انجام نشد یا قیمت\u200cها تغییر کرده\u200cاند. اتصال اینترنت را بررسی کن، صفحه پلن\u200cها را دوباره باز کن و دوباره تلاش کن.";
        }
        if ("invalid_plan".equals(lower)) return "پلن انتخاب\u200cشده معتبر نیست. یکی از پلن\u200cهای نقره\u200cای یا طلایی را انتخاب کن.";
        if (lower.contains("register") || lower.contains("token")) {
            return "ثبت این نصب در سرور انجام نشد. کمی بعد دوباره تلاش کن.";
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "پاسخ سرور پرداخت دیر رسید. کمی بعد دوباره تلاش کن.";
        }
        return "صفحه پرداخت آماده نشد. کمی بعد دوباره تلاش کن؛ اگر مشکل ادامه داشت با پشتیبانی تماس بگیر.";
    }
}
