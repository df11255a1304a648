/*
 * Runs once per launch to detect a version change and, if learning progress already exists, writes
 * a one-off audit of that progress to the upgrade_guard preferences and marks cloud progress
 * dirty. Progress is counted as present when the app is activated, when a last lesson is stored in
 * the legacy or learning preferences, or when the learning preferences have more than 8 entries.
 * After the check, the current version code is always saved so the audit does not repeat for the
 * same version.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records a compact audit of existing learning progress when the installed version changes.
 */
public final class ProgressUpgradeGuard {
    private static final String META = "upgrade_guard";

    private ProgressUpgradeGuard() {}

    public static void ensure(Context context) {
        try {
            Context c = context.getApplicationContext();
            int current = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            SharedPreferences guard = c.getSharedPreferences(META, Context.MODE_PRIVATE);
            int previous = guard.getInt("last_seen_version_code", 0);
            SharedPreferences learning = c.getSharedPreferences("learning", Context.MODE_PRIVATE);
            SharedPreferences legacy = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            boolean hasProgress = ActivationManager.isActivated(c)
                    || legacy.contains("lastLesson") || learning.contains("cloud_last_lesson")
                    || learning.getAll().size() > 8;
            // previous == 0 also covers installs that predate this guard.
            if (hasProgress && (previous == 0 || current > previous)) {
                // Legacy and cloud values may both exist, so the larger of each is kept. Defaults
                // are lesson 1 and position 0.
                int lastLesson = Math.max(legacy.getInt("lastLesson",1), learning.getInt("cloud_last_lesson",1));
                int lastPosition = Math.max(legacy.getInt("lastPos",0), learning.getInt("cloud_last_position",0));
                int completed = 0; int sentenceKeys = 0;
                for (String key : learning.getAll().keySet()) {
                    // Only completion flags that are set to true count. Keys matching s<digits>_
                    // are counted separately as per-sentence state.
                    if (key.startsWith("lesson_") && key.endsWith("_completed") && learning.getBoolean(key,false)) completed++;
                    if (key.matches("s\\d+_.*")) sentenceKeys++;
                }
                guard.edit()
                        .putBoolean("existing_progress_seen_on_upgrade", true)
                        .putInt("upgrade_from_version_code", previous)
                        .putInt("upgrade_to_version_code", current)
                        .putInt("audit_last_lesson", lastLesson)
                        .putInt("audit_last_position", lastPosition)
                        .putInt("audit_completed_lessons", completed)
                        .putInt("audit_sentence_state_keys", sentenceKeys)
                        .putLong("audit_at", System.currentTimeMillis())
                        .apply();
                // Marks progress for upload, presumably so the audited progress is synced after
                // the upgrade.
                CloudProgressManager.markDirty(c);
            }
            // Saves the new version code. A downgrade (current < previous) is not audited, but it
            // still lowers the stored version, so the next upgrade audits again. If an exception
            // occurs earlier, this line is skipped and the check runs again on the next call.
            guard.edit().putInt("last_seen_version_code", current).apply();
        } catch (Exception ignored) {}
    }
}
