/*
 * Obtains and caches a per-install token from the backend. ensureBlocking returns the stored token
 * when one exists; otherwise it POSTs device and attribution details as JSON to the registration
 * URL, stores the returned token in private preferences and returns it. Both success paths hand
 * the token to InstallAttribution.syncAsync. token and clear read and wipe the same preference
 * file, so after clear the next ensureBlocking registers again.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class BackendSession {
    private static final String PREF = "backend_session";
    private BackendSession() {}

    /**
     * Returns an empty string when no token has been stored, which ensureBlocking treats as not
     * yet registered.
     */
    public static String token(Context context){ return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("install_token", ""); }
    public static void clear(Context context){ context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply(); }

    /**
     * Synchronized on the class, so concurrent callers cannot both see an empty token and register
     * twice. It does network I/O on the calling thread, so call it off the main thread. A non-2xx
     * status, a false or missing success flag, or an empty token throws before anything is stored.
     */
    public static synchronized String ensureBlocking(Context context, LearningAnalytics analytics) throws Exception {
        String token = token(context);
        if(!token.isEmpty()) {
            InstallAttribution.syncAsync(context, analytics, token);
            return token;
        }
        JSONObject body = new JSONObject();
        body.put("installation_id", analytics.installationId());
        body.put("app_version", analytics.appVersion());
        body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("android_sdk", Build.VERSION.SDK_INT);
        JSONObject attribution = InstallAttribution.payload(context);
        body.put("distribution_channel", attribution.optString("distribution_channel", "unknown"));
        body.put("installer_package", attribution.optString("installer_package", ""));
        HttpURLConnection connection = (HttpURLConnection) new URL(AppWebConfig.REGISTER_URL).openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(16000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try(OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        if(connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) throw new IOException("register_http_" + connection.getResponseCode());
        JSONObject response = new JSONObject(read(connection.getInputStream()));
        if(!response.optBoolean("success", false)) throw new IOException("register_failed");
        String newToken = response.optString("install_token", "");
        if(newToken.isEmpty()) throw new IOException("missing_install_token");
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("install_token", newToken).apply();
        InstallAttribution.syncAsync(context, analytics, newToken);
        return newToken;
    }

    /**
     * Drains the stream to its end in 4 KB chunks, then decodes the whole body as UTF-8, so
     * multibyte characters split across chunks stay intact.
     */
    public static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
        while((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
