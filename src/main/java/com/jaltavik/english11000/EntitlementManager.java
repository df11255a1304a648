/*
 * Stores the user's plan, account id and entitlement token in one private SharedPreferences file,
 * and refreshes them by posting to an entitlement-check endpoint on a background thread. Every
 * public verify method funnels into the private verifyAsync. That method gets an install token
 * from BackendSession and sends the installation id plus an optional license key. Only a response
 * that is successful, activated and, for typed keys, matches the key's tail causes a write of
 * plan, timestamp, token, account id and plan-change history. It then notifies ActivationManager
 * and starts a content-pack sync. Results reach the caller on the main thread through whichever
 * callback was supplied.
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

import org.json.JSONObject;

public final class EntitlementManager {
    /**
     * Name of the preferences file that both the readers below and the writer in verifyAsync use,
     * so they all see the same keys.
     */
    private static final String PREFS = "entitlements";

    public interface Callback {
        /**
         * entitlementChanged is true only when the server-confirmed plan differs from the plan
         * stored before the check.
         */
        void done(boolean entitlementChanged, String plan, String message);
    }

    public interface LicenseCheckCallback {
        /**
         * valid is true only when the response passed the success, activation and key-tail checks.
         */
        void done(boolean valid, String plan, String message);
    }

    private EntitlementManager() {}

    /**
     * Returns "free" until a verification has stored a plan.
     */
    public static String currentPlan(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("plan", "free");
    }

    public static String accountId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account_id", "");
    }

    public static String entitlementToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("entitlement_token", "");
    }

    public static void savePendingPurchaseToken(Context context, String token) {
        // Null or blank tokens are ignored; others are stored trimmed.
        if (token == null || token.trim().isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pending_purchase_token", token.trim()).apply();
    }

    public static void verifyAsync(Context context, LearningAnalytics analytics, Callback callback) {
        // An empty key means no license_key field is sent, so the server judges the installation
        // alone.
        verifyAsync(context, analytics, "", callback, null);
    }

    public static void verifyLicenseKeyAsync(Context context, LearningAnalytics analytics, String licenseKey, Callback callback) {
        verifyAsync(context, analytics, licenseKey == null ? "" : licenseKey.trim(), callback, null);
    }

    public static void verifyLicenseKeyStrictAsync(Context context, LearningAnalytics analytics, String licenseKey, LicenseCheckCallback callback) {
        String cleanKey = licenseKey == null ? "" : licenseKey.trim();
        // An empty key is rejected without any network call, and the callback runs synchronously
        // on the caller's thread with the stored plan.
        if (cleanKey.isEmpty()) {
            if (callback != null) callback.done(false, currentPlan(context), "کد لایسنس را وارد کن.");
            return;
        }
        verifyAsync(context, analytics, cleanKey, null, callback);
    }

    private static void verifyAsync(Context context, LearningAnalytics analytics, String licenseKey, Callback callback, LicenseCheckCallback strictCallback) {
        // The background thread holds the application context rather than the context passed in.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            String oldPlan = currentPlan(app);
            boolean changed = false;
            boolean valid = false;
            String plan = oldPlan;
            // This default message is what callers receive if any step below throws.
            String message = "اتصال به سرور لایسنس در دسترس نبود.";
            try {
                // Runs blocking on this worker thread; the returned token is sent in the
                // X-Install-Token header.
                String token = BackendSession.ensureBlocking(app, analytics);
                JSONObject body = new JSONObject();
                body.put("installation_id", analytics.installationId());
                // licenseKey is never null here because every public entry point turns null into
                // an empty string.
                if (!licenseKey.isEmpty()) body.put("license_key", licenseKey);
                HttpURLConnection connection = (HttpURLConnection) new URL(AppWebConfig.ENTITLEMENT_CHECK_URL).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(18000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Install-Token", token);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Status codes of 400 and above read the error stream, so a JSON error body can
                // still supply the message; a non-JSON body makes JSONObject throw, leaving the
                // connection message.
                String raw = BackendSession.read(connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream());
                JSONObject response = new JSONObject(raw);
                // Checks run in order (success, activated, key tail), and nothing is stored unless
                // all pass.
                if (!response.optBoolean("success", false)) {
                    message = response.optString("error", "تایید لایسنس انجام نشد.");
                } else if (!response.optBoolean("activated", false)) {
                    message = "این نصب هنوز فعال نشده است.";
                } else if (!licenseKey.isEmpty() && !LicenseRecoveryGuard.matchesServerTail(licenseKey,
                        response.optString("license_last4", "").trim())) {
                    // The server's last four characters must match the key that was typed in.
                    message = "اعتبار کد واردشده توسط سرور تأیید نشد.";
                } else {
                    valid = true;
                    // A missing plan falls back to the stored one; the value is normalized, e.g.
                    // "GOLD" becomes "gold" and "platinum" becomes "free".
                    String returnedPlan = norm(response.optString("plan", oldPlan));
                    String returnedEntitlementToken = response.optString("entitlement_token", "");
                    // The plan reported by the server replaces the local one.
                    long verifiedAt = System.currentTimeMillis();
                    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit()
                            .putString("plan", returnedPlan)
                            .putLong("verified_at", verifiedAt);
                    // An empty token or account id leaves the previously stored value untouched.
                    if (!returnedEntitlementToken.isEmpty()) {
                        editor.putString("entitlement_token", returnedEntitlementToken);
                    }
                    String returnedAccountId = response.optString("account_id", "");
                    if (!returnedAccountId.isEmpty()) {
                        editor.putString("account_id", returnedAccountId);
                    }
                    // Compares the normalized new plan with the plan read when the thread started.
                    changed = !returnedPlan.equals(oldPlan);
                    if (changed) {
                        // Record each plan change in a numbered history.
                        int historyCount = prefs.getInt("plan_history_count", 0) + 1;
                        editor.putInt("plan_history_count", historyCount)
                              .putString("plan_history_" + historyCount + "_from", oldPlan)
                              .putString("plan_history_" + historyCount + "_to", returnedPlan)
                              .putLong("plan_history_" + historyCount + "_at", verifiedAt);
                    }
                    editor.apply();
                    ActivationManager.markServerActivated(app, returnedPlan,
                            response.optString("email", ""), response.optString("display_name", ""),
                            returnedAccountId,
                            response.optString("license_last4", ""),
                            returnedEntitlementToken);
                    plan = returnedPlan;
                    // Started only after the new plan has been queued into preferences and passed
                    // to ActivationManager.
                    ContentPackManager.syncEntitledAsync(app, analytics);
                    message = "لایسنس تایید شد.";
                }
            } catch (Exception ignored) {
                // Any failure reports the connection message.
            }
            // Effectively-final copies are needed for capture by the main-thread lambda.
            boolean finalChanged = changed;
            boolean finalValid = valid;
            String finalPlan = plan;
            String finalMessage = message;
            // Posted to the main looper so callbacks may touch UI; the public methods each pass
            // only one of the two callbacks.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.done(finalChanged, finalPlan, finalMessage);
                if (strictCallback != null) strictCallback.done(finalValid, finalPlan, finalMessage);
            });
        }, "entitlement-check").start();
    }

    /**
     * Case-insensitive match; any other value, including empty, maps to "free".
     */
    private static String norm(String raw) {
        if ("gold".equalsIgnoreCase(raw)) return "gold";
        if ("silver".equalsIgnoreCase(raw)) return "silver";
        return "free";
    }
}
