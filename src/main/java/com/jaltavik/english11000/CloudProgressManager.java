/*
 * Keeps a learner's local progress in step with a server by packing the "learning" and UI
 * preference files into a compact JSON snapshot plus a daily history, posting it, and merging back
 * whatever the server returns. A "dirty" flag in the "cloud_progress" preferences gates automatic
 * syncs. Callers set it through markDirty or recordNavigation, and markDirtyAndAutoSync restarts a
 * main-thread timer that later calls autoSync on a worker thread. Both autoSync and syncNow run
 * syncBlocking, which clears dirty, posts, optionally restores and re-posts, then records the
 * revision and time. Counters are merged by keeping the larger of the local and incoming values.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor prevents instances; all shared state
 * lives in preference files and the static auto-sync fields below.
 */
public final class CloudProgressManager {

    /**
     * Preference file for sync bookkeeping: dirty, server_revision, last_sync_at, last_message and
     * restore_pending.
     */
    private static final String PREF = "cloud_progress";
    /**
     * Preference file whose allowlisted user settings are carried in the snapshot's user_prefs
     * object.
     */
    private static final String UI_PREF = "MainActivity";
    private static final String LEARNING = "learning";
    /**
     * Number of days sent with each payload; buildDaily clamps any request to the range 1..365.
     */
    private static final int DAILY_HISTORY_DAYS = 180;
    /**
     * Each markDirtyAndAutoSync call restarts this 12-second wait, so a burst of progress events
     * produces one sync.
     */
    private static final long AUTO_DEBOUNCE_MS = 12_000L;
    private static final long AUTO_INTERVAL_MS = 0L;
    /**
     * Delayed runnables run on the main thread, but they only call autoSync, which does its
     * network work on its own thread.
     */
    private static final Handler AUTO_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Allows at most one automatic sync thread at a time; syncNow does not consult it.
     */
    private static final AtomicBoolean AUTO_SYNC_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * The currently scheduled debounced runnable, or null; it is read and written only while
     * holding the class lock.
     */
    private static Runnable pendingAutoSync;
    /**
     * Matches per-sentence keys such as "s42_tries", where group 1 is the id 42 and group 2 is the
     * field name.
     */
    private static final Pattern SENTENCE_KEY = Pattern.compile("^s(\\d+)_([A-Za-z0-9_]+)$");

    /**
     * syncNow always invokes this on the main thread.
     */
    public interface Callback {
        void done(boolean ok, boolean restored, long revision, String message);
    }

    /**
     * revision holds the server revision after a success, or the stored revision when the sync was
     * refused or failed.
     */
    public static final class SyncResult {
        public final boolean ok;
        public final boolean restored;
        public final long revision;
        public final String message;

        SyncResult(boolean ok, boolean restored, long revision, String message) {
            this.ok = ok;
            this.restored = restored;
            this.revision = revision;
            this.message = message;
        }
    }

    private CloudProgressManager() {}


    /**
     * Last server revision confirmed by a successful sync; it is 0 before the first one and is
     * sent as client_revision.
     */
    public static long revision(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong("server_revision", 0L);
    }

    /**
     * Epoch milliseconds of the last successful sync, or 0 if there has been none; statusText
     * relies on the 0 case.
     */
    public static long lastSyncAt(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong("last_sync_at", 0L);
    }

    public static String lastMessage(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("last_message", "");
    }

    /**
     * The flag defaults to true, so an install that has never written it counts as needing a sync.
     */
    public static boolean shouldAutoSync(Context context) {
        SharedPreferences cloud = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return cloud.getBoolean("dirty", true);
    }

    public static void autoSync(Context context, LearningAnalytics analytics) {
        // Every skip condition is checked before the in-flight flag is claimed, so a skipped call
        // never blocks a later one.
        if (context == null || cloudWritesDisabled(context) || analytics == null) return;
        if (!shouldAutoSync(context) || !ActivationManager.isActivated(context)) return;
        // compareAndSet lets only the first concurrent caller proceed; the others return at once
        // instead of queueing.
        if (!AUTO_SYNC_IN_FLIGHT.compareAndSet(false, true)) return;
        // The application context is captured so the worker thread does not keep the caller's
        // context.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                syncBlocking(app, analytics, false);
            } finally {
                // The flag is released in finally, so a thrown exception cannot leave automatic
                // sync permanently blocked.
                AUTO_SYNC_IN_FLIGHT.set(false);
            }
        }, "cloud-progress-auto").start();
    }

    /**
     * Only sets the flag and schedules nothing; a sync happens on the next autoSync, flushAutoSync
     * or syncNow.
     */
    public static void markDirty(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean("dirty", true).apply();
    }

    /** Debounced server write. */
    public static void markDirtyAndAutoSync(Context context, LearningAnalytics analytics) {
        if (context == null) return;
        // Dirty is set before the activation check, so progress made before activation still goes
        // up once activation succeeds.
        markDirty(context);
        if (cloudWritesDisabled(context) || analytics == null || !ActivationManager.isActivated(context)) {
            return;
        }
        final Context app = context.getApplicationContext();
        // The lock makes cancel-and-replace atomic with flushAutoSync and with the runnable
        // clearing itself. For example, calls at 0 s, 5 s and 9 s leave one run at 21 s.
        synchronized (CloudProgressManager.class) {
            if (pendingAutoSync != null) AUTO_HANDLER.removeCallbacks(pendingAutoSync);
            pendingAutoSync = () -> {
                // The runnable clears the field before syncing, so a later call does not try to
                // remove a runnable that has already run.
                synchronized (CloudProgressManager.class) { pendingAutoSync = null; }
                autoSync(app, analytics);
            };
            AUTO_HANDLER.postDelayed(pendingAutoSync, AUTO_DEBOUNCE_MS);
        }
    }

    /**
     * Cancels any pending debounced run and starts autoSync immediately; autoSync still requires
     * dirty, activation and no sync already in flight.
     */
    public static void flushAutoSync(Context context, LearningAnalytics analytics) {
        if (context == null || cloudWritesDisabled(context) || analytics == null) return;
        synchronized (CloudProgressManager.class) {
            if (pendingAutoSync != null) {
                AUTO_HANDLER.removeCallbacks(pendingAutoSync);
                pendingAutoSync = null;
            }
        }
        autoSync(context.getApplicationContext(), analytics);
    }

    /**
     * Clamps the lesson to at least 1 and the position to at least 0, and stamps the time so
     * applySnapshot can tell whether incoming navigation is newer.
     */
    public static void recordNavigation(Context context, int lessonNumber, int position) {
        context.getSharedPreferences(LEARNING, Context.MODE_PRIVATE).edit()
                .putInt("cloud_last_lesson", Math.max(1, lessonNumber))
                .putInt("cloud_last_position", Math.max(0, position))
                .putLong("cloud_nav_updated_at", System.currentTimeMillis())
                .apply();
        // Marks dirty without scheduling a sync; the position goes up with whatever sync runs
        // next.
        markDirty(context);
    }

    /**
     * Passes manual=true, so the sync runs even when nothing is dirty; a null callback is allowed
     * and is simply not called.
     */
    public static void syncNow(Context context, LearningAnalytics analytics, Callback callback) {
        if (cloudWritesDisabled(context)) {
            // Even the refusal is posted rather than called directly, so the callback always
            // arrives asynchronously on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.done(
                            false,
                            false,
                            revision(context),
                            "همگام‌سازی پیشرفت در نسخه آزمایشی غیرفعال است تا اطلاعات اصلی دست‌نخورده بمانند."
                    );
                }
            });
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            SyncResult result = syncBlocking(app, analytics, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.done(result.ok, result.restored, result.revision, result.message);
            });
        }, "cloud-progress-manual").start();
    }

    public static SyncResult syncBlocking(Context context, LearningAnalytics analytics, boolean manual) {
        if (cloudWritesDisabled(context)) {
            return new SyncResult(
                    false, false, revision(context), "QA cloud write disabled"
            );
        }
        // An inactive license is reported as ok=true, not as a failure, and leaves the dirty flag
        // untouched.
        if (!ActivationManager.isActivated(context)) {
            return new SyncResult(true, false, revision(context), "لایسنس هنوز فعال نیست.");
        }
        // Automatic runs re-check dirty here because the flag may have been cleared by another
        // sync since autoSync tested it.
        if (!manual && !shouldAutoSync(context)) {
            return new SyncResult(true, false, revision(context), "در حال حاضر نیازی به به‌روزرسانی پیشرفت نیست.");
        }
        // Captured before the flag is cleared, so the catch block can put back exactly the state
        // it found.
        boolean wasDirty = shouldAutoSync(context);
        try {
            // If obtaining the token throws, dirty has not been cleared yet and the catch block
            // only re-marks it.
            String token = BackendSession.ensureBlocking(context, analytics);
            long revision = revision(context);
            // Dirty is cleared before the payload reads local progress, so progress recorded
            // while this sync is in flight sets it again and goes up with the next sync.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("dirty", false).apply();
            JSONObject response = post(token, payload(context, analytics, revision));
            if (!response.optBoolean("success", false)) {
                throw new IOException(response.optString("error", "progress_sync_failed"));
            }
            // Falls back to the revision that was sent when the response omits server_revision.
            long serverRevision = response.optLong("server_revision", revision);
            boolean restored = false;
            // When the server asks for a restore, its snapshot and daily rows are merged locally
            // and the merged state is posted again with the server's revision. The second post
            // therefore carries the union of both sides.
            if (response.optBoolean("needs_restore", false)) {
                JSONObject snapshot = response.optJSONObject("snapshot");
                JSONArray daily = response.optJSONArray("daily");
                // restored becomes true only for a snapshot; daily rows alone do not count as a
                // restore.
                if (snapshot != null) {
                    applySnapshot(context, snapshot);
                    restored = true;
                }
                if (daily != null) {
                    applyDaily(context, daily);
                }
                JSONObject second = post(token, payload(context, analytics, serverRevision));
                // If this second post reports failure or throws, the sync fails and the catch path
                // restores the dirty flag as it was, even though the restore was already applied.
                if (second.optBoolean("success", false)) {
                    serverRevision = second.optLong("server_revision", serverRevision);
                } else {
                    throw new IOException(second.optString("error", "progress_sync_failed"));
                }
            } else {
                // Without a restore, the server's daily rows are still max-merged into local
                // counters.
                JSONArray daily = response.optJSONArray("daily");
                if (daily != null) applyDaily(context, daily);
            }
            // Bookkeeping is written only after every post has succeeded.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putLong("server_revision", serverRevision)
                    .putLong("last_sync_at", System.currentTimeMillis())
                    .putString("last_message", restored
                            ? "پیشرفت قبلی بازیابی شد و با سرور همگام شد."
                            : "پیشرفت شما با سرور همگام شد.")
                    .apply();
            // The message is read back from preferences; apply updates the in-memory values at
            // once, so the text just written is returned.
            return new SyncResult(true, restored, serverRevision, lastMessage(context));
        } catch (Exception e) {
            // A failure sets dirty back if it was set, so the next auto sync is free to retry.
            if (wasDirty) markDirty(context);
            // The returned revision is the stored one, which a failed sync never changes.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString("last_message", "به‌روزرسانی پیشرفت با سرور انجام نشد.")
                    .apply();
            return new SyncResult(false, false, revision(context), "به‌روزرسانی پیشرفت با سرور انجام نشد.");
        }
    }

    /**
     * Builds a fresh snapshot on each call, so the second post after a restore includes the merged
     * data.
     */
    private static JSONObject payload(Context context, LearningAnalytics analytics, long revision) throws Exception {
        JSONObject out = new JSONObject();
        out.put("installation_id", analytics.installationId());
        out.put("app_version", analytics.appVersion());
        out.put("client_revision", revision);
        out.put("snapshot", buildSnapshot(context));
        out.put("daily", buildDaily(context, DAILY_HISTORY_DAYS));
        return out;
    }

    private static JSONObject post(String token, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                AppWebConfig.PROGRESS_SYNC_URL
        ).openConnection();
        // Allows 12 seconds to connect and 25 seconds to read.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(25_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Install-Token", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        // For status 400 and above the error stream is read, so the server's JSON error body
        // reaches syncBlocking, which turns success=false into an IOException.
        InputStream stream = connection.getResponseCode() >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
        String raw = BackendSession.read(stream);
        connection.disconnect();
        // An empty or whitespace-only body throws, and syncBlocking treats that as a failed sync.
        if (raw == null || raw.trim().isEmpty()) throw new IOException("empty_progress_response");
        return new JSONObject(raw);
    }

    // ─── Compact snapshot ──────────────────────────────────────────────────────

    public static JSONObject buildSnapshot(Context context) {
        // Any exception is swallowed, so callers may receive a partly filled object containing
        // whatever fields were added before the failure.
        JSONObject out = new JSONObject();
        SharedPreferences p = context.getSharedPreferences(LEARNING, Context.MODE_PRIVATE);
        try {
            out.put("schema", 3);
            out.put("generated_at", System.currentTimeMillis());
            out.put("plan", EntitlementManager.currentPlan(context));
            out.put("last_lesson", Math.max(1, p.getInt("cloud_last_lesson", 1)));
            out.put("last_position", Math.max(0, p.getInt("cloud_last_position", 0)));
            out.put("nav_updated_at", p.getLong("cloud_nav_updated_at", 0L));
            JSONArray completed = new JSONArray();
            // Scans at least lessons 1..10 even when the plan allows fewer; for example, a plan
            // maximum of 5 still checks lessons 1 through 10.
            int maxLesson = Math.max(10,
                    ContentPackManager.maxLessonForPlan(context));
            for (int i = 1; i <= maxLesson; i++) {
                if (p.getBoolean("lesson_" + i + "_completed", false)) completed.put(i);
            }
            out.put("completed_lessons", completed);

            JSONObject prefs = new JSONObject();
            Map<String, ?> all = p.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (key == null) continue;
                // Only day_ keys with task or path suffixes qualify, and together with the goal
                // and coach_day_ keys below they form the only plan preferences uploaded.
                boolean pathKey = key.startsWith("day_") && (
                        key.contains("_task_target_")
                                || key.contains("_task_issued_at_done_")
                                || key.endsWith("_path_order")
                                || key.endsWith("_path_visual_index")
                                || key.endsWith("_path_signature"));
                if (key.equals("daily_goal_minutes")
                        || key.equals("weekly_goal_minutes")
                        || key.startsWith("coach_day_")
                        || pathKey) {
                    // Values go up with their stored Java types, and applySnapshot converts them
                    // back through putPrefValue.
                    putJsonValue(prefs, key, entry.getValue());
                }
            }
            out.put("plan_prefs", prefs);

            SharedPreferences ui = context.getSharedPreferences(UI_PREF, Context.MODE_PRIVATE);
            JSONObject userPrefs = new JSONObject();
            for (String key : new String[]{
                    "ttsVoiceName", "speechRate", "showTranslation", "practiceRepeats",
                    "audioCues", "autoReviewDelayMs", "autoReviewRepeats",
                    "autoReviewLoop", "autoReviewLoopUserSet"
            }) {
                // Keys the user never set are left out, so a restore cannot overwrite another
                // device's setting with a default.
                if (ui.contains(key)) putJsonValue(userPrefs, key, ui.getAll().get(key));
            }
            out.put("user_prefs", userPrefs);

            // A sentence has many keys, so the set removes duplicate ids and keeps them ascending;
            // an id too large for an int is skipped.
            TreeSet<Integer> ids = new TreeSet<>();
            for (String key : all.keySet()) {
                Matcher m = SENTENCE_KEY.matcher(key);
                if (m.matches()) {
                    try { ids.add(Integer.parseInt(m.group(1))); } catch (Exception ignored) {}
                }
            }
            JSONArray sentences = new JSONArray();
            for (int id : ids) {
                JSONArray row = sentenceArray(p, id);
                if (row != null) sentences.put(row);
            }
            out.put("sentences", sentences);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Returns a positional row: 0 id, 1 coach_state, 2 best, 3 tries, 4 first, 5 leitner_box, 6
     * due, 7 last_review, 8–18 the coach and review counters, 19 flags, 20 coach_last_evidence.
     * mergeSentence reads the same indices, so both must change together.
     */
    private static JSONArray sentenceArray(SharedPreferences p, int id) {
        String base = "s" + id + "_";
        // Only these keys mark a sentence as present; a sentence with, say, only a best score is
        // not uploaded.
        boolean exists = p.contains(base + "practiced")
                || p.contains(base + "tries")
                || p.contains(base + "coach_valid_attempts")
                || p.contains(base + "mastered")
                || p.contains(base + "manual_review")
                || p.contains(base + "coach_listens")
                || p.contains(base + "coach_dictation_exposures")
                || p.contains(base + "coach_shadow_best");
        if (!exists) return null;
        // Bit values: 1 practiced, 2 mastered, 4 required_review, 8 manual_review, 16
        // review_active; a practiced and mastered sentence gives 3.
        int flags = 0;
        if (p.getBoolean(base + "practiced", false)) flags |= 1;
        if (p.getBoolean(base + "mastered", false)) flags |= 2;
        if (p.getBoolean(base + "required_review", false)) flags |= 4;
        if (p.getBoolean(base + "manual_review", false)) flags |= 8;
        if (p.getBoolean(base + "review_active", false)) flags |= 16;
        JSONArray row = new JSONArray();
        row.put(id);
        row.put(p.getInt(base + "coach_state", 0));
        row.put(p.getInt(base + "best", 0));
        row.put(p.getInt(base + "tries", 0));
        row.put(p.getInt(base + "first", 0));
        row.put(p.getInt(base + "leitner_box", 0));
        row.put(p.getLong(base + "due", 0L));
        row.put(p.getLong(base + "last_review", 0L));
        row.put(p.getInt(base + "coach_valid_attempts", 0));
        row.put(p.getInt(base + "coach_ema_x100", 0));
        row.put(p.getInt(base + "coach_weak_evidence", 0));
        row.put(p.getInt(base + "coach_delayed_success", 0));
        row.put(p.getInt(base + "coach_listens", 0));
        row.put(p.getInt(base + "coach_shadow_best", 0));
        row.put(p.getInt(base + "coach_dictation_exposures", 0));
        row.put(p.getInt(base + "review_tier", 0));
        row.put(p.getInt(base + "review_priority", 0));
        row.put(p.getInt(base + "coach_dictation_improvement", 0));
        row.put(p.getInt(base + "coach_shadow_improvement", 0));
        row.put(flags);
        row.put(p.getLong(base + "coach_last_evidence", 0L));
        return row;
    }

    // ─── Daily growth history ─────────────────────────────────────────────────

    public static JSONArray buildDaily(Context context, int days) {
        // Walks the days from oldest to today, taking for each counter the larger of the study
        // plan's snapshot and the raw day_ counters. Inactive past days are skipped.
        JSONArray out = new JSONArray();
        SharedPreferences p = context.getSharedPreferences(LEARNING, Context.MODE_PRIVATE);
        StudyPlanEngine engine = new StudyPlanEngine(context);
        Calendar cal = Calendar.getInstance();
        // 180 stays 180, 0 becomes 1 and 1000 becomes 365.
        int safeDays = Math.max(1, Math.min(365, days));
        int todayMastered = 0, todayPracticed = 0;
        try {
            CoachingEngine coach = new CoachingEngine(context);
            // The limit is at least 500 sentences, otherwise lessons for the plan multiplied by
            // sentences per lesson.
            int limit = Math.max(500, ContentPackManager.maxLessonForPlan(context) * VoicePackPolicy.SENTENCES_PER_LESSON);
            todayMastered = coach.progressSnapshot(limit).masteredTotal;
            todayPracticed = coach.practicedTotal(limit);
        } catch (Exception ignored) {}
        // Counting the offset down makes the rows chronological, since offset 0 is today.
        for (int offset = safeDays - 1; offset >= 0; offset--) {
            Calendar day = (Calendar) cal.clone();
            day.add(Calendar.DAY_OF_YEAR, -offset);
            StudyPlanEngine.DaySnapshot snap = engine.snapshotFor(day, true);
            String key = snap.key;
            // Active time is the larger of the active and measured counters for that day.
            long activeMs = Math.max(
                    p.getLong("day_" + key + "_active_ms", 0L),
                    p.getLong("day_" + key + "_measured_ms", 0L)
            );
            int speaking = Math.max(snap.speaking,
                    p.getInt("day_" + key + "_attempts", 0));
            int reviews = Math.max(snap.review,
                    p.getInt("day_" + key + "_reviews", 0));
            int shadowing = Math.max(snap.shadowing,
                    p.getInt("day_" + key + "_shadowing", 0));
            int dictation = Math.max(snap.dictation,
                    p.getInt("day_" + key + "_dictation", 0));
            int listening = Math.max(snap.listening,
                    p.getInt("day_" + key + "_listens", 0));
            boolean hasActivity = activeMs > 0L || speaking != 0 || reviews != 0
                    || shadowing != 0 || dictation != 0 || listening != 0;
            // Today is always included, even with no activity, so the mastered and practiced
            // totals reach the server.
            if (!hasActivity && offset > 0) continue;
            JSONObject row = new JSONObject();
            try {
                row.put("day_key", key);
                // Minutes are truncated, so 119,999 ms is sent as 1 minute.
                row.put("active_minutes", (int) (activeMs / 60_000L));
                row.put("speaking", speaking);
                row.put("reviews", reviews);
                row.put("shadowing", shadowing);
                row.put("dictation", dictation);
                row.put("listening", listening);
                row.put("goal_minutes", snap.goalMinutes);
                row.put("adherence_percent", snap.percent);
                if (offset == 0) {
                    row.put("mastered", todayMastered);
                    row.put("practiced", todayPracticed);
                }
                out.put(row);
            } catch (Exception ignored) {}
        }
        return out;
    }

    // ─── Restore/merge cloud data ─────────────────────────────────────────────

    public static void applySnapshot(Context context, JSONObject snapshot) {
        // Merges a server snapshot into local preferences without lowering counters. Navigation is
        // taken only if it is at least as new, and some plan and UI keys are overwritten.
        // Afterwards it reschedules the planner and sets restore_pending.
        if (snapshot == null) return;
        SharedPreferences p = context.getSharedPreferences(LEARNING, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        try {
            long snapNavAt = snapshot.optLong("nav_updated_at", 0L);
            // On equal timestamps the snapshot wins; a local position recorded later than the
            // snapshot is kept.
            if (snapNavAt >= p.getLong("cloud_nav_updated_at", 0L)) {
                e.putInt("cloud_last_lesson", Math.max(1, snapshot.optInt("last_lesson", 1)));
                e.putInt("cloud_last_position", Math.max(0, snapshot.optInt("last_position", 0)));
                e.putLong("cloud_nav_updated_at", snapNavAt);
            }

            JSONObject prefs = snapshot.optJSONObject("plan_prefs");
            if (prefs != null) {
                Iterator<String> it = prefs.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = prefs.opt(key);
                    if (key.contains("_task_target_")
                            || key.contains("_task_issued_at_done_")
                            || key.endsWith("_path_visual_index")) {
                        // A non-numeric incoming value becomes 0, which putMaxInt never writes.
                        int incoming = value instanceof Number
                                ? ((Number) value).intValue() : 0;
                        putMaxInt(p, e, key, incoming);
                    } else if (key.endsWith("_path_order")) {
                        // Takes the union with local entries first; local "3,1" and incoming "1,5"
                        // become "3,1,5".
                        String merged = mergeCsvInts(p.getString(key, ""), String.valueOf(value));
                        if (!merged.isEmpty()) e.putString(key, merged);
                    } else if (key.endsWith("_path_signature")) {
                        // Keep an existing non-empty local signature.
                        if (!p.contains(key) || p.getString(key, "").isEmpty()) {
                            e.putString(key, String.valueOf(value));
                        }
                    } else {
                        // Goal minutes and coach_day_ keys are overwritten with the snapshot's
                        // values rather than max-merged.
                        putPrefValue(e, key, value);
                    }
                }
            }

            JSONObject ui = snapshot.optJSONObject("user_prefs");
            if (ui != null) {
                // UI settings are written through their own editor and overwrite local values.
                SharedPreferences.Editor ue = context.getSharedPreferences(UI_PREF, Context.MODE_PRIVATE).edit();
                Iterator<String> it = ui.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    putPrefValue(ue, key, ui.opt(key));
                }
                ue.apply();
            }

            JSONArray completed = snapshot.optJSONArray("completed_lessons");
            if (completed != null) {
                for (int i = 0; i < completed.length(); i++) {
                    int lesson = completed.optInt(i, 0);
                    // Lessons are only ever marked completed here; a lesson absent from the
                    // snapshot keeps its local state.
                    if (lesson > 0) e.putBoolean("lesson_" + lesson + "_completed", true);
                }
            }

            JSONArray sentences = snapshot.optJSONArray("sentences");
            if (sentences != null) {
                for (int i = 0; i < sentences.length(); i++) {
                    JSONArray row = sentences.optJSONArray(i);
                    // Rows shorter than 20 are skipped. A 20-element row has no index 20, so
                    // optLong returns 0 and coach_last_evidence stays as it is.
                    if (row == null || row.length() < 20) continue;
                    mergeSentence(p, e, row);
                }
            }

            // Edits are applied before scheduling, so PlannerScheduler sees the merged values.
            e.apply();
            PlannerScheduler.scheduleNext(context);
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean("restore_pending", true)
                    .apply();
        } catch (Exception ignored) {
            // On an exception, whatever was queued so far is still applied, but restore_pending is
            // not set.
            e.apply();
        }
    }

    /**
     * Counters and timestamps take the larger of the two values. first is taken from the server
     * only when it is missing locally and positive, so an existing local first is never replaced.
     */
    private static void mergeSentence(SharedPreferences p, SharedPreferences.Editor e, JSONArray row) {
        int id = row.optInt(0, 0);
        if (id <= 0) return;
        String base = "s" + id + "_";
        putMaxInt(p, e, base + "coach_state", row.optInt(1));
        putMaxInt(p, e, base + "best", row.optInt(2));
        putMaxInt(p, e, base + "tries", row.optInt(3));
        if (!p.contains(base + "first") && row.optInt(4) > 0) e.putInt(base + "first", row.optInt(4));
        putMaxInt(p, e, base + "leitner_box", row.optInt(5));
        putMaxLong(p, e, base + "due", row.optLong(6));
        putMaxLong(p, e, base + "last_review", row.optLong(7));
        putMaxInt(p, e, base + "coach_valid_attempts", row.optInt(8));
        putMaxInt(p, e, base + "coach_ema_x100", row.optInt(9));
        putMaxInt(p, e, base + "coach_weak_evidence", row.optInt(10));
        putMaxInt(p, e, base + "coach_delayed_success", row.optInt(11));
        putMaxInt(p, e, base + "coach_listens", row.optInt(12));
        putMaxInt(p, e, base + "coach_shadow_best", row.optInt(13));
        putMaxInt(p, e, base + "coach_dictation_exposures", row.optInt(14));
        putMaxInt(p, e, base + "review_tier", row.optInt(15));
        putMaxInt(p, e, base + "review_priority", row.optInt(16));
        putMaxInt(p, e, base + "coach_dictation_improvement", row.optInt(17));
        putMaxInt(p, e, base + "coach_shadow_improvement", row.optInt(18));
        putMaxLong(p, e, base + "coach_last_evidence", row.optLong(20));

        // Flags are ORed with local state, and mastery then clears required_review and
        // review_active. For example, local review_active with incoming flags 2 gives mastered
        // true and review_active false.
        int flags = row.optInt(19);
        boolean mastered = p.getBoolean(base + "mastered", false) || (flags & 2) != 0;
        e.putBoolean(base + "practiced", p.getBoolean(base + "practiced", false) || (flags & 1) != 0);
        e.putBoolean(base + "mastered", mastered);
        e.putBoolean(base + "required_review", !mastered && (p.getBoolean(base + "required_review", false) || (flags & 4) != 0));
        e.putBoolean(base + "manual_review", p.getBoolean(base + "manual_review", false) || (flags & 8) != 0);
        e.putBoolean(base + "review_active", !mastered && (p.getBoolean(base + "review_active", false) || (flags & 16) != 0));
    }

    public static void applyDaily(Context context, JSONArray daily) {
        if (daily == null) return;
        SharedPreferences p = context.getSharedPreferences(LEARNING, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < daily.length(); i++) {
            JSONObject row = daily.optJSONObject(i);
            if (row == null) continue;
            String key = row.optString("day_key", "");
            // Only keys of exactly eight digits are accepted; any other key skips the whole row.
            if (!key.matches("\\d{8}")) continue;
            // Minutes are converted back to milliseconds, so 3 becomes 180,000; negative values
            // are clamped to 0.
            long activeMs = Math.max(0, row.optInt("active_minutes", 0)) * 60_000L;
            putMaxLong(p, e, "day_" + key + "_active_ms", activeMs);
            putMaxInt(p, e, "day_" + key + "_attempts", row.optInt("speaking", 0));
            putMaxInt(p, e, "day_" + key + "_reviews", row.optInt("reviews", 0));
            putMaxInt(p, e, "day_" + key + "_shadowing", row.optInt("shadowing", 0));
            putMaxInt(p, e, "day_" + key + "_dictation", row.optInt("dictation", 0));
            putMaxInt(p, e, "day_" + key + "_listens", row.optInt("listening", 0));
            int practiced = Math.max(0, row.optInt("practiced", 0));
            int mastered = Math.max(0, row.optInt("mastered", 0));
            // Mastery is recorded only when practiced is positive. Mastered 45 of 60 practiced
            // gives 75%, and 70 of 60 is clamped to 100.
            if (practiced > 0) {
                putMaxInt(p, e, "day_" + key + "_mastered_total", mastered);
                int pct = Math.max(0, Math.min(
                        100,
                        Math.round(mastered * 100f / Math.max(1, practiced))
                ));
                putMaxInt(p, e, "day_" + key + "_mastery_pct", pct);
            }
        }
        // The loop has no catch, so a stored value of another type makes getInt or getLong throw
        // ClassCastException before anything is applied.
        e.apply();
    }

    /**
     * Keeps each positive integer once, in order of first appearance with a before b, and drops
     * unparseable parts. With no valid numbers it returns an empty string, which applySnapshot
     * does not write.
     */
    private static String mergeCsvInts(String a, String b) {
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        for (String raw : new String[]{a, b}) {
            if (raw == null) continue;
            for (String part : raw.split(",")) {
                try {
                    int v = Integer.parseInt(part.trim());
                    if (v > 0) seen.add(v);
                } catch (Exception ignored) {}
            }
        }
        StringBuilder out = new StringBuilder();
        for (int v : seen) {
            if (out.length() > 0) out.append(',');
            out.append(v);
        }
        return out.toString();
    }

    private static void putMaxInt(SharedPreferences p, SharedPreferences.Editor e, String key, int value) {
        // Writes only when strictly greater than the stored value, with a missing key read as 0,
        // so 0 or negative input never creates a key.
        if (value > p.getInt(key, 0)) e.putInt(key, value);
    }

    private static void putMaxLong(SharedPreferences p, SharedPreferences.Editor e, String key, long value) {
        if (value > p.getLong(key, 0L)) e.putLong(key, value);
    }

    private static void putJsonValue(JSONObject out, String key, Object value) throws JSONException {
        // JSONObject.put with a null value removes the key, so NULL is used to keep the key
        // present.
        if (value == null) {
            out.put(key, JSONObject.NULL);
        } else {
            out.put(key, value);
        }
    }

    private static void putPrefValue(SharedPreferences.Editor e, String key, Object value) {
        // Skipped null values leave the existing preference unchanged.
        if (value == null || value == JSONObject.NULL) return;
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Double) {
            double d = (Double) value;
            if (Math.rint(d) == d && d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE) e.putInt(key, (int) d);
            else e.putFloat(key, (float) d);
        } else e.putString(key, String.valueOf(value));
    }

    /**
     * Formats the time in the device's default time zone, with US locale so the digits stay ASCII.
     */
    public static String statusText(Context context) {
        long at = lastSyncAt(context);
        return at <= 0L
                ? "هنوز پیشرفتی روی سرور ذخیره نشده است."
                : "آخرین به‌روزرسانی پیشرفت: "
                + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                .format(new Date(at));
    }

    private static boolean cloudWritesDisabled(Context context) {
        return false;
    }
}
