/*
 * Records spoken-sentence attempts in private preferences, keyed per sentence with an s<id>_
 * prefix, and awards points at most once per sentence per local day. recordValidAttempt combines
 * canAwardToday and awardedPoints to decide the award. It then writes, in one commit, the last
 * score and time, and when they apply the best unaided score, the success count and the shared
 * total_points.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public final class BlindSpeakingChallenge {
    private static final String STORE = "blind_speaking_v7";
    private final SharedPreferences prefs;

    public BlindSpeakingChallenge(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Encodes the local day as year times 1000 plus day of year. Day of year stays below 1000, so
     * each day maps to a distinct number; for example, day 45 of year Y gives Y*1000+45.
     */
    private static int localDayStamp() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    public synchronized int recordValidAttempt(
            int sentenceId,
            int overallPercent,
            int level,
            boolean replayedAfterReveal) {
        // Ids outside 1..11,000 or a level below 1 return 0 without writing anything.
        if (sentenceId <= 0 || sentenceId > 11_000 || level < 1) return 0;
        int score = Math.max(0, Math.min(100, overallPercent));
        String prefix = "s" + sentenceId + "_";
        int today = localDayStamp();
        boolean awardedToday = prefs.getInt(prefix + "last_awarded_day", -1) == today;
        boolean successful = canAwardToday(awardedToday, score, replayedAfterReveal);
        // Passing false here matches the check above, since canAwardToday already rejected
        // replayed attempts; for example, level 1 with score 92 yields 10 points.
        int points = successful
                ? awardedPoints(level, score, false)
                : 0;
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(prefix + "last_score", score)
                .putLong(prefix + "last_at", System.currentTimeMillis());
        if (score >= 85 && !replayedAfterReveal) {
            editor.putInt(prefix + "best_independent_score", Math.max(score, prefs.getInt(prefix + "best_independent_score", 0)));
        }
        if (successful) {
            editor.putInt(prefix + "last_awarded_day", today)
                    .putInt(prefix + "independent_successes", prefs.getInt(prefix + "independent_successes", 0) + 1)
                    .putInt("total_points", prefs.getInt("total_points", 0) + points);
        }
        // commit writes synchronously, so the read-modify-write of the counters completes before
        // the method's lock is released.
        editor.commit();
        return points;
    }

    public int independentSuccesses(int sentenceId) {
        return prefs.getInt("s" + sentenceId + "_independent_successes", 0);
    }

    public int totalPoints() {
        return prefs.getInt("total_points", 0);
    }

    public static int awardedPoints(int level, int overallPercent, boolean replayedAfterReveal) {
        if (replayedAfterReveal || overallPercent < 85) return 0;
        // Level 1 gives 10 points; any other level gives 5.
        return level == 1 ? 10 : 5;
    }

    public static boolean canAwardToday(
            boolean alreadyAwardedToday,
            int overallPercent,
            boolean replayedAfterReveal) {
        return !alreadyAwardedToday && !replayedAfterReveal && overallPercent >= 85;
    }
}
