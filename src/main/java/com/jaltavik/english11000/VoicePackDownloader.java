/*
 * Downloads paid voice-audio packs in ten-lesson blocks, verifies and installs each one, then
 * acknowledges the installation to a backend. The public entry points either hand the work to a
 * scheduler or start a thread that calls runBlocking. runBlocking walks packs from lesson 11 up to
 * the plan's last lesson. For each pack it fetches metadata and skips the pack if its markers and
 * clips already match; otherwise it downloads with resume, checks the hash, hands the archive to
 * the installer and checks again. Progress and results go into the "voice_packs" preferences, and
 * a static flag allows only one sync at a time.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class VoicePackDownloader {

    /**
     * Process-wide guard. runBlocking claims it with compareAndSet and clears it in finally, so a
     * concurrent caller gets false instead of starting a second sync.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Upper bound on the size of JSON bodies read from the metadata and acknowledgement responses.
     */
    private static final int MAX_JSON_BYTES = 8 * 1024;
    /**
     * Archive size cap. Metadata claiming a larger size is rejected, and a download aborts once
     * its byte count passes this limit, whatever size the server advertised.
     */
    private static final long MAX_ZIP_BYTES = 96L * 1024 * 1024;

    /**
     * Holds validated server metadata for one pack. The digest is lowercased here so it matches
     * the lowercase hex from sha256 and the exact-string check in postAck.
     */
    private static final class RemotePack {
        final String id; final int version; final String digest; final long size; final String etag;
        RemotePack(String id,int version,String digest,long size,String etag){this.id=id;this.version=version;this.digest=digest.toLowerCase(Locale.US);this.size=size;this.etag=etag;}
    }

    private VoicePackDownloader() {}

    /**
     * Status, progress and acknowledgement records all share this one private preferences file.
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("voice_packs", Context.MODE_PRIVATE); }

    /**
     * apply() writes asynchronously, so a reader of these keys may briefly see the previous value.
     */
    private static void status(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    /**
     * Fire-and-forget variant: when delivery is active it only schedules background work and does
     * not sync on the calling thread.
     */
    static void syncAfterTextAndEntitlement(Context context, LearningAnalytics analytics) {
        if (!AppWebConfig.voicePackDeliveryActive()) return;
        VoicePackWorkScheduler.schedule(context, false);
    }

    /**
     * Manual variant: runs the sync on its own thread. The completion is posted to the main thread
     * when delivery is inactive, when the sync finishes, and also when it throws.
     */
    static void syncAfterTextAndEntitlement(
            Context context, LearningAnalytics analytics, Runnable completion) {
        if (!AppWebConfig.voicePackDeliveryActive()) {
            complete(completion);
            return;
        }
        // The application context is captured so the background thread does not keep a
        // shorter-lived context alive.
        Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                runBlocking(applicationContext, analytics);
            } finally {
                complete(completion);
            }
        }, "manual-voice-sync").start();
    }

    /**
     * A null completion is allowed. Otherwise the runnable runs on the main looper, so callers can
     * update UI from it.
     */
    private static void complete(Runnable completion) {
        if (completion != null) {
            new Handler(Looper.getMainLooper()).post(completion);
        }
    }

    // Returns false if another sync is already running, a pack fails, or an acknowledgement stays pending.
    static boolean runBlocking(Context context, LearningAnalytics analytics) {
        Context c = context.getApplicationContext();
        // When delivery is off there is nothing to sync, and this counts as success.
        if (!AppWebConfig.voicePackDeliveryActive()) return true;
        if (!RUNNING.compareAndSet(false, true)) return false;
        status(c, "last_sync_result", "sync_in_progress");
        status(c, "sync_current_stage", "در حال آماده‌سازی");
        // Names the step in progress. The catch block embeds it in last_sync_result and uses it to
        // choose the user-facing label.
        String stage = "plan";
        try {
            String plan = EntitlementManager.currentPlan(c);
            int maxLesson = VoicePackPolicy.lastLessonForPlan(plan);
            // Lessons up to 10 need no paid pack, so a plan ending there reports verified without
            // contacting the backend.
            if (maxLesson <= 10) { status(c, "last_sync_result", "verified"); return true; }
            stage = "auth";
            String token = BackendSession.ensureBlocking(c, analytics);
            String installationId = analytics.installationId();
            boolean ackFailure = false;
            // Each pack covers ten lessons: 11–20, 21–30 and so on. For example, maxLesson 40
            // gives (40 - 10) / 10 = 3 packs, and the loop visits starts 11, 21 and 31.
            int total = (maxLesson - 10) / 10;
            int completed = 0;
            prefs(c).edit().putInt("sync_total_packs", total).putInt("sync_completed_packs", 0).apply();
            for (int start = 11; start <= maxLesson; start += 10) {
                // The plan is re-read for every pack, so a downgrade during a long sync stops it
                // before the next pack. The SecurityException reaches the catch block with the
                // current stage.
                plan = EntitlementManager.currentPlan(c);
                int end = start + 9;
                if (!VoicePackPolicy.canDownloadPaidLesson(plan, end)) throw new SecurityException("voice_plan_downgraded");
                String packId = VoicePackPolicy.packIdForPaidLesson(start);
                stage = "metadata";
                prefs(c).edit().putString("sync_current_pack", packId)
                        .putString("sync_current_stage", "دریافت مشخصات بسته")
                        .putInt("sync_completed_packs", completed).apply();
                RemotePack pack = fetchAuthorizedMetadata(installationId, token, packId);
                // An installed pack skips download and install. It still counts toward progress
                // and is still acknowledged if no confirmed acknowledgement is stored.
                if (alreadyInstalled(c, pack, start, end)) {
                    stage = "metadata";
                } else {
                    // Voice installation requires the text of all ten lessons. One missing lesson
                    // fails the whole sync rather than skipping this pack.
                    boolean textReady = true;
                    for (int lesson = start; lesson <= end; lesson++) {
                        if (!ContentPackManager.isLessonAvailable(c, lesson)) { textReady = false; break; }
                    }
                    if (!textReady) throw new IOException("text_content_must_be_installed_first");
                    stage = "download";
                    File archive = downloadResumable(c, installationId, token, pack, completed, total);
                    stage = "install";
                    status(c, "sync_current_stage", "بررسی و نصب صداها");
                    VoicePackInstaller.install(c, archive, pack.id, pack.version, pack.digest);
                    // The same marker and clip check must pass after the installer returns, or the
                    // pack is treated as failed.
                    if (!alreadyInstalled(c, pack, start, end)) throw new IOException("voice_install_incomplete");
                    // If the archive cannot be deleted now, deletion is deferred to process exit
                    // instead of failing the sync.
                    if (!archive.delete()) archive.deleteOnExit();
                }
                completed++;
                reportProgress(c, packId, completed, total, 0, 0, "بسته نصب و تأیید شد");
                status(c, "last_verified_pack", packId);
                status(c, "pack_progress", completed + "/" + total);
                stage = "ack";
                status(c, "sync_current_stage", "ثبت رسید نصب در سرور");
                // An acknowledgement failure is recorded but does not stop the loop. The sync
                // still writes verified, and only the return value becomes false.
                if (!hasConfirmedAck(c, pack)) {
                    try { postAck(c, installationId, token, pack); }
                    catch (Exception ex) { status(c, "last_ack_result", "pending_" + packId + "_" + diagnostic(ex)); ackFailure = true; }
                }
            }
            status(c, "last_sync_result", "verified");
            status(c, "sync_current_stage", "تمام بسته‌ها تأیید شدند");
            status(c, "sync_overall_percent", "100");
            return !ackFailure;
        } catch (Exception ex) {
            status(c, "last_sync_result", "failed_" + stage + "_" + diagnostic(ex));
            String message = ex.getMessage() == null ? "unspecified" : ex.getMessage();
            String label = "خطا در دریافت بسته";
            if (message.startsWith("voice_api_http_416")) label = "خطای ادامهٔ دانلود (416)";
            else if (stage.equals("metadata")) label = "اشکال در اطلاعات بسته";
            else if (stage.equals("install")) label = "اشکال در بررسی یا نصب صداها";
            else if (stage.equals("auth")) label = "تأیید دسترسی انجام نشد";
            status(c, "sync_current_stage", label);
            return false;
        } finally { RUNNING.set(false); }
    }

    /**
     * Builds "Type_message" for status values. A message that is not 1–80 letters, digits,
     * underscores or hyphens becomes "unspecified". For example,
     * IOException("voice_metadata_http_503") gives "IOException_voice_metadata_http_503".
     */
    private static String diagnostic(Exception ex) {
        String type = ex.getClass().getSimpleName();
        String message = ex.getMessage();
        String safe = message != null && message.matches("[A-Za-z0-9_-]{1,80}") ? message : "unspecified";
        return type + "_" + safe;
    }

    /**
     * The metadataOnly flag adds meta=1 to ask for JSON instead of the archive. The scheme check
     * throws before any connection is opened.
     */
    private static URL endpoint(String installationId, String packId, boolean metadataOnly) throws Exception {
        String url = AppWebConfig.VOICE_PACK_URL
                + "&pack=" + URLEncoder.encode(packId, "UTF-8")
                + "&installation_id=" + URLEncoder.encode(installationId, "UTF-8");
        if (metadataOnly) url += "&meta=1";
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) throw new SecurityException("voice_https_required");
        return parsed;
    }

    /**
     * Reads the whole stream into memory, closes it, and fails as soon as the running total would
     * pass the limit. With limit 8192, chunks of 8190 then 2048 bytes throw before the second
     * chunk is kept. A null stream throws empty_voice_response.
     */
    private static byte[] limitedResponse(InputStream stream, int limit) throws IOException {
        if (stream == null) throw new IOException("empty_voice_response");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("oversized_voice_json");
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /**
     * Metadata is accepted only if success is true, the returned pack equals the requested one,
     * size is between 1000 and MAX_ZIP_BYTES, and etag equals the sha256 wrapped in double quotes.
     * That etag later pins the If-Range header and the response headers to this exact archive.
     */
    private static RemotePack fetchAuthorizedMetadata(String installationId, String token, String packId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) endpoint(installationId, packId, true).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(25000); connection.setRequestProperty("X-Install-Token", token); connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode(); if (code != 200) throw new IOException("voice_metadata_http_" + code);
            JSONObject json = new JSONObject(new String(limitedResponse(connection.getInputStream(), MAX_JSON_BYTES), StandardCharsets.UTF_8));
            String returnedPack = json.optString("pack", ""); int version = json.optInt("version", -1); String sha = json.optString("sha256", ""); long size = json.optLong("size_bytes", -1L); String etag = json.optString("etag", "");
            if (!json.optBoolean("success", false) || !packId.equals(returnedPack) || size < 1000 || size > MAX_ZIP_BYTES || !("\"" + sha + "\"").equals(etag)) throw new IOException("invalid_voice_metadata");
            VoicePackPolicy.verifiedMarker(packId, version, sha); return new RemotePack(packId, version, sha, size, etag);
        } finally { connection.disconnect(); }
    }

    /**
     * A pack counts as installed only if every lesson folder in the range has a marker matching
     * this id, version and digest. Every sentence must also have both speaker clips, each at least
     * 1000 bytes. For example, lesson 11 uses folder lesson011 and clip L11_S01_MORY.ogg. Any read
     * error counts as not installed.
     */
    private static boolean alreadyInstalled(Context c, RemotePack pack, int start, int end) {
        for (int lesson = start; lesson <= end; lesson++) {
            File dir = new File(new File(c.getFilesDir(), "recorded_audio"), String.format(Locale.US, "lesson%03d", lesson));
            File marker = new File(dir, "pack_verified.marker");
            try {
                if (!marker.isFile() || !VoicePackPolicy.markerMatches(new String(readAll(marker, 128), StandardCharsets.UTF_8), pack.id, pack.version, pack.digest)) return false;
                for (int sentence = 1; sentence <= VoicePackPolicy.SENTENCES_PER_LESSON; sentence++) for (String speaker : new String[]{"MORY", "ELLI"}) {
                    File clip = new File(dir, String.format(Locale.US, "L%02d_S%02d_%s.ogg", lesson, sentence, speaker));
                    if (!clip.isFile() || clip.length() < 1000) return false;
                }
            } catch (Exception ex) { return false; }
        }
        return true;
    }

    /**
     * The length check rejects an oversized file before opening it, and limitedResponse still
     * enforces the limit while reading.
     */
    private static byte[] readAll(File file, int limit) throws IOException {
        if (file.length() > limit) throw new IOException("voice_file_too_large");
        return limitedResponse(new FileInputStream(file), limit);
    }

    /**
     * Streams the file through SHA-256 in 32 KiB chunks and returns lowercase hex, comparable with
     * the pack digest.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) { byte[] buffer = new byte[32768]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff)); return hex.toString();
    }

    private static void reportProgress(Context c, String packId, int completed, int total, long current, long size, String message) {
        // Percentages are derived from counts. For example, 1 of 3 packs completed and 50 of 100
        // bytes give packPercent 50 and overall (100 + 50) / 3 = 50. Overall is capped at 99, so
        // only runBlocking's final write sets 100.
        int packPercent = size > 0 ? (int) Math.min(100, Math.max(0, current) * 100 / size) : 0;
        int overall = total > 0 ? (int) Math.min(99, ((completed * 100L) + packPercent) / total) : 0;
        prefs(c).edit().putString("sync_current_pack", packId).putString("sync_current_stage", message)
                .putString("sync_pack_percent", String.valueOf(packPercent)).putString("sync_overall_percent", String.valueOf(overall))
                .putLong("sync_bytes_downloaded", current).putLong("sync_bytes_total", size)
                .putInt("sync_completed_packs", completed).putInt("sync_total_packs", total).apply();
    }

    /**
     * The partial file name embeds the id, the version and the first 12 digest characters, so a
     * changed pack never resumes from an old part.
     */
    private static File downloadResumable(Context c, String installationId, String token, RemotePack pack, int completed, int total) throws Exception {
        File staging = new File(c.getFilesDir(), "voice_staging"); if (!staging.exists() && !staging.mkdirs()) throw new IOException("voice_staging_unavailable");
        File part = new File(staging, pack.id + "_v" + pack.version + "_" + pack.digest.substring(0, 12) + ".zip.part");
        // Other staging files whose names start with this pack id are removed, leaving only the
        // current partial.
        File[] stale = staging.listFiles(); if (stale != null) for (File file : stale) if (file.isFile() && file.getName().startsWith(pack.id + "_") && !file.equals(part)) file.delete();
        long resumeOffset = part.exists() ? part.length() : 0L;
        // A partial longer than the expected size is discarded. One of exactly the expected size
        // is returned without any network call if its hash matches, and is discarded otherwise.
        if (resumeOffset > pack.size || resumeOffset > MAX_ZIP_BYTES) { if (!part.delete()) throw new IOException("stale_voice_partial"); resumeOffset = 0L; } else if (resumeOffset == pack.size) { if (pack.digest.equalsIgnoreCase(sha256(part))) return part; if (!part.delete()) throw new IOException("corrupt_voice_partial"); resumeOffset = 0L; }
        // Attempt 0 may continue only after a 416 answer to a ranged request; that deletes the
        // partial, and attempt 1 restarts from byte zero.
        for (int attempt = 0; attempt < 2; attempt++) {
        reportProgress(c, pack.id, completed, total, resumeOffset, pack.size, attempt == 0 ? "در حال دانلود صدا" : "ادامهٔ نامعتبر؛ شروع مجدد همین بسته");
        HttpURLConnection connection = (HttpURLConnection) endpoint(installationId, pack.id, false).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(180000); connection.setRequestProperty("X-Install-Token", token);
        // If-Range carries the pack etag, so a server whose archive no longer matches answers 200
        // with the full file instead of a range of different bytes.
        if (resumeOffset > 0) { connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-"); connection.setRequestProperty("If-Range", pack.etag); }
        try {
            int code = connection.getResponseCode();
            if (code == 416 && resumeOffset > 0 && attempt == 0) { if (!part.delete()) throw new IOException("voice_stale_partial_cleanup_failed"); resumeOffset = 0L; continue; }
            if (code != 200 && code != 206) throw new IOException("voice_api_http_" + code);
            // A 206 answer appends to the partial. A 200 answer truncates it and starts from zero,
            // even if a range was requested.
            boolean append = resumeOffset > 0 && code == 206;
            // A 206 answer must cover exactly the remaining bytes. With offset 4000 and size
            // 10000, Content-Range must be "bytes 4000-9999/10000".
            if (code == 206) { String expected = "bytes " + resumeOffset + "-" + (pack.size - 1) + "/" + pack.size; if (resumeOffset <= 0 || !expected.equals(connection.getHeaderField("Content-Range"))) throw new IOException("invalid_voice_partial_range"); }
            if (code == 200) { resumeOffset = 0L; append = false; }
            // Both headers must match the metadata fetched earlier, so the streamed bytes belong
            // to the archive that was authorized.
            String responseDigest = connection.getHeaderField("X-Content-SHA256"); if (responseDigest == null || !responseDigest.equalsIgnoreCase(pack.digest)) throw new IOException("voice_server_digest_changed");
            String responseEtag = connection.getHeaderField("ETag"); if (responseEtag == null || !pack.etag.equals(responseEtag)) throw new IOException("voice_server_etag_changed");
            try (InputStream input = new BufferedInputStream(connection.getInputStream()); OutputStream output = new BufferedOutputStream(new FileOutputStream(part, append))) {
                byte[] buffer = new byte[16 * 1024]; long downloaded = resumeOffset; int read; long lastReport = resumeOffset;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read; if (downloaded > pack.size || downloaded > MAX_ZIP_BYTES) throw new IOException("voice_download_oversized"); output.write(buffer, 0, read);
                    // Progress is written roughly every 128 KiB and once at completion, which
                    // limits preference writes.
                    if (downloaded - lastReport >= 128 * 1024 || downloaded == pack.size) { lastReport = downloaded; reportProgress(c, pack.id, completed, total, downloaded, pack.size, "در حال دانلود صدا"); }
                }
            }
            // Length and hash are both checked. On a hash mismatch the partial is deleted, so the
            // next sync downloads from the start.
            if (part.length() != pack.size) throw new IOException("voice_download_incomplete");
            reportProgress(c, pack.id, completed, total, pack.size, pack.size, "بررسی صحت فایل صوتی");
            if (!pack.digest.equalsIgnoreCase(sha256(part))) { part.delete(); throw new IOException("voice_archive_sha_mismatch"); }
            return part;
        } finally { connection.disconnect(); }
        }
        throw new IOException("voice_resume_retries_exhausted");
    }

    /**
     * The acknowledgement marker is stored under "ack_" plus the pack id. It matches only the same
     * id, version and digest, so a new version of a pack is acknowledged again.
     */
    private static boolean hasConfirmedAck(Context c, RemotePack pack) {
        return VoicePackPolicy.markerMatches(prefs(c).getString("ack_" + pack.id, ""), pack.id, pack.version, pack.digest);
    }

    /**
     * Posts the install details and stores the acknowledgement marker only when the response has
     * success and acknowledged set and echoes the same id, version and digest. Any other outcome
     * throws, and runBlocking then records the acknowledgement as pending.
     */
    private static void postAck(Context c, String installationId, String token, RemotePack pack) throws Exception {
        URL url = new URL(AppWebConfig.VOICE_PACK_ACK_URL); if (!"https".equalsIgnoreCase(url.getProtocol())) throw new SecurityException("voice_ack_https_required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("X-Install-Token", token); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject body = new JSONObject(); body.put("installation_id", installationId); body.put("pack", pack.id); body.put("version", pack.version); body.put("sha256", pack.digest); body.put("verified_clip_count", 1000); body.put("app_build", BuildConfig.VERSION_CODE);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int code = connection.getResponseCode(); if (code != 200) throw new IOException("voice_ack_http_" + code);
            JSONObject json = new JSONObject(new String(limitedResponse(connection.getInputStream(), MAX_JSON_BYTES), StandardCharsets.UTF_8));
            if (!json.optBoolean("success", false) || !json.optBoolean("acknowledged", false) || !pack.id.equals(json.optString("pack", "")) || pack.version != json.optInt("version", -1) || !pack.digest.equals(json.optString("sha256", ""))) throw new IOException("voice_ack_unverified");
            status(c, "ack_" + pack.id, VoicePackPolicy.verifiedMarker(pack.id, pack.version, pack.digest)); status(c, "last_ack_result", "acknowledged_" + pack.id);
        } finally { connection.disconnect(); }
    }
}
