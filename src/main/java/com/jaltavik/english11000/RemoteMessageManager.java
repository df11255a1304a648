/*
 * Fetches an optional announcement from the backend when the app starts on an activated install,
 * and shows it at most once per announcement id. A worker thread gets a token from BackendSession,
 * posts the installation id and version code, and parses the JSON reply, then hands any
 * announcement to the main thread for a dialog. Seen state lives in the "remote_messages"
 * preferences under "seen_" plus the id. It is written only when the user closes, cancels or acts
 * on the dialog, so an announcement that was never displayed is offered again on a later launch.
 * Every failure is dropped silently.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RemoteMessageManager {
    private RemoteMessageManager() {
    }

    public static void checkOnLaunch(Activity activity, LearningAnalytics analytics) {
        // Installs that are not activated return here, before any thread is started or any request
        // is sent.
        if (!ActivationManager.isActivated(activity)) return;
        new Thread(() -> {
            try {
                // ensureBlocking waits for its result, which is why it runs on this worker thread.
                // The token it returns is sent in the X-Install-Token header.
                String token = BackendSession.ensureBlocking(activity, analytics);
                int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                JSONObject body = new JSONObject();
                body.put("installation_id", analytics.installationId());
                body.put("version_code", version);

                HttpURLConnection connection = (HttpURLConnection) new URL(
                        AppWebConfig.BOOTSTRAP_URL
                ).openConnection();
                // The connection times out after 9 seconds and the read after 12 seconds, and both
                // end in the silent catch.
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(12000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Install-Token", token);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // For a status of 400 or more, the error body is parsed like a normal reply. It
                // shows something only if it holds an announcement object; invalid JSON throws and
                // is ignored.
                InputStream input = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                JSONObject root = new JSONObject(BackendSession.read(input));
                JSONObject message = root.optJSONObject("announcement");
                if (message == null) return;
                String id = message.optString("id", "");
                // An announcement without an id is never shown, since its seen flag could not be
                // tracked separately from other messages.
                if (id.isEmpty() || activity.getSharedPreferences("remote_messages", Activity.MODE_PRIVATE).getBoolean("seen_" + id, false)) return;
                // The dialog has to be built on the UI thread, so the work is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> show(activity, message, id));
            } catch (Exception ignored) {
                // Announcement failures are ignored silently.
            }
        }, "remote-message").start();
    }

    private static void show(Activity activity, JSONObject message, String id) {
        // The activity may have finished while the request was running. Returning here leaves the
        // id unmarked, so the announcement can appear on a later launch.
        if (activity.isFinishing()) return;
        String title = message.optString("title", "English11000");
        String body = message.optString("body", "");
        // A blank body shows nothing and marks nothing.
        if (body.trim().isEmpty()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton("بستن", (ignored, which) -> mark(activity, id));
        String actionLabel = message.optString("action_label", "");
        String actionUrl = message.optString("action_url", "");
        // The action button appears only when both the label and the URL are non-empty. It marks
        // the id as seen before opening the URL in InAppCheckout.
        if (!actionLabel.isEmpty() && !actionUrl.isEmpty()) {
            builder.setPositiveButton(actionLabel, (ignored, which) -> {
                mark(activity, id);
                InAppCheckout.open(activity, actionUrl);
            });
        }
        AlertDialog dialog = builder.create();
        // Cancelling with back or an outside tap also marks the id, so every way of closing the
        // dialog counts as seen.
        dialog.setOnCancelListener(ignored -> mark(activity, id));
        dialog.show();
    }

    /**
     * apply writes the flag asynchronously, and each announcement id gets its own boolean key.
     */
    private static void mark(Context context, String id) {
        context.getSharedPreferences("remote_messages", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("seen_" + id, true)
                .apply();
    }
}
