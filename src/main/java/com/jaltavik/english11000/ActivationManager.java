/*
 * Keeps the activation state in the private preferences file named by PREF and the confirmed plan
 * in a separate entitlements file. It also runs the free-plan activation request.
 * activateFreeAsync posts the trimmed name and email with an install token on a worker thread. It
 * stores a successful answer through markServerActivated and saveRecoveryKey, then hands the
 * outcome to the Callback on the main thread. Until that state is written, the read accessors
 * return false or an empty string.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Local activation state and the free-plan activation request. */
public final class ActivationManager {
    private static final String PREF = "activation_state";

    /**
     * activateFreeAsync invokes this on the main thread; ok is false and recoveryKey is empty
     * unless the server reported success, and message always holds a user-facing text.
     */
    public interface Callback { void done(boolean ok, String message, String recoveryKey); }

    private ActivationManager() {}

    public static boolean isActivated(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("activated", false);
    }

    public static String email(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("email", ""); }
    public static String name(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("name", ""); }
    public static String recoveryKey(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("recovery_key", ""); }
    public static String licenseLast4(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("license_last4", ""); }

    /** Stores a server-confirmed activation and its entitlement; empty values are not written. */
    public static void markServerActivated(Context context, String plan, String email, String name, String accountId,
                                           String licenseLast4, String entitlementToken) {
        // The activated flag and timestamp are always written, but email, name and license digits
        // are written only when non-empty, so a blank server field keeps the previously stored
        // value instead of erasing it.
        SharedPreferences.Editor state = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean("activated", true).putLong("activated_at", System.currentTimeMillis());
        if (email != null && !email.isEmpty()) state.putString("email", email);
        if (name != null && !name.isEmpty()) state.putString("name", name);
        if (licenseLast4 != null && !licenseLast4.isEmpty()) state.putString("license_last4", licenseLast4);
        state.apply();
        // The plan goes through norm, so any value other than gold or silver, including null, is
        // stored as free.
        SharedPreferences.Editor entitlement = context.getSharedPreferences("entitlements", Context.MODE_PRIVATE).edit()
                .putString("plan", norm(plan)).putLong("verified_at", System.currentTimeMillis());
        if (accountId != null && !accountId.isEmpty()) entitlement.putString("account_id", accountId);
        if (entitlementToken != null && !entitlementToken.isEmpty()) {
            entitlement.putString("entitlement_token", entitlementToken);
        }
        entitlement.apply();
    }

    public static void saveRecoveryKey(Context context, String key) {
        // Blank keys are ignored, so a success response without license_key leaves an earlier key
        // in place; stored keys are trimmed.
        if (key == null || key.trim().isEmpty()) return;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString("recovery_key", key.trim()).apply();
    }

    public static void activateFreeAsync(Context context, LearningAnalytics analytics, String rawName,
                                         String rawEmail, Callback callback) {
        // The application context is used so the worker thread does not keep a reference to the
        // calling activity.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            String message = "فعال‌سازی انجام نشد. دوباره تلاش کن.";
            String key = "";
            try {
                // The install token is fetched before the request is built and is sent in the
                // X-Install-Token header below.
                String install = BackendSession.ensureBlocking(app, analytics);
                JSONObject body = new JSONObject();
                body.put("installation_id", analytics.installationId());
                body.put("name", rawName.trim());
                body.put("email", rawEmail.trim());
                HttpURLConnection connection = (HttpURLConnection) new URL(AppWebConfig.ACTIVATE_FREE_URL).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(18000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Install-Token", install);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Status codes of 400 or more are read from the error stream, so the server's JSON
                // error body can still be parsed and mapped below.
                InputStream response = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                JSONObject json = new JSONObject(BackendSession.read(response));
                // activated defaults to true, so a response with success true and no activated
                // field still counts as an activation; a false or missing success always fails.
                if (json.optBoolean("success", false) && json.optBoolean("activated", true)) {
                    key = json.optString("license_key", "");
                    ok = true;
                    // Server-supplied values win; the plan defaults to free, and email and name
                    // fall back to what the user typed.
                    markServerActivated(app, json.optString("plan", "free"), json.optString("email", rawEmail),
                            json.optString("display_name", rawName), json.optString("account_id", ""),
                            json.optString("license_last4", ""), json.optString("entitlement_token", ""));
                    saveRecoveryKey(app, key);
                    message = json.optString("message", "پلن رایگان فعال شد.");
                } else {
                    String error = json.optString("error", "activation_failed");
                    // Only the three known error codes get specific messages; any other code, or a
                    // missing one, keeps the generic failure message set at the start.
                    message = "email_already_registered".equals(error)
                            ? "این ایمیل قبلاً ثبت شده. اگر قبلاً English11000 داشته‌ای، از «لایسنس دارم» استفاده کن."
                            : "invalid_email".equals(error) ? "ایمیل معتبر وارد کن."
                            : "invalid_name".equals(error) ? "نام را کامل وارد کن." : message;
                }
            } catch (Exception ignored) {
                // Network errors, unparsable responses and any other exception all end here with
                // the connection message.
                message = "اتصال برای فعال‌سازی برقرار نشد. اینترنت را بررسی کن و دوباره تلاش کن.";
            }
            boolean finalOk = ok; String finalMessage = message; String finalKey = key;
            // Posting to the main looper lets the callback update UI; a null callback is allowed
            // and skipped.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.done(finalOk, finalMessage, finalKey);
            });
        }, "free-activation").start();
    }

    /**
     * The match ignores case: for example GOLD gives gold, while premium or null gives free.
     */
    private static String norm(String plan) {
        if ("gold".equalsIgnoreCase(plan)) return "gold";
        return "silver".equalsIgnoreCase(plan) ? "silver" : "free";
    }
}
