/*
 * Asks a release endpoint whether a newer build exists, sending the installed version code. If the
 * JSON reply names a newer, well-formed version, it offers a prompt, downloads the APK on a
 * background thread, verifies it, and hands it to the system installer. Network and disk work run
 * on plain threads. Every dialog change is posted back to the main looper through a Handler, and
 * each posted block checks again that the activity or dialog is still alive. Two SharedPreferences
 * files hold shared state: the last version code the user was prompted for, and a verified APK
 * path waiting for install permission. All dialogs are built in code from the same panel, text and
 * button helpers.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the server for a newer release and downloads it in-app.
 * The APK is streamed into a `.part` file, renamed to `.apk`, and then checked
 * for size, SHA-256, package name, version, and Android signing certificate
 * before the installer is opened.
 */
public final class UpdateManager {

    /**
     * Preferences file holding "path", "version_code" and "version_name" of a verified APK that
     * waits for install permission. It is cleared when the installer is launched, when the file is
     * gone, or when the user picks "not now".
     */
    private static final String PENDING = "pending_update_install";
    /**
     * Preferences file holding "shown_version", the latest version code the user already answered.
     * Launch-time checks use it to avoid prompting twice for an optional update.
     */
    private static final String PROMPTS = "update_prompts";

    /**
     * Shared palette: navy panel fill, gold titles, green primary buttons and progress, blue
     * secondary buttons, muted secondary text.
     */
    private static final int NAVY = Color.rgb(4, 32, 77);
    private static final int PANEL = Color.rgb(5, 39, 78);
    private static final int GOLD = Color.rgb(255, 211, 64);
    private static final int GREEN = Color.rgb(39, 190, 126);
    private static final int BLUE = Color.rgb(7, 83, 154);
    private static final int MUTED = Color.rgb(198, 220, 242);

    /**
     * Holds no state of its own; only the static entry points are used.
     */
    private UpdateManager() {
    }

    /**
     * User-triggered check: shows a progress dialog and reports every outcome, including "already
     * up to date" and any errors.
     */
    public static void checkInteractive(Activity activity) {
        check(activity, true);
    }

    /**
     * Silent check: shows no progress dialog, swallows errors, and shows an optional update prompt
     * at most once per version code.
     */
    public static void checkOnLaunch(Activity activity) {
        check(activity, false);
    }

    /**
     * Finishes an install that requestInstall deferred because install permission was missing. It
     * does nothing while the permission is still denied, so calling it repeatedly is harmless.
     */
    public static void resumePendingInstall(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences(PENDING, Activity.MODE_PRIVATE);
        // An empty default means nothing is pending.
        String path = preferences.getString("path", "");
        if (path.isEmpty()) {
            return;
        }

        File apkFile = new File(path);
        // The stored file is gone, so the entry is dropped and later calls stop looking for it.
        if (!apkFile.isFile()) {
            preferences.edit().clear().apply();
            return;
        }

        // The entry is cleared before launching, so if the installer fails to open, the next call
        // will not try again. While permission is still missing, the entry is kept for a later
        // call.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            preferences.edit().clear().apply();
            launchInstaller(activity, apkFile);
        }
    }

    /**
     * Returns null when the activity cannot host a dialog; dismissCheckingDialog accepts that
     * null.
     */
    private static Dialog showCheckingDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        Dialog dialog = baseDialog(activity);
        LinearLayout box = box(activity);

        TextView title = text(activity, "بررسی آپدیت اپلیکیشن", 21, GOLD, true);
        box.addView(title, layoutParams(-1, dpToPx(activity, 53), 0, 0, 0, 0));

        TextView message = text(activity, "در حال ارتباط با سرور و بررسی نسخه…", 15, Color.WHITE, false);
        box.addView(message, layoutParams(-1, dpToPx(activity, 52), 0, dpToPx(activity, 3), 0, dpToPx(activity, 8)));

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The check has no measurable progress, so the bar only animates.
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(54, 177, 250)));
        box.addView(progress, layoutParams(-1, dpToPx(activity, 14), dpToPx(activity, 4), dpToPx(activity, 9), dpToPx(activity, 4), dpToPx(activity, 10)));

        TextView note = text(activity, "نتیجه پس از دریافت پاسخ واقعی نمایش داده می‌شود.", 12, MUTED, false);
        box.addView(note, layoutParams(-1, dpToPx(activity, 43), 0, 0, 0, dpToPx(activity, 4)));

        // Back and outside taps cannot close it; only the background thread's posted result
        // dismisses it.
        dialog.setCancelable(false);
        showDialog(activity, dialog, box, 0.89f);
        return dialog;
    }

    /**
     * Accepts null (launch checks never create a dialog) and dialogs that are already closed.
     */
    private static void dismissCheckingDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs the release request off the main thread and posts both success and failure back to the
     * main looper.
     */
    private static void check(Activity activity, boolean interactive) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Launch-time checks run without a visible progress dialog.
        final Dialog checkingDialog = interactive ? showCheckingDialog(activity) : null;

        new Thread(() -> {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                int currentCode;
                // On API 28+ the long version code is clamped to int, so it can be sent and
                // compared with the server's int version_code. For example, any code above
                // 2147483647 becomes Integer.MAX_VALUE.
                if (Build.VERSION.SDK_INT >= 28) {
                    currentCode = (int) Math.min(Integer.MAX_VALUE, packageInfo.getLongVersionCode());
                } else {
                    currentCode = packageInfo.versionCode;
                }

                // Falls back to the numeric code as text when no version name is set.
                String currentName = packageInfo.versionName == null ? String.valueOf(currentCode) : packageInfo.versionName;
                // The installed version code is sent as a query parameter so the server can answer
                // relative to it.
                String releaseUrl = AppWebConfig.UPDATE_CHECK_URL + "&version_code=" + currentCode;
                HttpURLConnection connection = (HttpURLConnection) new URL(releaseUrl).openConnection();
                // A timeout surfaces as SocketTimeoutException, which friendlyCheckError maps to
                // its own message.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                try {
                    int responseCode = connection.getResponseCode();
                    // A non-2xx status becomes "HTTP <code>". friendlyCheckError lowercases it and
                    // matches prefixes: 503 gives "http 503", which starts with "http 5" and
                    // yields the temporary-server-error text.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException("HTTP " + responseCode);
                    }
                    JSONObject release = new JSONObject(BackendSession.read(connection.getInputStream()));
                    // A missing "success" field counts as success. An explicit false throws with
                    // the server's "error" text, or "release_check_failed" if that is absent.
                    if (!release.optBoolean("success", true)) {
                        throw new IOException(release.optString("error", "release_check_failed"));
                    }

                    // Views may only be touched on the main thread. show itself checks again
                    // whether the activity is finishing.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        dismissCheckingDialog(checkingDialog);
                        show(activity, release, interactive, currentCode, currentName);
                    });
                } finally {
                    // Runs whether or not parsing succeeded. The posted lambda already holds the
                    // parsed JSON, so disconnecting does not affect it.
                    connection.disconnect();
                }
            } catch (Exception error) {
                final String message = friendlyCheckError(error);
                new Handler(Looper.getMainLooper()).post(() -> {
                    dismissCheckingDialog(checkingDialog);
                    if (interactive) {
                        showMessage(activity, "بررسی به‌روزرسانی", message);
                    }
                });
            }
        }, "update-check").start();
    }

    /**
     * Decides from the parsed release whether to say "up to date", report bad data, stay silent,
     * or prompt.
     */
    private static void show(Activity activity, JSONObject release, boolean interactive, int currentCode, String currentName) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A missing "has_update" is treated as no update.
        if (!release.optBoolean("has_update", false)) {
            if (interactive) {
                showMessage(activity, "به‌روزرسانی", "نسخه فعلی: " + currentName + "\nاین نسخه به‌روز است.");
            }
            return;
        }

        // Even when has_update is true, the server must name a strictly higher code and a valid
        // version name. For example, installed 41 with server 41 is reported as invalid data, not
        // as an update.
        int latestCode = release.optInt("version_code", 0);
        String latestName = release.optString("version_name", "").trim();
        if (latestCode <= currentCode || !validVersionName(latestName)) {
            if (interactive) {
                showMessage(activity, "بررسی به‌روزرسانی", "اطلاعات نسخه منتشرشده روی سرور معتبر نیست. لطفاً بعداً دوباره بررسی کن.");
            }
            return;
        }

        // The update is mandatory if the server flags it or the installed code is below
        // min_supported_code. For example, installed 30 with minimum 35 is required; a missing
        // minimum defaults to 0 and never forces it.
        boolean required = release.optBoolean("required", false)
            || currentCode < release.optInt("min_supported_code", 0);
        SharedPreferences preferences =
            activity.getSharedPreferences(PROMPTS, Activity.MODE_PRIVATE);

        // A launch check skips an optional version already answered. Interactive checks and
        // required updates always prompt.
        if (!interactive && !required && preferences.getInt("shown_version", 0) == latestCode) {
            return;
        }

        showUpdatePrompt(activity, release, currentName, latestName, latestCode, required, preferences);
    }

    /**
     * A required update hides the "later" button and blocks back and outside dismissal, so the
     * only exit is the update button.
     */
    private static void showUpdatePrompt(
        Activity activity,
        JSONObject release,
        String currentName,
        String latestName,
        int latestCode,
        boolean required,
        SharedPreferences preferences
    ) {
        Dialog dialog = baseDialog(activity);
        LinearLayout box = box(activity);

        TextView title = text(
            activity,
            required ? "به‌روزرسانی لازم است" : "نسخه جدید در دسترس است",
            22,
            GOLD,
            true
        );
        box.addView(title, layoutParams(-1, dpToPx(activity, 56), 0, 0, 0, 0));

        TextView body = text(activity, "نسخه فعلی: " + currentName + "\nنسخه جدید: " + latestName + "\n\nدانلود و بررسی فایل داخل خود برنامه انجام می‌شود.", 16, Color.WHITE, false);
        body.setGravity(Gravity.CENTER);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setLineSpacing(dpToPx(activity, 3), 1.06f);
        box.addView(body, layoutParams(-1, -2, 0, dpToPx(activity, 4), 0, dpToPx(activity, 12)));

        Button update = button(activity, "به‌روزرسانی", GREEN);
        box.addView(update, layoutParams(-1, dpToPx(activity, 54), 0, dpToPx(activity, 8), 0, dpToPx(activity, 8)));
        // shown_version is recorded before downloading. A later launch check therefore will not
        // prompt again for an optional version even if this download is cancelled or fails.
        update.setOnClickListener(view -> {
            preferences.edit().putInt("shown_version", latestCode).apply();
            dialog.dismiss();
            startDownload(activity, release);
        });

        // Only optional updates can be postponed; postponing also records the version as answered.
        if (!required) {
            Button later = button(activity, "بعداً", BLUE);
            box.addView(later, layoutParams(-1, dpToPx(activity, 50), 0, dpToPx(activity, 4), 0, dpToPx(activity, 3)));
            later.setOnClickListener(view -> {
                preferences.edit().putInt("shown_version", latestCode).apply();
                dialog.dismiss();
            });
        }

        dialog.setCancelable(!required);
        showDialog(activity, dialog, box, 0.90f);
    }

    /**
     * Checks the release fields again, prepares the target file names, and opens the streaming
     * download.
     */
    private static void startDownload(Activity activity, JSONObject release) {
        String downloadUrl = release.optString("download_url", "").trim();
        int versionCode = release.optInt("version_code", 0);
        String versionName = release.optString("version_name", "").trim();
        // Checked again because this runs later with the raw JSON. The version code must be
        // positive, because verifyDownloadedApk skips its version check when the code is 0.
        if (versionCode <= 0 || !validVersionName(versionName)) {
            showMessage(activity, "به‌روزرسانی", "اطلاعات نسخه منتشرشده روی سرور معتبر نیست.");
            return;
        }

        // Lowercased to match the lowercase hex from sha256(). An empty value means the hash check
        // is skipped.
        String expectedSha256 = release.optString("sha256", "").trim().toLowerCase(Locale.US);
        // Negative sizes are clamped to 0, which means "size unknown" throughout the download and
        // verification.
        long expectedSize = Math.max(0, release.optLong("size_bytes", 0));

        if (downloadUrl.isEmpty()) {
            showMessage(activity, "به‌روزرسانی", "فایل این نسخه روی سرور ثبت نشده است.");
            return;
        }

        Uri uri = Uri.parse(downloadUrl);
        // Only https download URLs are accepted; any other scheme, or a URL with no scheme, stops
        // here.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            showMessage(activity, "به‌روزرسانی", "آدرس دانلود امن نیست. انتشار نسخه را روی HTTPS بررسی کن.");
            return;
        }

        // App-specific external downloads directory; it is null when that storage is unavailable.
        // A failed mkdirs shows up later as an error opening the output stream.
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            showMessage(activity, "به‌روزرسانی", "فضای دانلود برنامه در دسترس نیست.");
            return;
        }
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        // File names are keyed by version code, so leftovers from an earlier attempt at the same
        // version are deleted before starting.
        File apkFile = new File(directory, "English11000_update_" + versionCode + ".apk");
        File partFile = new File(directory, "English11000_update_" + versionCode + ".part");
        if (apkFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            apkFile.delete();
        }
        if (partFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
        }

        showStreamingDownload(activity, downloadUrl, partFile, apkFile, versionCode, versionName, expectedSha256, expectedSize);
    }

    /**
     * The worker thread captures the view references but changes them only through handler posts.
     * The cancel flag is the one value both threads read and write directly.
     */
    private static void showStreamingDownload(
        Activity activity,
        String downloadUrl,
        File partFile,
        File apkFile,
        int expectedVersionCode,
        String expectedVersionName,
        String expectedSha256,
        long expectedSize
    ) {
        Dialog dialog = baseDialog(activity);
        LinearLayout box = box(activity);

        TextView title = text(activity, "دانلود به‌روزرسانی", 21, GOLD, true);
        box.addView(title, layoutParams(-1, dpToPx(activity, 54), 0, 0, 0, 0));

        TextView message = text(activity, "نسخه " + expectedVersionName + " در حال دانلود است…", 15, Color.WHITE, false);
        message.setGravity(Gravity.CENTER);
        message.setTextDirection(View.TEXT_DIRECTION_RTL);
        box.addView(message, layoutParams(-1, dpToPx(activity, 48), 0, 0, 0, dpToPx(activity, 4)));

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setProgressTintList(ColorStateList.valueOf(GREEN));
        box.addView(progress, layoutParams(-1, dpToPx(activity, 18), 0, dpToPx(activity, 7), 0, dpToPx(activity, 7)));

        TextView percent = text(activity, "۰٪", 14, MUTED, false);
        percent.setGravity(Gravity.CENTER);
        box.addView(percent, layoutParams(-1, dpToPx(activity, 42), 0, 0, 0, dpToPx(activity, 8)));

        Button cancel = button(activity, "لغو دانلود", Color.rgb(80, 72, 83));
        box.addView(cancel, layoutParams(-1, dpToPx(activity, 48), 0, dpToPx(activity, 5), 0, dpToPx(activity, 3)));

        // The button sets this on the main thread; the worker reads it between chunks and after
        // the stream ends.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        cancel.setOnClickListener(view -> {
            cancelled.set(true);
            cancel.setEnabled(false);
            message.setText("در حال لغو…");
        });

        // Not cancelable by back or outside taps, so the worker always reaches its cleanup path,
        // which deletes the partial files.
        dialog.setCancelable(false);
        showDialog(activity, dialog, box, 0.90f);

        Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");

                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("HTTP " + responseCode);
                }

                // Content length is -1 when the server does not send it. The total then falls back
                // to the release size_bytes; if that is also 0, progress stays at 0% until
                // completion.
                long reportedSize = connection.getContentLengthLong();
                long totalBytes = reportedSize > 0 ? reportedSize : expectedSize;
                long downloadedBytes = 0L;
                // Both streams are closed before the rename below, so the .part file is complete
                // on disk when it becomes the .apk.
                try (
                    InputStream input = new BufferedInputStream(connection.getInputStream(), 65536);
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(partFile), 65536)
                ) {
                    byte[] buffer = new byte[65536];
                    long lastProgressTick = 0L;
                    int readBytes;
                    while ((readBytes = input.read(buffer)) != -1) {
                        // The check runs after each read returns, so a blocked read keeps going
                        // until data arrives or the 30 s read timeout expires.
                        if (cancelled.get()) {
                            throw new InterruptedIOException("cancelled");
                        }
                        output.write(buffer, 0, readBytes);
                        downloadedBytes += readBytes;
                        long now = SystemClock.elapsedRealtime();
                        // UI updates are posted at most once every 120 ms, however fast chunks
                        // arrive.
                        if (now - lastProgressTick >= 120L) {
                            postProgress(handler, activity, dialog, progress, percent, downloadedBytes, totalBytes);
                            lastProgressTick = now;
                        }
                    }
                    output.flush();
                }

                // Catches a cancel pressed after the final chunk was read.
                if (cancelled.get()) {
                    throw new InterruptedIOException("cancelled");
                }
                if (apkFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    apkFile.delete();
                }
                // If the rename fails, the data is copied to the final name and the .part file is
                // removed instead.
                if (!partFile.renameTo(apkFile)) {
                    copyFile(partFile, apkFile);
                    //noinspection ResultOfMethodCallIgnored
                    partFile.delete();
                }

                // The lambda below needs an effectively final copy of the downloaded-bytes counter.
                final long finalDownloadedBytes = downloadedBytes;
                // Shows 100% and a "verifying" message while the hash and package checks run.
                // Cancel is disabled because verification no longer reads the flag.
                handler.post(() -> {
                    if (activity.isFinishing() || !dialog.isShowing()) {
                        return;
                    }
                    progress.setProgress(100);
                    percent.setText(toPersianDigits(100)
                        + "٪  •  "
                        + formatMb(finalDownloadedBytes)
                        + (totalBytes > 0 ? " از " + formatMb(totalBytes) : ""));
                    message.setText("دانلود کامل شد؛ در حال بررسی فایل…");
                    cancel.setEnabled(false);
                });

                // Uses the published size if known, otherwise the Content-Length. If both are 0,
                // the size comparison is skipped.
                String verificationError = verifyDownloadedApk(
                    activity,
                    apkFile,
                    expectedVersionCode,
                    expectedSha256,
                    expectedSize > 0 ? expectedSize : totalBytes
                );
                // The error code travels as the exception message, so the generic catch below can
                // pass it to friendlyUpdateError.
                if (verificationError != null) {
                    throw new SecurityException(verificationError);
                }
                // The installer step is reached only after every verification check has passed.
                handler.post(() -> {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    requestInstall(activity, apkFile, expectedVersionCode, expectedVersionName);
                });
            } catch (InterruptedIOException error) {
                //noinspection ResultOfMethodCallIgnored
                if (apkFile.exists()) apkFile.delete();
                //noinspection ResultOfMethodCallIgnored
                if (partFile.exists()) partFile.delete();
                // Both files were deleted just above; only the dialog and the notice are left to
                // handle on the main thread. A read timeout is also an InterruptedIOException, so
                // only a pressed cancel is reported as one.
                String userMessage = cancelled.get() ? "دانلود لغو شد." : friendlyUpdateError(error.getMessage());
                handler.post(() -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (!activity.isFinishing()) {
                        showMessage(activity, "به‌روزرسانی", userMessage);
                    }
                });
            } catch (Exception error) {
                //noinspection ResultOfMethodCallIgnored
                if (apkFile.exists()) apkFile.delete();
                //noinspection ResultOfMethodCallIgnored
                if (partFile.exists()) partFile.delete();
                // Mapped on the worker thread from the exception message. For example, a download
                // status of 404 gives "HTTP 404", which lowercases to "http 404" and yields the
                // download-failed text.
                String userMessage = friendlyUpdateError(error.getMessage());
                handler.post(() -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (!activity.isFinishing()) {
                        showMessage(activity, "به‌روزرسانی", userMessage);
                    }
                });
            } finally {
                // Runs on every path, including cancellation and failed verification.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "in-app-update-download");
        thread.start();
    }

    /**
     * The percentage is computed before posting. For example, 3145728 of 10485760 bytes gives
     * 314572800 / 10485760 = 30. The clamp keeps the value within 0–100 if more bytes arrive than
     * expected.
     */
    private static void postProgress(Handler handler, Activity activity, Dialog dialog, ProgressBar progress, TextView percent, long downloadedBytes, long totalBytes) {
        int value = totalBytes > 0 ? (int) Math.max(0, Math.min(100, downloadedBytes * 100L / totalBytes)) : 0;
        handler.post(() -> {
            // Skips the update once the dialog has closed or the activity is finishing.
            if (activity.isFinishing() || !dialog.isShowing()) {
                return;
            }
            progress.setProgress(value);
            percent.setText(toPersianDigits(value)
                + "٪  •  "
                + formatMb(downloadedBytes)
                + (totalBytes > 0 ? " از " + formatMb(totalBytes) : ""));
        });
    }

    /**
     * Returns null when the APK passes. Otherwise it returns a short code that friendlyUpdateError
     * recognizes. The cheap file checks run before hashing and package parsing.
     */
    private static String verifyDownloadedApk(
        Activity activity,
        File apkFile,
        int expectedVersionCode,
        String expectedSha256,
        long expectedSize
    ) {
        try {
            if (!apkFile.isFile() || apkFile.length() <= 0) {
                return "download_missing";
            }
            // When a size is known, it must match exactly.
            if (expectedSize > 0 && apkFile.length() != expectedSize) {
                return "size_mismatch";
            }
            // Hashes the file only when a hash was published.
            if (!expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(sha256(apkFile))) {
                return "sha256_mismatch";
            }

            PackageManager packageManager = activity.getPackageManager();
            // API 28+ needs the signing-certificates flag for signingInfo; older releases fill the
            // legacy signatures array instead.
            int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            // Returns null when the file cannot be parsed as a package archive.
            PackageInfo downloadedInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            if (downloadedInfo == null) {
                return "invalid_apk";
            }
            // The archive must carry the running app's package name.
            if (!activity.getPackageName().equals(downloadedInfo.packageName)) {
                return "package_mismatch";
            }

            long downloadedVersionCode = Build.VERSION.SDK_INT >= 28
                ? downloadedInfo.getLongVersionCode()
                : downloadedInfo.versionCode;
            // Compared as a long, so an archive code above int range can never equal the expected
            // int.
            if (expectedVersionCode > 0 && downloadedVersionCode != expectedVersionCode) {
                return "version_mismatch";
            }

            // Compares the SHA-256 of the first signer certificate of the installed app and of the
            // archive. An empty installed digest fails outright, so two empty digests never count
            // as a match.
            PackageInfo installedInfo = packageManager.getPackageInfo(activity.getPackageName(), flags);
            String installedDigest = certificateDigest(installedInfo);
            String downloadedDigest = certificateDigest(downloadedInfo);
            if (installedDigest.isEmpty() || !installedDigest.equalsIgnoreCase(downloadedDigest)) {
                return "signature_mismatch";
            }
            return null;
        } catch (Exception error) {
            // Any exception, such as an I/O error while hashing or a failed package lookup,
            // becomes its message or "verification_failed". Unrecognized messages fall through to
            // the generic text in friendlyUpdateError.
            return error.getMessage() == null ? "verification_failed" : error.getMessage();
        }
    }

    /**
     * Without permission to request installs, it saves the APK for resumePendingInstall and
     * explains how to grant access. Otherwise it opens the installer right away.
     */
    private static void requestInstall(Activity activity, File apkFile, int versionCode, String versionName) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Saved before the dialog appears, so the pending install survives even if the
            // activity is recreated while the user is in settings.
            activity.getSharedPreferences(PENDING, Activity.MODE_PRIVATE)
                .edit()
                .putString("path", apkFile.getAbsolutePath())
                .putInt("version_code", versionCode)
                .putString("version_name", versionName)
                .apply();

            Dialog dialog = baseDialog(activity);
            LinearLayout box = box(activity);

            TextView title = text(activity, "اجازه نصب به‌روزرسانی", 21, GOLD, true);
            box.addView(title, layoutParams(-1, dpToPx(activity, 56), 0, 0, 0, 0));

            TextView body = text(activity, "Android برای نصب فایل دانلودشده، یک‌بار اجازه «نصب برنامه‌های ناشناس» را برای English11000 می‌خواهد. بعد از فعال‌کردن اجازه، به برنامه برگرد؛ نصب ادامه پیدا می‌کند.", 15, Color.WHITE, false);
            body.setGravity(Gravity.RIGHT);
            body.setTextDirection(View.TEXT_DIRECTION_RTL);
            body.setLineSpacing(dpToPx(activity, 3), 1.07f);
            box.addView(body, layoutParams(-1, -2, 0, dpToPx(activity, 4), 0, dpToPx(activity, 12)));

            Button settings = button(activity, "باز کردن تنظیمات Android", GREEN);
            box.addView(settings, layoutParams(-1, dpToPx(activity, 54), 0, dpToPx(activity, 6), 0, dpToPx(activity, 7)));

            Button later = button(activity, "فعلاً نه", BLUE);
            box.addView(later, layoutParams(-1, dpToPx(activity, 48), 0, dpToPx(activity, 3), 0, dpToPx(activity, 3)));

            settings.setOnClickListener(view -> {
                dialog.dismiss();
                try {
                    // The "package:" URI opens this app's own unknown-sources toggle. If no
                    // activity handles the intent, the user gets a message instead.
                    activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                    ));
                } catch (Exception error) {
                    showMessage(activity, "به‌روزرسانی", "صفحه اجازه نصب Android باز نشد.");
                }
            });
            // Declining clears the pending entry, so resumePendingInstall will not open the
            // installer later.
            later.setOnClickListener(view -> {
                activity.getSharedPreferences(PENDING, Activity.MODE_PRIVATE).edit().clear().apply();
                dialog.dismiss();
            });

            showDialog(activity, dialog, box, 0.91f);
            return;
        }

        launchInstaller(activity, apkFile);
    }

    /**
     * The authority is the package name plus ".updateprovider" and must match a FileProvider entry
     * covering the downloads directory. Otherwise getUriForFile throws and the failure message is
     * shown.
     */
    private static void launchInstaller(Activity activity, File apkFile) {
        try {
            Uri apkUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".updateprovider",
                apkFile
            );
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            // Without this grant the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception error) {
            showMessage(activity, "به‌روزرسانی", "باز کردن نصب‌کننده Android ممکن نشد.");
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the first signer certificate's encoded bytes, or ""
     * when no signer is present.
     */
    @SuppressWarnings("deprecation")
    private static String certificateDigest(PackageInfo info) throws Exception {
        byte[] encoded = null;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) {
                return "";
            }
            // Only the first signer is used, so both sides are compared at index 0.
            Signature[] signatures = info.signingInfo.getApkContentsSigners();
            if (signatures != null && signatures.length > 0) {
                encoded = signatures[0].toByteArray();
            }
        } else {
            if (info.signatures != null && info.signatures.length > 0) {
                encoded = info.signatures[0].toByteArray();
            }
        }
        if (encoded == null) {
            return "";
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(encoded));
    }

    /**
     * Reads the file in 1 MiB chunks, so the whole APK never sits in memory.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Writes two lowercase hex digits per byte. The "& 0xff" avoids sign extension, so byte -1
     * becomes "ff" rather than a negative value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Fallback used when rename fails; an existing target file is overwritten.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (
            InputStream input = new FileInputStream(source);
            OutputStream output = new FileOutputStream(target)
        ) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Uses binary megabytes. For example, 5242880 bytes shows as "5.0 MB"; negative input shows
     * "0.0 MB".
     */
    private static String formatMb(long bytes) {
        return String.format(Locale.US, "%.1f MB", Math.max(0L, bytes) / 1048576.0);
    }

    /**
     * Maps ASCII digits to Persian digits one by one; for example, 42 becomes "۴۲". Negative
     * values are shown as 0.
     */
    private static String toPersianDigits(int value) {
        String text = String.valueOf(Math.max(0, value));
        char[] digits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) {
            builder.append(character >= '0' && character <= '9' ? digits[character - '0'] : character);
        }
        return builder.toString();
    }

    /**
     * Accepts major.minor with an optional numeric patch and an optional trailing run of letters,
     * digits, dots or hyphens. For example, "2.3.1-beta" and "2.3" pass, while "2" and "v2.3"
     * fail.
     */
    private static boolean validVersionName(String value) {
        String text = value == null ? "" : value.trim();
        return text.matches("\\d+\\.\\d+(?:\\.\\d+)?(?:[-A-Za-z0-9.]+)?");
    }

    /**
     * Checks the exception type first, then the lowercased message, then JSONException, and falls
     * back to a general connection message.
     */
    private static String friendlyCheckError(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "سرور بررسی نسخه در زمان مناسب پاسخ نداد. دوباره تلاش کن.";
        }
        if (error instanceof UnknownHostException) {
            return "آدرس سرور بررسی نسخه پیدا نشد. اینترنت یا DNS را بررسی کن.";
        }
        if (error instanceof SSLException) {
            return "اتصال امن به سرور بررسی نسخه برقرار نشد.";
        }
        if (error instanceof ConnectException) {
            return "سرور بررسی نسخه فعلاً در دسترس نیست.";
        }
        // Lowercasing lets "HTTP 503" from check() match the "http 5" prefix.
        String message = error == null || error.getMessage() == null ? "" : error.getMessage().trim().toLowerCase(Locale.US);
        if (message.startsWith("http 5")) {
            return "سرور بررسی نسخه خطای موقت دارد. کمی بعد دوباره تلاش کن.";
        }
        if (message.startsWith("http 4")) {
            return "سرور درخواست بررسی نسخه را نپذیرفت.";
        }
        // Matches the default code thrown when the server says success is false without giving its
        // own error text.
        if (message.contains("release_check_failed")) {
            return "سرور پاسخ داد، اما اطلاعات انتشار نسخه معتبر نبود.";
        }
        if (error instanceof JSONException) {
            return "پاسخ سرور بررسی نسخه قابل خواندن نبود.";
        }
        return "ارتباط با سرور بررسی نسخه انجام نشد؛ اینترنت ممکن است وصل باشد اما سرور پاسخ نداده باشد.";
    }

    /**
     * Matches with contains, so a code still matches when the exception message wraps it in longer
     * text.
     */
    private static String friendlyUpdateError(String technicalError) {
        String message = technicalError == null ? "" : technicalError.trim().toLowerCase(Locale.US);
        if (message.contains("download_missing")) {
            return "فایل به‌روزرسانی کامل دریافت نشد. دوباره تلاش کن.";
        }
        if (message.contains("size_mismatch")) {
            return "حجم فایل دریافت‌شده با نسخه منتشرشده مطابقت ندارد. دوباره تلاش کن.";
        }
        if (message.contains("sha256_mismatch")) {
            return "فایل دریافت‌شده سالم نیست یا کامل دانلود نشده است. دوباره تلاش کن.";
        }
        if (message.contains("invalid_apk")) {
            return "فایل به‌روزرسانی معتبر نیست.";
        }
        if (message.contains("package_mismatch")) {
            return "فایل دریافت‌شده مربوط به English11000 نیست.";
        }
        if (message.contains("version_mismatch")) {
            return "نسخه فایل دریافت‌شده با نسخه منتشرشده مطابقت ندارد.";
        }
        if (message.contains("signature_mismatch")) {
            return "امضای امنیتی فایل به‌روزرسانی معتبر نیست.";
        }
        // Matches the "HTTP <code>" message thrown when the download status is not 2xx.
        if (message.startsWith("http ")) {
            return "دانلود فایل به‌روزرسانی از سرور انجام نشد. کمی بعد دوباره تلاش کن.";
        }
        return "دانلود یا بررسی فایل به‌روزرسانی انجام نشد. دوباره تلاش کن.";
    }

    /**
     * Single-button notice used for every outcome; it is skipped silently if the activity is
     * finishing.
     */
    private static void showMessage(Activity activity, String title, String body) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Dialog dialog = baseDialog(activity);
        LinearLayout box = box(activity);

        TextView heading = text(activity, title, 21, GOLD, true);
        box.addView(heading, layoutParams(-1, dpToPx(activity, 55), 0, 0, 0, 0));

        TextView details = text(activity, body, 15, Color.WHITE, false);
        details.setGravity(Gravity.CENTER);
        details.setTextDirection(View.TEXT_DIRECTION_RTL);
        details.setLineSpacing(dpToPx(activity, 3), 1.06f);
        box.addView(details, layoutParams(-1, -2, 0, dpToPx(activity, 4), 0, dpToPx(activity, 12)));

        Button ok = button(activity, "باشه", BLUE);
        // The button gets a fixed 175 dp width and is centered instead of stretching like the
        // others.
        LinearLayout.LayoutParams okParams = layoutParams(dpToPx(activity, 175), dpToPx(activity, 48), 0, dpToPx(activity, 5), 0, dpToPx(activity, 2));
        okParams.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(ok, okParams);
        ok.setOnClickListener(view -> dialog.dismiss());

        showDialog(activity, dialog, box, 0.88f);
    }

    /**
     * The window background is transparent, so only the rounded panel drawable shows, over a
     * dimmed screen.
     */
    private static Dialog baseDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.58f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * Rounded navy panel with a 1 dp blue border; every dialog puts its content in one of these.
     */
    private static LinearLayout box(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dpToPx(context, 20), dpToPx(context, 16), dpToPx(context, 20), dpToPx(context, 18));

        GradientDrawable background = new GradientDrawable();
        background.setColor(NAVY);
        background.setCornerRadius(dpToPx(context, 18));
        background.setStroke(dpToPx(context, 1), Color.rgb(20, 102, 164));
        box.setBackground(background);
        return box;
    }

    /**
     * Looks up the font resource by name at runtime. A missing resource (id 0) or a load failure
     * falls back to sans-serif.
     */
    private static Typeface persianFont(Context context, boolean bold) {
        int resId = context.getResources().getIdentifier("vazirmatn_medium", "font", context.getPackageName());
        if (resId != 0) {
            try {
                return Typeface.create(context.getResources().getFont(resId), bold ? Typeface.BOLD : Typeface.NORMAL);
            } catch (Exception ignored) {
            }
        }
        return Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Every text starts centered and right-to-left in the app's font; callers override gravity
     * where needed.
     */
    private static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        text.setTextDirection(View.TEXT_DIRECTION_RTL);
        text.setTypeface(persianFont(context, bold));
        text.setPadding(dpToPx(context, 7), dpToPx(context, 4), dpToPx(context, 7), dpToPx(context, 4));
        return text;
    }

    private static Button button(Context context, String label, int color) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        button.setTypeface(persianFont(context, true));
        button.setAllCaps(false);
        button.setMinHeight(dpToPx(context, 48));
        button.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
        LearningUiStyle.action(context, button, color, true);
        return button;
    }

    /**
     * Width and height are pixels, or -1 for MATCH_PARENT and -2 for WRAP_CONTENT, as used by
     * callers.
     */
    private static LinearLayout.LayoutParams layoutParams(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * The width is a fraction of the screen and is set after show(). For example, 0.90 on a 1080
     * px screen gives 972 px; the height wraps the content.
     */
    private static void showDialog(Activity activity, Dialog dialog, View view, float width) {
        dialog.setContentView(view);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setDimAmount(0.58f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * width), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 18 dp at density 2.625 is 47.25, which becomes 47
     * px.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
