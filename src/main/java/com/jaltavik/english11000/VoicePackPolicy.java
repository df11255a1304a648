/*
 * Holds the rules for paid voice lessons: which lessons each plan covers and how a paid lesson
 * maps to its ten-lesson pack id. It also builds the marker string that tags a verified install
 * and sets the playback rate for recordings. All methods are static and have no side effects;
 * VoicePackInstaller uses the entitlement check and the marker.
 */
package com.jaltavik.english11000;

import java.util.Locale;

public final class VoicePackPolicy {
    /**
     * 50 sentences in 2 voices give the 100 clips per lesson folder that the installer expects.
     */
    public static final int SENTENCES_PER_LESSON = 50;
    public static final int VOICES_PER_SENTENCE = 2;
    public static final int FREE_LAST_LESSON = 10;
    public static final int SILVER_LAST_LESSON = 80;
    public static final int GOLD_LAST_LESSON = 220;
    public static final int PAID_LESSONS_PER_PACK = 10;

    private VoicePackPolicy() {}

    /**
     * Plan names compare case-insensitively; null or any unknown plan falls back to the free limit
     * of 10.
     */
    public static int lastLessonForPlan(String plan) {
        if ("gold".equalsIgnoreCase(plan)) return GOLD_LAST_LESSON;
        if ("silver".equalsIgnoreCase(plan)) return SILVER_LAST_LESSON;
        return FREE_LAST_LESSON;
    }

    public static boolean canDownloadPaidLesson(String plan, int lesson) {
        // Only lessons from 11 up to the plan's last lesson qualify: a free plan never does,
        // silver allows 11..80 and gold 11..220.
        return lesson > FREE_LAST_LESSON && lesson <= lastLessonForPlan(plan);
    }

    public static int packStartForPaidLesson(int lesson) {
        if (lesson < 11 || lesson > GOLD_LAST_LESSON) {
            throw new IllegalArgumentException("paid lesson out of range");
        }
        // Integer division snaps to the pack start: lesson 57 gives 11 + (46 / 10) * 10 = 51, so
        // packIdForPaidLesson yields voice_051_060.
        return 11 + ((lesson - 11) / PAID_LESSONS_PER_PACK) * PAID_LESSONS_PER_PACK;
    }

    public static int packEndForPaidLesson(int lesson) {
        // Start plus 9, capped at 220; the last pack starts at 211 and ends exactly at 220.
        return Math.min(GOLD_LAST_LESSON, packStartForPaidLesson(lesson) + PAID_LESSONS_PER_PACK - 1);
    }

    public static String packIdForPaidLesson(int lesson) {
        return String.format(Locale.US, "voice_%03d_%03d",
                packStartForPaidLesson(lesson), packEndForPaidLesson(lesson));
    }

    public static int firstMissingLessonForUpgrade(String currentPlan, String newPlan) {
        // The first lesson past the smaller plan's coverage: silver to gold gives 81, and free to
        // silver gives 11.
        return Math.min(lastLessonForPlan(currentPlan) + 1,
                lastLessonForPlan(newPlan) + 1);
    }

    /** Recordings were made at 0.85x; scales the user's rate relative to that. */
    public static float playbackRateForRecorded085(float userRate) {
        // NaN or infinity is treated as 0.85, giving a rate of 1.0. A user rate of 1.0 becomes
        // about 1.18, and 0.3 gives about 0.35, clamped to 0.5.
        float safeUserRate = Float.isNaN(userRate) || Float.isInfinite(userRate) ? 0.85f : userRate;
        float rate = safeUserRate / 0.85f;
        return Math.max(0.5f, Math.min(1.25f, rate));
    }

    /**
     * Builds packId|version|lowercase sha, e.g. voice_011_020|3|<64 hex digits>; invalid parts
     * throw instead of producing a marker.
     */
    public static String verifiedMarker(String packId, int serverVersion, String manifestSha256) {
        if (packId == null || !packId.matches("voice_[0-9]{3}_[0-9]{3}")
                || serverVersion < 1 || serverVersion > 1_000_000
                || manifestSha256 == null || !manifestSha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("invalid_voice_server_identity");
        }
        return packId + "|" + serverVersion + "|" + manifestSha256.toLowerCase(Locale.US);
    }

    public static boolean markerMatches(String marker, String packId,
                                        int serverVersion, String manifestSha256) {
        if (marker == null) return false;
        try {
            // The written marker ends in a newline, so it is trimmed before comparing; invalid
            // expected values give false instead of throwing.
            return verifiedMarker(packId, serverVersion, manifestSha256).equals(marker.trim());
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static boolean isBundledFreeLesson(int lesson) {
        // Lessons 1..10 are the free range; zero and negative numbers are not.
        return lesson >= 1 && lesson <= FREE_LAST_LESSON;
    }
}
