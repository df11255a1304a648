/*
 * Keeps a local copy of server-sent reward and scholarship balances, and reports learning and
 * contribution events to analytics without granting anything on the device. The two record methods
 * only build a JSON payload, pass it to analytics.track and swallow any failure.
 * applyServerSnapshot writes the server's values into private preferences, and profile reads them
 * back as JSON marked as server-authoritative. Within this class, balances change only through
 * applyServerSnapshot.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class MeritRewards {
    private static final String PREFS = "merit_rewards";
    private static final int SCHEMA_VERSION = 1;

    private MeritRewards() {}

    public static void recordLearningMilestone(LearningAnalytics analytics,
            String milestone, int value) {
        if (analytics == null) return;
        try {
            JSONObject p = new JSONObject(); p.put("milestone", clean(milestone));
            // Negative values are sent as 0, and the payload states that no credit was granted
            // locally.
            p.put("value", Math.max(0, value)); p.put("credit_not_granted_locally", true);
            analytics.track("reward_learning_milestone", 0, 0, -1, p);
        } catch (Exception ignored) {}
    }

    public static void submitContributionCandidate(Context context,
            LearningAnalytics analytics,
            String actionType, String actionId, String source) {
        if (analytics == null) return;
        try {
            JSONObject p = new JSONObject(); p.put("candidate_type", clean(actionType));
            p.put("reference_id", clean(actionId)); p.put("source", clean(source));
            // These flags mark the submission as needing server review and as not asking for a
            // reward.
            p.put("reward_requested", false); p.put("server_review_required", true);
            analytics.track("contribution_candidate_submitted", 0, 0, -1, p);
        } catch (Exception ignored) {}
    }

    /** Replaces the cached values with the server's snapshot; a null snapshot is ignored. */
    public static synchronized void applyServerSnapshot(Context context, JSONObject data) {
        if (data == null) return;
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putInt("schema_version", SCHEMA_VERSION);
        // Each count is clamped to at least 0, and missing keys become 0, so a partial snapshot
        // resets absent fields instead of keeping their old values.
        e.putInt("learning_credits", Math.max(0, data.optInt("learning_credits", 0)));
        e.putInt("contribution_credits", Math.max(0, data.optInt("contribution_credits", 0)));
        e.putInt("referral_credits", Math.max(0, data.optInt("referral_credits", 0)));
        e.putInt("redeemable_credits", Math.max(0, data.optInt("redeemable_credits", 0)));
        // The percent is clamped to 0..100, so 130 is stored as 100 and −5 as 0.
        e.putInt("scholarship_percent", Math.max(0, Math.min(100, data.optInt("scholarship_percent", 0))));
        e.putLong("temporary_premium_until", Math.max(0, data.optLong("temporary_premium_until", 0)));
        e.putString("scholarship_status", clean(data.optString("scholarship_status", "none")));
        // Stores the later of now and the server's time, so a missing or older server timestamp
        // records the time of application instead.
        e.putLong("server_updated_at", Math.max(System.currentTimeMillis(),
                data.optLong("server_updated_at", 0)));
        e.apply();
    }

    public static JSONObject profile(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject o = new JSONObject();
        try {
            o.put("schema_version", SCHEMA_VERSION);
            o.put("learning_credits", p.getInt("learning_credits", 0));
            o.put("contribution_credits", p.getInt("contribution_credits", 0));
            o.put("referral_credits", p.getInt("referral_credits", 0));
            o.put("redeemable_credits", p.getInt("redeemable_credits", 0));
            o.put("scholarship_percent", p.getInt("scholarship_percent", 0));
            o.put("scholarship_status", p.getString("scholarship_status", "none"));
            o.put("temporary_premium_until", p.getLong("temporary_premium_until", 0));
            o.put("server_updated_at", p.getLong("server_updated_at", 0));
            // Missing preferences read as 0 or "none", so a device that never received a snapshot
            // reports an empty profile.
            o.put("authority", "server");
        } catch (Exception ignored) {}
        return o;
    }

    private static String clean(String v) { return v == null ? "" : v.trim(); }
}
