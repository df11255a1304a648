/*
 * Keeps one challenge record in a private preferences file. start captures a learning snapshot as
 * the baseline, complete captures a second snapshot as the outcome, and recordAssessment stores
 * one score set per phase. Snapshots come from RefundEvidence.snapshot and are stamped here with a
 * capture time and a schema tag. The writing methods are synchronized on the class so their
 * read-check-write steps don't interleave, and profile reads everything back as one JSON object.
 * Analytics events are optional, and any exception while building or tracking them is swallowed
 * without changing the return value.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class ChallengeFoundation {
    private static final String PREFS = "challenge_foundation";
    private static final int SCHEMA_VERSION = 1;

    private ChallengeFoundation() {}

    public static synchronized boolean start(Context c, String challengeId, String challengeType, LearningAnalytics analytics) {
        String id = clean(challengeId);
        if (id.isEmpty()) return false;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String oldId = p.getString("challenge_id", "");
        String status = p.getString("status", "");
        // Calling again with the same id leaves the existing baseline untouched, and the result
        // only reports whether its status is active or completed.
        if (oldId.equals(id) && !p.getString("baseline_json", "").isEmpty())
            return "active".equals(status) || "completed".equals(status);
        // A different id can replace the record only when the stored challenge is not active, for
        // example after it was completed.
        if (!oldId.isEmpty() && !oldId.equals(id) && "active".equals(status)) return false;
        long now = System.currentTimeMillis();
        JSONObject baseline = learningSnapshot(c);
        // Any old outcome and assessments are removed so a new baseline never pairs with the
        // previous challenge's results. apply() writes to disk later, but later reads in this
        // process already see the new values.
        p.edit()
            .putInt("schema_version", SCHEMA_VERSION)
            .putString("challenge_id", id)
            .putString("challenge_type", clean(challengeType))
            .putString("status", "active")
            .putLong("baseline_at", now)
            .putString("baseline_json", baseline.toString())
            .remove("outcome_json").remove("outcome_at")
            .remove("baseline_assessment_json").remove("outcome_assessment_json")
            .apply();
        if (analytics != null) try {
            JSONObject e = new JSONObject();
            e.put("challenge_id", id); e.put("challenge_type", clean(challengeType));
            e.put("schema_version", SCHEMA_VERSION);
            analytics.track("challenge_baseline_captured", 0, 0, -1, e);
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * The trimmed argument must match the stored id, but status is not checked, so a second call
     * takes a fresh snapshot and overwrites the earlier outcome and outcome time.
     */
    public static synchronized boolean complete(Context c, String challengeId, LearningAnalytics analytics) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString("challenge_id", "");
        if (id.isEmpty() || !id.equals(clean(challengeId))) return false;
        long now = System.currentTimeMillis();
        JSONObject outcome = learningSnapshot(c);
        p.edit().putString("status", "completed").putLong("outcome_at", now)
            .putString("outcome_json", outcome.toString()).apply();
        if (analytics != null) try {
            JSONObject e = new JSONObject(); e.put("challenge_id", id);
            // Whole days come from integer division, so 36 hours (129,600,000 ms) gives 1. The
            // fallback to now and the max(0, …) keep a missing or future baseline at 0.
            e.put("duration_days", Math.max(0, (now - p.getLong("baseline_at", now)) / 86_400_000L));
            analytics.track("challenge_outcome_captured", 0, 0, -1, e);
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Only the first score set per phase is kept: once that phase's JSON exists, later calls
     * return without writing or tracking. Assessments aren't keyed by challenge id, and start
     * clears both phases when it writes a new baseline.
     */
    public static synchronized void recordAssessment(Context c, String phase, int speaking, int dictation,
                                                     int recall, int mastered, LearningAnalytics analytics) {
        // Any phase other than "outcome" in any letter case, including null, is filed as baseline.
        String stage = "outcome".equalsIgnoreCase(phase) ? "outcome" : "baseline";
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getString(stage + "_assessment_json", "").isEmpty()) return;
        JSONObject j = new JSONObject();
        try { j.put("speaking", clamp(speaking)); j.put("dictation", clamp(dictation));
            j.put("recall", clamp(recall)); j.put("mastery", Math.max(0, mastered)); j.put("captured_at", System.currentTimeMillis());
        } catch (Exception ignored) {}
        p.edit().putString(stage + "_assessment_json", j.toString()).apply();
        if (analytics != null) try {
            JSONObject e = new JSONObject(); e.put("stage", stage); e.put("speaking", clamp(speaking));
            e.put("dictation", clamp(dictation)); e.put("recall", clamp(recall)); e.put("mastery", Math.max(0, mastered));
            analytics.track("challenge_assessment_captured", 0, 0, -1, e);
        } catch (Exception ignored) {}
    }

    /**
     * Not synchronized. Status is "none" when nothing was started, and ids, times and JSON blocks
     * are left out when they are empty or zero.
     */
    public static JSONObject profile(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject j = new JSONObject();
        try {
            j.put("schema_version", SCHEMA_VERSION); j.put("status", p.getString("status", "none"));
            String id = p.getString("challenge_id", ""); if (!id.isEmpty()) j.put("challenge_id", id);
            String type = p.getString("challenge_type", ""); if (!type.isEmpty()) j.put("challenge_type", type);
            long at = p.getLong("baseline_at", 0); if (at > 0) j.put("baseline_at", at);
            long out = p.getLong("outcome_at", 0); if (out > 0) j.put("outcome_at", out);
            putJson(j, "baseline", p.getString("baseline_json", "")); putJson(j, "outcome", p.getString("outcome_json", ""));
            putJson(j, "baseline_assessment", p.getString("baseline_assessment_json", ""));
            putJson(j, "outcome_assessment", p.getString("outcome_assessment_json", ""));
        } catch (Exception ignored) {}
        return j;
    }

    private static JSONObject learningSnapshot(Context c) {
        JSONObject evidence = RefundEvidence.snapshot(c);
        try {
            evidence.put("captured_at", System.currentTimeMillis());
            evidence.put("evidence_schema", "challenge_v1");
        } catch (Exception ignored) {}
        return evidence;
    }
    /**
     * Stored strings are parsed back into objects, and blank or unparseable values are silently
     * left out of the profile.
     */
    private static void putJson(JSONObject j, String k, String raw) {
        try { if (raw != null && !raw.trim().isEmpty()) j.put(k, new JSONObject(raw)); }
        catch (Exception ignored) {}
    }
    /**
     * Limits a score to 0–100, so 130 becomes 100 and -4 becomes 0.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(100, v)); }
    /**
     * Null becomes an empty string, so the isEmpty checks also cover null input.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
