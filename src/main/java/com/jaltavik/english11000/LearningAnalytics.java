/*
 * Keeps a local, append-only queue of learning events in one file of the app's private storage,
 * with one JSON row per line, plus counters and identifiers in a private preferences store.
 * Tracking builds a row, appends it, updates the pending count and per-day tallies, and then asks
 * for cloud progress to be marked dirty and a sync to be scheduled. A sync reads rows oldest first
 * with readBatch, then acknowledge rewrites the file without the delivered event ids. Every method
 * that touches the queue file holds one static lock, so all instances in the process share it.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local queue of learning events, stored as one JSON object per line until synced. */
public final class LearningAnalytics {
    private static final String PREFS = "learning_analytics";
    private static final String QUEUE_FILE = "learning_analytics_queue.ndjson";
    /**
     * When the pending count passes 5000, trimQueue keeps only the newest 4000 lines, so the
     * oldest unsent events are dropped.
     */
    private static final int MAX_EVENTS = 5000;
    private static final int TRIM_TO = 4000;
    /**
     * Static rather than per instance because every instance reads and writes the same queue file
     * and preference keys.
     */
    private static final Object QUEUE_LOCK = new Object();
    private final Context app;
    private final SharedPreferences sp;
    private final String installationId;
    private final String sessionId;
    private final String appVersion;
    private final File queue;

    public LearningAnalytics(Context context) {
        app = context.getApplicationContext();
        sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Holding the shared lock makes the read, check and store of the installation id one step,
        // so two instances created at once cannot each store a different new id.
        synchronized (QUEUE_LOCK) {
            String id = sp.getString("installation_id", "");
            // Any stored value shorter than 12 characters, including the empty default, is
            // replaced with a fresh random UUID.
            if (id == null || id.length() < 12) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("installation_id", id).apply();
            }
            installationId = id;
        }
        // A new session id is made for each instance, so rows from different instances carry
        // different session ids.
        sessionId = UUID.randomUUID().toString();
        String version = "unknown";
        try { version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        appVersion = version;
        queue = new File(app.getFilesDir(), QUEUE_FILE);
    }

    public String installationId() { return installationId; }
    public String sessionId() { return sessionId; }
    public String appVersion() { return appVersion; }
    /**
     * This is a counter kept in preferences, not a count of lines in the queue file.
     */
    public int pendingCount() { return sp.getInt("pending_count", 0); }
    public long firstEventAt() { return sp.getLong("first_event_at", 0L); }
    public long lastEventAt() { return sp.getLong("last_event_at", 0L); }

    public void track(String event, int sentenceId, int lessonId, int score) {
        track(event, sentenceId, lessonId, score, null);
    }

    /** Record one event; write failures are only counted, not reported to the caller. */
    public void track(String event, int sentenceId, int lessonId, int score, JSONObject properties) {
        trackChecked(event, sentenceId, lessonId, score, properties);
    }

    /** Record an event and disclose local durability failure instead of swallowing it. */
    public boolean trackChecked(String event, int sentenceId, int lessonId, int score, JSONObject properties) {
        synchronized (QUEUE_LOCK) {
        if (event == null || event.trim().isEmpty()) return false;
        try {
            long now = System.currentTimeMillis();
            JSONObject row = new JSONObject();
            // With a challenge_event_key, the event id is a name-based UUID of installation id and
            // key, so repeating the same key yields the same event_id and the receiver can detect
            // duplicates.
            String idempotency = properties == null ? "" : properties.optString("challenge_event_key", "");
            row.put("event_id", idempotency.isEmpty() ? UUID.randomUUID().toString()
                    : UUID.nameUUIDFromBytes((installationId + ":" + idempotency).getBytes(StandardCharsets.UTF_8)).toString());
            row.put("ts", now);
            row.put("installation_id", installationId);
            row.put("session_id", sessionId);
            row.put("app_version", appVersion);
            row.put("event", event);
            // Ids of zero or less are left out of the row rather than sent as zero.
            if (sentenceId > 0) row.put("sentence_id", sentenceId);
            if (lessonId > 0) row.put("lesson", lessonId);
            // A negative score means no score and is omitted; other values are clamped, so 140
            // becomes 100.
            if (score >= 0) row.put("score", Math.max(0, Math.min(100, score)));
            // Clone before writing device facts. A caller-owned object must not
            // become locally inconsistent because it is reused elsewhere.
            JSONObject safeProperties = properties == null ? new JSONObject() : new JSONObject(properties.toString());
            boolean registered = ActivationManager.isActivated(app);
            safeProperties.put("account_state_at_event", registered ? "registered" : "guest");
            safeProperties.put("plan_at_event", registered ? EntitlementManager.currentPlan(app) : "free");
            TimeZone zone = TimeZone.getDefault();
            safeProperties.put("timezone_id", zone.getID());
            // Offset in whole minutes at this instant, so a zone five and a half hours ahead gives
            // 19,800,000 ms / 60,000 = 330.
            safeProperties.put("utc_offset_minutes", zone.getOffset(now) / 60_000);
            SimpleDateFormat localDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            localDate.setTimeZone(zone);
            safeProperties.put("local_date", localDate.format(new Date(now)));
            row.put("properties", safeProperties);
            // The row is written before any counter changes, so if the append throws, no counter
            // moves and only write_failures grows.
            appendLine(row.toString());
            int pending = sp.getInt("pending_count", 0) + 1;
            SharedPreferences.Editor editor = sp.edit().putInt("pending_count", pending).putLong("last_event_at", now);
            if (sp.getLong("first_event_at", 0L) == 0L) editor.putLong("first_event_at", now);
            // dayKey formats in the default zone, the same zone local_date used, so the day
            // tallies match the row's local date.
            String day = dayKey(now);
            editor.putInt("day_" + day + "_events", sp.getInt("day_" + day + "_events", 0) + 1);
            if ("speaking_attempt".equals(event)) {
                int attempts = sp.getInt("day_" + day + "_speaking", 0) + 1;
                editor.putInt("day_" + day + "_speaking", attempts)
                        .putInt("day_" + day + "_attempts", Math.max(sp.getInt("day_" + day + "_attempts", 0), attempts));
            }
            if (event.startsWith("review_")) editor.putInt("day_" + day + "_reviews", sp.getInt("day_" + day + "_reviews", 0) + 1);
            if (event.startsWith("shadowing_")) editor.putInt("day_" + day + "_shadowing", sp.getInt("day_" + day + "_shadowing", 0) + 1);
            editor.apply();
            // Runs while the lock is still held, since trimQueue takes no lock itself.
            if (pending > MAX_EVENTS) trimQueue();
            CloudProgressManager.markDirty(app);
            AnalyticsSyncScheduler.schedule(app);
            return true;
        } catch (Exception writeFailure) {
            sp.edit().putInt("write_failures", sp.getInt("write_failures", 0) + 1).apply();
            return false;
        }
        }
    }

    public void trackFunnel(String event, String plan) {
        try {
            JSONObject properties = new JSONObject();
            // Any plan other than these three is left out of the properties; the event is still
            // tracked.
            if ("silver".equals(plan) || "gold".equals(plan) || "free".equals(plan)) properties.put("plan", plan);
            // A score of -1 means the row has no score field.
            track(event, 0, 0, -1, properties);
        } catch (Exception ignored) {}
    }

    public JSONArray readBatch(int limit) {
        synchronized (QUEUE_LOCK) {
        JSONArray out = new JSONArray();
        if (!queue.exists() || limit <= 0) return out;
        // Requests above 500 are capped at 500; zero or negative limits returned empty above.
        int safeLimit = Math.max(1, Math.min(500, limit));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(queue), StandardCharsets.UTF_8))) {
            String line;
            // Reads from the start of the file, oldest first. Blank and unparsable lines are
            // skipped and do not count toward the limit. Nothing is removed here.
            while (out.length() < safeLimit && (line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                try { out.put(new JSONObject(trimmed)); }
                catch (Exception malformedRow) { /* skip only corrupt queue rows */ }
            }
        } catch (Exception ignored) {
            // On a read error, whatever rows were parsed so far are returned.
            return out;
        }
        return out;
        }
    }

    public void acknowledge(Set<String> eventIds) {
        synchronized (QUEUE_LOCK) {
        // With no ids to remove, or no queue file, the file and counters are left unchanged.
        if (eventIds == null || eventIds.isEmpty() || !queue.exists()) return;
        File tmp = new File(app.getFilesDir(), QUEUE_FILE + ".tmp");
        int kept = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(queue), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp, false), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                boolean delivered = false;
                try {
                    String id = new JSONObject(line).optString("event_id", "");
                    delivered = !id.isEmpty() && eventIds.contains(id);
                }
                catch (Exception malformedRow) { /* retain it for diagnosis/retry */ }
                if (delivered) continue;
                writer.write(line); writer.newLine(); kept++;
            }
        } catch (Exception keepQueue) {
            // If reading or writing the temporary file fails, it is removed and the original queue
            // stays as it was.
            if (tmp.exists()) tmp.delete();
            return;
        }
        try {
            // If the old file cannot be deleted, the temporary copy is discarded and the queue
            // keeps its delivered rows for a later attempt.
            if (queue.exists() && !queue.delete()) { tmp.delete(); return; }
            // Falls back to a byte copy when the rename fails.
            if (!tmp.renameTo(queue)) { copy(tmp, queue); tmp.delete(); }
            // The pending count becomes the number of lines kept, including any unparsable ones.
            sp.edit().putInt("pending_count", kept).putLong("last_sync_at", System.currentTimeMillis()).apply();
        } catch (Exception replaceFailure) {
            if (tmp.exists()) tmp.delete();
        }
        }
    }

    private void copy(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target, false)) {
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    public JSONObject localSummary() {
        JSONObject out = new JSONObject();
        try {
            out.put("installation_id", installationId);
            // Reports the counter from preferences, which can differ from the number of lines
            // actually in the file.
            out.put("pending_events", pendingCount());
            out.put("last_event_at", sp.getLong("last_event_at", 0L));
            out.put("write_failures", sp.getInt("write_failures", 0));
            out.put("app_version", appVersion);
        } catch (Exception ignored) {}
        return out;
    }

    public void clearAcknowledgedQueue() {
        synchronized (QUEUE_LOCK) {
        // Opening the file without append and closing it truncates it to zero length.
        try { if (queue.exists()) new FileOutputStream(queue, false).close(); }
        catch (Exception ignored) {}
        // The pending count is reset even if truncation threw.
        sp.edit().putInt("pending_count", 0).putLong("last_sync_at", System.currentTimeMillis()).apply();
        }
    }

    private void appendLine(String line) throws IOException {
        // Opens in append mode and closes after each row, so each event is written as one complete
        // line.
        try (FileOutputStream out = new FileOutputStream(queue, true);
             OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
             BufferedWriter writer = new BufferedWriter(osw)) {
            writer.write(line); writer.newLine();
        }
    }

    private void trimQueue() {
        ArrayDeque<String> recent = new ArrayDeque<>(TRIM_TO);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(queue), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The deque works as a sliding window over the newest 4000 lines; with 5001 lines,
                // the first 1001 fall out.
                if (recent.size() >= TRIM_TO) recent.removeFirst();
                recent.addLast(line);
            }
        } catch (Exception ignored) { return; }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(queue, false), StandardCharsets.UTF_8))) {
            for (String line : recent) { writer.write(line); writer.newLine(); }
        } catch (Exception ignored) { return; }
        // The count is updated only after the rewrite succeeds; an earlier failure leaves it
        // unchanged.
        sp.edit().putInt("pending_count", recent.size()).apply();
    }

    private String dayKey(long epochMs) {
        // Uses the default time zone, producing keys such as 20240131 for the per-day counters.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(epochMs));
    }
}
