/*
 * Records how the app was installed and reports it to the backend once. payload looks up the
 * installer package the first time it runs, stores it with a fixed direct channel under a captured
 * flag, and from then on returns the stored values; syncAsync posts that payload with the
 * installation id and sets a synced flag only after the server confirms.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Captures the installer package of this APK and keeps the first value for each installation.
 */
public final class InstallAttribution {
    private static final String PREF = "initial_install_attribution";
    private static final AtomicBoolean SYNC_IN_PROGRESS = new AtomicBoolean(false);

    private InstallAttribution() {}

    /**
     * Synchronized so concurrent first calls cannot both run the lookup; apply updates the
     * in-memory preferences at once, so the next caller sees captured set.
     */
    public static synchronized JSONObject payload(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("captured", false)) {
            String installer = "";
            try {
                PackageManager pm = app.getPackageManager();
                // API 30 and later use install source info; older versions use the legacy
                // installer lookup.
                if (Build.VERSION.SDK_INT >= 30) {
                    InstallSourceInfo info = pm.getInstallSourceInfo(app.getPackageName());
                    if (info != null && info.getInstallingPackageName() != null) {
                        installer = info.getInstallingPackageName();
                    }
                } else {
                    String legacy = pm.getInstallerPackageName(app.getPackageName());
                    if (legacy != null) installer = legacy;
                }
            } catch (Exception ignored) {
            }
            // This is written even when the lookup threw or found nothing, so an empty installer
            // is kept as final.
            preferences.edit()
                .putString("installer_package", installer)
                .putString("distribution_channel", "direct")
                .putBoolean("captured", true)
                .apply();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("distribution_channel", preferences.getString("distribution_channel", "unknown"));
            data.put("installer_package", preferences.getString("installer_package", ""));
        } catch (Exception ignored) {}
        return data;
    }

    public static void syncAsync(Context context, LearningAnalytics analytics, String token) {
        // Without a token, or once synced, nothing is sent.
        if (token == null || token.isEmpty()) return;
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean("server_synced", false)) return;
        // compareAndSet lets only one sync thread run at a time; a concurrent call returns without
        // queuing.
        if (!SYNC_IN_PROGRESS.compareAndSet(false, true)) return;

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject data = payload(app);
                data.put("installation_id", analytics.installationId());
                URL url = new URL(AppWebConfig.INSTALL_SOURCE_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Install-Token", token);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    JSONObject response = new JSONObject(BackendSession.read(connection.getInputStream()));
                    // Only a 2xx reply whose JSON has success true marks the install as synced;
                    // anything else leaves the flag unset so a later call retries.
                    if (response.optBoolean("success", false)) {
                        preferences.edit().putBoolean("server_synced", true).apply();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally so an error or failed reply does not block later attempts.
                SYNC_IN_PROGRESS.set(false);
            }
        }, "first-install-source-sync").start();
    }
}
