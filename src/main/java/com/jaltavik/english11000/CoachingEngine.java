/*
 * Keeps a per-sentence record of speaking, review, listening, shadowing and dictation evidence in
 * the private "learning" SharedPreferences file, and turns it into lesson gates and daily study
 * plans. The on* event methods write raw evidence under keys built by s(), and sentenceProfile
 * reads that evidence back into an immutable snapshot. lessonGate, skillSnapshot, buildDailyPlan,
 * recommendedStartGlobal and the counting helpers all aggregate those snapshots over a run of
 * consecutive sentence numbers. Shadowing and dictation store a baseline score plus a pending
 * flag, and the next speaking attempt within seven days consumes them to measure improvement.
 * Per-day counters kept under date-stamped keys feed the seven-day activity figures.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Holds no state of its own beyond the preferences handle, so separate instances on the same
 * context read and write the same keys.
 */
public final class CoachingEngine {
    /**
     * Sentence state codes stored under the coach_state key; a sentence with no stored state reads
     * as NEW.
     */
    public static final int NEW = 0;
    public static final int LEARNING = 1;
    public static final int WEAK = 2;
    public static final int REVIEW = 3;
    public static final int MASTERED = 4;

    /**
     * Action codes carried in DailyPlan, matched in recommendedStartGlobal and turned into text by
     * actionLabel.
     */
    public static final int ACTION_LISTEN = 1;
    public static final int ACTION_PRACTICE = 2;
    public static final int ACTION_SHADOWING = 3;
    public static final int ACTION_DICTATE = 4;
    public static final int ACTION_REVIEW = 5;
    public static final int ACTION_ADVANCE = 6;

    /**
     * Review tiers stored under review_tier; sentenceProfile derives one from other flags when the
     * key is absent.
     */
    public static final int REVIEW_NONE = 0;
    public static final int REVIEW_SCHEDULED = 1;
    public static final int REVIEW_REQUIRED = 2;
    public static final int REVIEW_MAINTENANCE = 3;

    /**
     * Priorities are compared with >= against PRIORITY_CRITICAL, so the numeric order of these
     * three values matters.
     */
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_CRITICAL = 3;

    /**
     * Millisecond durations used for due times, evidence windows and cooldowns.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;
    private static final int DEFAULT_INSTALLED_SENTENCES = 500;

    /**
     * Every method reads and writes through this one handle. Values written with apply() are
     * visible to later reads in the same process at once, which is what lets later steps read back
     * what earlier steps wrote.
     */
    private final SharedPreferences sp;

    public CoachingEngine(Context context) {
        sp = context.getSharedPreferences("learning", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string for any lesson other than 1, then picks the first matching case: an
     * unfinished conversation, no conversation yet, a due repeat, or a recently finished one. The
     * due time falls back to three days after the last conversation. For example, a last_at of T
     * with no stored next_due_at makes the repeat due at T + 3 days.
     */
    public String conversationInvitation(int lesson, long now) {
        if (lesson != 1) return "";
        if (sp.contains("talk_lesson_" + lesson + "_active_v2")) {
            return "مکالمهٔ این درس نیمه‌تمامه؛ آماده‌ای از همون سؤال ادامه بدیم؟";
        }
        long last = sp.getLong("talk_lesson_" + lesson + "_last_at", 0L);
        if (last <= 0L) {
            return "این درس را تمرین کردی؟ یک مکالمهٔ کوتاه با همین جمله‌ها داشته باش.";
        }
        long due = sp.getLong("talk_lesson_" + lesson + "_next_due_at", last + 3L * DAY);
        int score = sp.getInt("talk_lesson_" + lesson + "_last_score", 0);
        int total = sp.getInt("talk_lesson_" + lesson + "_completed_total", 0);
        if (now >= due) {
            if (total <= 0) {
                return "چند روز از تمرین قبلی گذشته. بیا مکالمهٔ درس اول رو ادامه بدیم.";
            }
            return "سه روز از آخرین مکالمه گذشته. آماده‌ای دوباره مکالمهٔ درس اول رو انجام بدیم؟";
        }
        if (total <= 0) {
            return "مکالمهٔ امروز ثبت شد. چند روز دیگه دوباره تلاش کن تا جمله‌های بیشتری رو مرور کنی.";
        }
        return "مکالمهٔ درس اول ثبت شد؛ امتیاز قبلی‌ات " + score + " از ۱۰۰ بود. دو یا سه روز دیگه دوباره تمرین کن.";
    }

    /**
     * Convenience overload that always treats the attempt as evidence.
     */
    public void onSpeakingAttempt(int global, int pct, int errors) {
        onSpeakingAttempt(global, pct, errors, true);
    }

    /**
     * Folds one scored speaking attempt into the sentence's evidence: the smoothed score, the
     * weak-evidence counter, pending shadowing or dictation improvement, review tier and priority,
     * and the next due time. It also adds one to today's attempt counter.
     */
    public void onSpeakingAttempt(int global, int pct, int errors, boolean countsAsEvidence) {
        // An attempt flagged as unreliable only bumps its own counter and timestamp. It changes no
        // score, review state or daily counter.
        if (!countsAsEvidence) {
            sp.edit()
                    .putInt(s(global, "coach_unreliable_attempts"), sp.getInt(s(global, "coach_unreliable_attempts"), 0) + 1)
                    .putLong(s(global, "coach_last_unreliable"), System.currentTimeMillis())
                    .apply();
            return;
        }

        // Scores outside 0..100 are clamped before any threshold below is tested.
        pct = Math.max(0, Math.min(100, pct));
        int previousWeakEvidence = sp.getInt(s(global, "coach_weak_evidence"), 0);
        // This count already includes the current attempt, so the second valid attempt sees 2
        // here.
        int validAttempts = sp.getInt(s(global, "coach_valid_attempts"), 0) + 1;
        // The moving average is stored times 100 as an int. With no stored value it is seeded with
        // this attempt, so the first result equals pct*100. Example: stored 8000 and pct 90 give
        // 8000*0.72 + 9000*0.28 = 5760 + 2520 = 8280.
        int ema = (int) Math.round(sp.getInt(s(global, "coach_ema_x100"), pct * 100) * 0.72 + pct * 100 * 0.28);
        // The box is only written back below, floored at 0. Speaking attempts never move a
        // sentence between boxes.
        int box = sp.getInt(s(global, "leitner_box"), 0);
        long now = System.currentTimeMillis();

        // Weak evidence grows by 3, 2 or 1 depending on how poor the attempt was, and is capped at
        // 20. Only an excellent attempt lowers it here. Example: pct 84 with one error adds 1,
        // while pct 88 with two errors leaves it unchanged.
        boolean lowEvidence = pct < 65;
        boolean excellentAttempt = errors <= 1 && pct >= 90;
        int weak = previousWeakEvidence;
        if (lowEvidence) weak = Math.min(20, weak + 3);
        else if (pct < 70) weak = Math.min(20, weak + 2);
        else if (pct < 80 || errors >= 3 || (errors == 1 && pct < 85)) weak = Math.min(20, weak + 1);
        else if (excellentAttempt) weak = Math.max(0, weak - 1);

        // A pending dictation is consumed only if a baseline exists and the dictation was at most
        // seven days ago. Otherwise the pending flag stays set and a later attempt can still
        // consume it.
        int dictationImprovement = sp.getInt(s(global, "coach_dictation_improvement"), 0);
        if (sp.getBoolean(s(global, "coach_dictation_pending_speaking"), false)) {
            int dictationBaseline = sp.getInt(s(global, "coach_dictation_baseline"), -1);
            long lastDictation = sp.getLong(s(global, "coach_last_dictation"), 0L);
            if (dictationBaseline >= 0 && now - lastDictation <= 7L * DAY) {
                // Example: baseline 75 and pct 85 give an improvement of 10. That meets both the
                // 8-point and the 85% bar, so weak drops by 2 and the sentence is marked
                // remediated.
                int improvement = pct - dictationBaseline;
                // The stored improvement only ever rises; a worse result never lowers a previously
                // recorded gain.
                dictationImprovement = Math.max(dictationImprovement, improvement);
                if (improvement >= 8 && pct >= 85) {
                    weak = Math.max(0, weak - 2);
                    // This edit is applied on its own before the main editor below. The final
                    // editor does not rewrite these remediation keys unless strong repeated
                    // evidence also applies.
                    sp.edit()
                            .putBoolean(s(global, "lesson_remediated"), true)
                            .putLong(s(global, "lesson_remediated_at"), now)
                            .apply();
                }
                sp.edit()
                        .putInt(s(global, "coach_dictation_improvement"), dictationImprovement)
                        .putBoolean(s(global, "coach_dictation_pending_speaking"), false)
                        .apply();
            }
        }

        // Same consumption rule as dictation, but a shadowing gain needs only 6 points to lower
        // weak evidence, and it lowers it by 1 instead of 2.
        int shadowingImprovement = sp.getInt(s(global, "coach_shadow_improvement"), 0);
        if (sp.getBoolean(s(global, "coach_shadow_pending_speaking"), false)) {
            int shadowBaseline = sp.getInt(s(global, "coach_shadow_baseline"), -1);
            long lastShadow = sp.getLong(s(global, "coach_last_shadow"), 0L);
            if (shadowBaseline >= 0 && now - lastShadow <= 7L * DAY) {
                int improvement = pct - shadowBaseline;
                shadowingImprovement = Math.max(shadowingImprovement, improvement);
                if (improvement >= 6 && pct >= 85) {
                    weak = Math.max(0, weak - 1);
                }
                sp.edit()
                        .putInt(s(global, "coach_shadow_improvement"), shadowingImprovement)
                        .putBoolean(s(global, "coach_shadow_pending_speaking"), false)
                        .apply();
            }
        }

        // best, first and tries are read here but never written by this class. When first is
        // absent, this attempt's score stands in for it in the required-review test.
        int best = Math.max(sp.getInt(s(global, "best"), 0), pct);
        int first = sp.getInt(s(global, "first"), pct);
        // tries is not a count here: it is the larger of the stored value and this attempt's error
        // count, so a single attempt with three errors already makes review required.
        int tries = Math.max(sp.getInt(s(global, "tries"), 0), errors);

        // Needs at least two valid attempts including this one, and this one at 92% or more.
        boolean strongRepeatedEvidence = validAttempts >= 2 && pct >= 92;
        if (strongRepeatedEvidence) weak = Math.max(0, weak - 1);

        // Any one of these makes review required, so a weak first score keeps a sentence required
        // even after a perfect attempt. Example: first 65 and pct 95 still give required review,
        // state WEAK and a 12-hour due time.
        boolean requiredReview = lowEvidence || weak >= 2 || tries >= 3 || best < 75 || first < 70;
        // Critical when the attempt itself was below 65, weak evidence reaches 4, or tries reaches
        // 4; any other required case is high.
        int priority = !requiredReview
                ? PRIORITY_NORMAL
                : (lowEvidence || weak >= 4 || tries >= 4 ? PRIORITY_CRITICAL : PRIORITY_HIGH);
        int tier = requiredReview ? REVIEW_REQUIRED : REVIEW_SCHEDULED;
        int state = requiredReview ? WEAK : LEARNING;
        // The first-weak timestamp is set once, when review first becomes required, and never
        // moved after that.
        long firstWeakAt = sp.getLong(s(global, "coach_first_weak_at"), 0L);

        // Every evidence-bearing attempt activates review and records state, tier and priority,
        // even when no review is required.
        SharedPreferences.Editor editor = sp.edit()
                .putInt(s(global, "coach_valid_attempts"), validAttempts)
                .putInt(s(global, "coach_ema_x100"), ema)
                .putInt(s(global, "coach_weak_evidence"), weak)
                .putLong(s(global, "coach_last_evidence"), now)
                .putInt(s(global, "coach_state"), state)
                .putInt(s(global, "review_tier"), tier)
                .putInt(s(global, "review_priority"), priority)
                .putBoolean(s(global, "required_review"), requiredReview)
                .putBoolean(s(global, "review_active"), true)
                .putBoolean(s(global, "auto_review"), true);
        // Chains onto the same editor, so this remediation flag lands in the single apply below.
        if (strongRepeatedEvidence) editor.putBoolean(s(global, "lesson_remediated"), true).putLong(s(global, "lesson_remediated_at"), now);
        // A required review always clears mastery. A non-required attempt leaves the mastered flag
        // as it was.
        if (requiredReview) editor.putBoolean(s(global, "mastered"), false);
        if (requiredReview && firstWeakAt == 0L) editor.putLong(s(global, "coach_first_weak_at"), now);
        // Required sentences come back in 12 hours and the rest in a day. An earlier due time that
        // is still in the future is kept. Example: due in 3 hours and a 12-hour target keep the
        // 3-hour time, while a due time already past is replaced by the target.
        long targetDue = now + (requiredReview ? 12L * HOUR : DAY);
        long currentDue = sp.getLong(s(global, "due"), 0L);
        long nextDue = currentDue > now ? Math.min(currentDue, targetDue) : targetDue;
        editor.putLong(s(global, "due"), nextDue).putInt(s(global, "leitner_box"), Math.max(0, box));
        editor.apply();
        // Counted only for evidence-bearing attempts, since the unreliable branch returned
        // earlier.
        incrementDaily("attempts", 1);
    }

    /**
     * Applies a review score through four bands. Evidence at 92% or more on a due sentence
     * advances the Leitner box; 92% or more before the due time holds the schedule; 85–91
     * schedules a day later; below 85 demotes the box. The last-review time is stamped even when
     * the result is not evidence.
     */
    public void onReviewResult(int global, int pct, boolean countsAsEvidence, boolean manual) {
        long now = System.currentTimeMillis();
        int box = sp.getInt(s(global, "leitner_box"), 0);
        int weak = sp.getInt(s(global, "coach_weak_evidence"), 0);
        long due = sp.getLong(s(global, "due"), 0L);
        // Without a stored tier, the legacy required_review flag decides between required and
        // scheduled.
        int tier = sp.getInt(s(global, "review_tier"), sp.getBoolean(s(global, "required_review"), false) ? REVIEW_REQUIRED : REVIEW_SCHEDULED);
        SharedPreferences.Editor editor = sp.edit().putLong(s(global, "last_review"), now);
        if (!countsAsEvidence) {
            editor.apply();
            return;
        }
        // High scores count as retention only once the sentence is due. Early high scores fall to
        // the next branch and change nothing but state.
        if (pct >= 92 && due <= now) {
            // The box is capped at 4, so delays[nextBox] picks 3, 7, 14 or 30 days. Index 0 is not
            // reached because nextBox is at least 1.
            int nextBox = Math.min(4, box + 1);
            int delayedSuccess = sp.getInt(s(global, "coach_delayed_success"), 0) + 1;
            weak = Math.max(0, weak - 1);
            // Example: box 1 and weak 1 become box 2 and weak 0, so the sentence is mastered,
            // moves to maintenance tier and comes back in 7 days.
            boolean mastered = nextBox >= 2 && weak == 0;
            tier = mastered ? REVIEW_MAINTENANCE : (weak > 0 ? REVIEW_REQUIRED : REVIEW_SCHEDULED);
            int priority = tier == REVIEW_REQUIRED ? (weak >= 3 ? PRIORITY_CRITICAL : PRIORITY_HIGH) : PRIORITY_NORMAL;
            int state = mastered ? MASTERED : REVIEW;
            long[] delays = {DAY, 3L * DAY, 7L * DAY, 14L * DAY, 30L * DAY};
            editor.putInt(s(global, "leitner_box"), nextBox)
                    .putInt(s(global, "coach_state"), state)
                    .putInt(s(global, "coach_delayed_success"), delayedSuccess)
                    .putInt(s(global, "coach_weak_evidence"), weak)
                    .putInt(s(global, "review_tier"), tier)
                    .putInt(s(global, "review_priority"), priority)
                    .putBoolean(s(global, "required_review"), tier == REVIEW_REQUIRED || manual)
                    .putLong(s(global, "due"), now + delays[nextBox])
                    .putBoolean(s(global, "mastered"), mastered)
                    .putBoolean(s(global, "auto_review"), true)
                    .putBoolean(s(global, "review_active"), true);
        } else if (pct >= 92) {
            // Strong but not yet delayed enough to count as retention.
            editor.putInt(s(global, "coach_state"), REVIEW).putBoolean(s(global, "review_active"), true).putLong(s(global, "due"), due);
        } else if (pct >= 85) {
            tier = (tier == REVIEW_REQUIRED && weak > 0) ? REVIEW_REQUIRED : REVIEW_SCHEDULED;
            // Stays required only if it already was and weak evidence remains. The box and weak
            // evidence are unchanged, and the next review is one day out.
            editor.putInt(s(global, "coach_state"), REVIEW)
                    .putInt(s(global, "review_tier"), tier)
                    .putInt(s(global, "review_priority"), tier == REVIEW_REQUIRED ? PRIORITY_HIGH : PRIORITY_NORMAL)
                    .putBoolean(s(global, "required_review"), tier == REVIEW_REQUIRED || manual)
                    .putBoolean(s(global, "review_active"), true)
                    .putLong(s(global, "due"), now + DAY);
        } else {
            // A poor review demotes the box by one (not below 0), adds 2 weak evidence below 70%
            // or 1 otherwise, and brings the sentence back in 12 hours. Example: pct 80 with weak
            // 3 gives weak 4, which makes the priority critical.
            int nextBox = Math.max(0, box - 1);
            weak = Math.min(20, weak + (pct < 70 ? 2 : 1));
            int priority = pct >= 65 && weak < 4 ? PRIORITY_HIGH : PRIORITY_CRITICAL;
            editor.putInt(s(global, "leitner_box"), nextBox)
                    .putInt(s(global, "coach_state"), WEAK)
                    .putInt(s(global, "coach_weak_evidence"), weak)
                    .putInt(s(global, "review_tier"), REVIEW_REQUIRED)
                    .putInt(s(global, "review_priority"), priority)
                    .putBoolean(s(global, "required_review"), true)
                    .putBoolean(s(global, "auto_review"), true)
                    .putBoolean(s(global, "review_active"), true)
                    .putBoolean(s(global, "mastered"), false)
                    .putLong(s(global, "due"), now + 12L * HOUR);
        }
        // The daily counter uses its own editor, applied before this one. The two touch different
        // keys, so their order does not matter.
        incrementDaily("reviews", 1);
        editor.apply();
    }

    /**
     * Exposure count is capped at 99 and stamped with the time. It does not affect review state or
     * priority.
     */
    public void onListeningExposure(int global) {
        int exposures = sp.getInt(s(global, "coach_listens"), 0) + 1;
        sp.edit().putInt(s(global, "coach_listens"), Math.min(99, exposures)).putLong(s(global, "coach_last_listen"), System.currentTimeMillis()).apply();
        incrementDaily("listens", 1);
    }

    /**
     * Records a shadowing score when it counts as evidence. A score of 70% or more also stores a
     * speaking baseline and a pending flag, which the next speaking attempt within seven days uses
     * to measure a gain.
     */
    public void onShadowingResult(int global, int evaluationPercent, int totalWords, int lesson, int confidence, boolean countsAsEvidence) {
        if (!countsAsEvidence) return;
        int pct = Math.max(0, Math.min(100, evaluationPercent));
        int best = Math.max(sp.getInt(s(global, "coach_shadow_best"), 0), pct);
        int attempts = sp.getInt(s(global, "coach_shadow_attempts"), 0) + 1;
        // The current speaking level is the baseline; later speaking scores prove improvement.
        int baseline = Math.max(sp.getInt(s(global, "best"), 0), Math.round(sp.getInt(s(global, "coach_ema_x100"), 0) / 100f));
        SharedPreferences.Editor editor = sp.edit()
                .putInt(s(global, "coach_shadow_best"), best)
                .putInt(s(global, "coach_shadow_last"), pct)
                .putInt(s(global, "coach_shadow_attempts"), attempts)
                .putLong(s(global, "coach_last_shadow"), System.currentTimeMillis());
        // A score below 70 sets neither baseline nor flag, and a flag left from an earlier strong
        // session stays as it was.
        if (pct >= 70) {
            editor.putInt(s(global, "coach_shadow_baseline"), baseline)
                    .putBoolean(s(global, "coach_shadow_pending_speaking"), true);
        }
        editor.apply();
        incrementDaily("shadowing", 1);
    }

    /**
     * Every dictation exposure resets the baseline to the current speaking level and sets the
     * pending flag, so a later speaking attempt measures gain against the latest dictation. The
     * exposure count is capped at 50.
     */
    public void onDictationExposure(int global) {
        int exposures = sp.getInt(s(global, "coach_dictation_exposures"), 0) + 1;
        int baseline = Math.max(sp.getInt(s(global, "best"), 0), Math.round(sp.getInt(s(global, "coach_ema_x100"), 0) / 100f));
        sp.edit().putInt(s(global, "coach_dictation_exposures"), Math.min(50, exposures))
                .putInt(s(global, "coach_dictation_baseline"), baseline)
                .putBoolean(s(global, "coach_dictation_pending_speaking"), true)
                .putLong(s(global, "coach_last_dictation"), System.currentTimeMillis())
                .apply();
        incrementDaily("dictation", 1);
    }

    /**
     * A result of 90% or more marks the sentence remediated and lowers a critical priority to
     * high. Below 85% clears the mark. Scores from 85 to 89 leave it unchanged.
     */
    public void onTargetedRemediationResult(int global, int pct, boolean countsAsEvidence) {
        if (!countsAsEvidence) return;
        SharedPreferences.Editor editor = sp.edit();
        if (pct >= 90) {
            editor.putBoolean(s(global, "lesson_remediated"), true)
                    .putLong(s(global, "lesson_remediated_at"), System.currentTimeMillis());
            if (sp.getInt(s(global, "review_priority"), PRIORITY_NORMAL) >= PRIORITY_CRITICAL) {
                editor.putInt(s(global, "review_priority"), PRIORITY_HIGH);
            }
        } else if (pct < 85) {
            editor.putBoolean(s(global, "lesson_remediated"), false);
        }
        editor.apply();
    }

    /**
     * Unpracticed sentences never need remediation, and a remediated mark overrides every weakness
     * test. A first score of -1 means none was recorded, so the first-score test is skipped.
     */
    public boolean needsLessonRemediation(int global) {
        SentenceProfile profile = sentenceProfile(global);
        if (!profile.practiced) return false;
        boolean alreadyRemediated = sp.getBoolean(s(global, "lesson_remediated"), false);
        return !alreadyRemediated && (profile.weakEvidence > 0 || profile.best < 88 || (profile.first >= 0 && profile.first < 80) || profile.tries >= 3);
    }

    /**
     * Checks the lessonCount consecutive sentence numbers starting at lessonStart, rebuilding each
     * profile from preferences.
     */
    public int targetedReviewCount(int lessonStart, int lessonCount) {
        int count = 0;
        for (int i = 0; i < lessonCount; i++) if (needsLessonRemediation(lessonStart + i)) count++;
        return count;
    }

    /**
     * Builds a read-only snapshot from stored keys, with defaults for anything absent: first is
     * -1, due is Long.MAX_VALUE (never due), and the tier is derived when review_tier is missing.
     * It also computes the weighted mastery index used in lesson averages.
     */
    public SentenceProfile sentenceProfile(int global) {
        int tries = sp.getInt(s(global, "tries"), 0);
        int first = sp.getInt(s(global, "first"), -1);
        int best = sp.getInt(s(global, "best"), 0);
        int ema = Math.round(sp.getInt(s(global, "coach_ema_x100"), 0) / 100f);
        int weak = sp.getInt(s(global, "coach_weak_evidence"), 0);
        int box = sp.getInt(s(global, "leitner_box"), 0);
        int delayed = sp.getInt(s(global, "coach_delayed_success"), 0);
        int validAttempts = sp.getInt(s(global, "coach_valid_attempts"), 0);
        int listens = sp.getInt(s(global, "coach_listens"), 0);
        // Also takes a score stored under a key that does not use the s() prefix, keeping
        // whichever is higher.
        int shadowBest = Math.max(sp.getInt(s(global, "coach_shadow_best"), 0), sp.getInt("shadow_s" + global + "_best", 0));
        int dictationExposures = sp.getInt(s(global, "coach_dictation_exposures"), 0);
        // A sentence counts as practiced with either the explicit flag or any stored tries.
        boolean practiced = sp.getBoolean(s(global, "practiced"), false) || tries > 0;
        boolean mastered = sp.getBoolean(s(global, "mastered"), false);
        boolean manualReview = sp.getBoolean(s(global, "manual_review"), false);
        // Fallback order when no tier is stored: mastered gives maintenance, then the legacy
        // required flag, then practiced gives scheduled, else none.
        int tier = sp.getInt(s(global, "review_tier"), mastered ? REVIEW_MAINTENANCE : (sp.getBoolean(s(global, "required_review"), false) ? REVIEW_REQUIRED : (practiced ? REVIEW_SCHEDULED : REVIEW_NONE)));
        int priority = sp.getInt(s(global, "review_priority"), tier == REVIEW_REQUIRED ? PRIORITY_HIGH : PRIORITY_NORMAL);
        // A manual review flag forces required even when the stored tier is scheduled or
        // maintenance.
        boolean required = tier == REVIEW_REQUIRED || manualReview;
        // Any tier other than NONE makes the review active, whatever the flags say.
        boolean active = sp.getBoolean(s(global, "auto_review"), false) || sp.getBoolean(s(global, "review_active"), false) || manualReview || tier != REVIEW_NONE;
        int index = 0;
        // Example: best 90, delayed 1, box 1, improvement 10 and weak 0 give 38.7 + 22 + 5.5 + 6 -
        // 0 = 72.2, which rounds to 72. Each capped term limits how much one kind of evidence can
        // add.
        if (practiced) {
            int speakingLevel = Math.max(best, ema);
            int improvement = Math.max(0, Math.max(sp.getInt(s(global, "coach_dictation_improvement"), 0), sp.getInt(s(global, "coach_shadow_improvement"), 0)));
            // Weighted skill model: speaking evidence, delayed recall, Leitner box and
            // dictation/shadow improvement, minus weak evidence; capped contributions.
            float raw = speakingLevel * 0.43f
                    + Math.min(2, delayed) * 22f
                    + Math.min(2, box) * 5.5f
                    + Math.min(10, improvement) * 0.6f
                    - Math.min(3, weak) * 8f;
            // Practiced sentences get at least 10 and at most 100, and mastered ones at least 92.
            // Unpracticed sentences stay at 0.
            index = Math.min(100, Math.max(practiced ? 10 : 0, Math.round(raw)));
            if (mastered) index = Math.max(index, 92);
        }
        return new SentenceProfile(global, sp.getInt(s(global, "coach_state"), NEW), box, tries, first, best, ema,
                weak, delayed, index, validAttempts, listens, shadowBest, dictationExposures, tier, priority,
                sp.getInt(s(global, "coach_dictation_improvement"), 0), sp.getInt(s(global, "coach_shadow_improvement"), 0),
                practiced, mastered, active, required, sp.getLong(s(global, "due"), Long.MAX_VALUE),
                sp.getLong(s(global, "last_review"), 0L));
    }

    /**
     * Aggregates profiles over one lesson and decides whether the next lesson unlocks. All
     * sentences must be practiced, the average best must be at least 88, there must be no
     * unresolved weak or critical sentence and no sentence lacking a needed dictation, and enough
     * sentences must be stable.
     */
    public LessonGate lessonGate(int lessonStart, int lessonCount) {
        long now = System.currentTimeMillis();
        int practiced = 0;
        int stable = 0;
        int first = 0;
        int firstCount = 0;
        int firstSum = 0;
        int bestSum = 0;
        int masterySum = 0;
        int weak = 0;
        int due = 0;
        int criticalRequired = 0;
        int verified = 0;
        // Example: 10 sentences need 9 stable and 7 need ceil(6.3) = 7, so small lessons
        // effectively need every sentence stable.
        int stableTarget = (int) Math.ceil(lessonCount * 0.90);
        int dictated = 0;
        int dictationNeeded = 0;

        for (int i = 0; i < lessonCount; i++) {
            int g = lessonStart + i;
            SentenceProfile p = sentenceProfile(g);
            if (p.practiced) {
                practiced++;
                bestSum += p.best;
                masterySum += p.masteryPct;
            }
            // First scores count whenever stored, so the first-score average is not restricted to
            // practiced sentences.
            if (p.first >= 0) {
                firstSum += p.first;
                firstCount++;
                if (p.first >= 85) first++;
            }
            boolean remediated = sp.getBoolean(s(g, "lesson_remediated"), false);
            // A lesson_remediated mark clears every weakness test for the gate, including a
            // still-required review.
            boolean sentenceWeak = p.practiced && !remediated && (
                    p.requiredReview || p.weakEvidence > 0 || p.best < 88
                            || (p.first >= 0 && p.first < 80) || p.tries >= 3);
            if (sentenceWeak) weak++;
            if (p.reviewActive && p.due <= now) due++;
            if (p.requiredReview && p.reviewPriority >= PRIORITY_CRITICAL && !remediated) criticalRequired++;
            if (p.leitnerBox >= 1) verified++;
            if (p.dictationExposures > 0) dictated++;
            // Only weak sentences that have never been dictated count, so one dictation exposure
            // removes a sentence from this count.
            if (p.practiced && !remediated && p.dictationExposures == 0
                    && (p.weakEvidence >= 2 || (p.tries >= 3 && p.best < 90) || p.best < 75)) {
                dictationNeeded++;
            }
            if (p.practiced && p.best >= 88 && !sentenceWeak) stable++;
        }

        // The best average divides by practiced sentences, but the mastery average divides by the
        // full lesson. Example: 5 practiced sentences with index 80 in a 10-sentence lesson give
        // 40.
        int avgBest = practiced == 0 ? 0 : Math.round((float) bestSum / practiced);
        int avgFirst = firstCount == 0 ? 0 : Math.round((float) firstSum / firstCount);
        int masteryPct = practiced == 0 ? 0 : Math.round((float) masterySum / Math.max(1, lessonCount));

        // Due reviews are counted but do not block the lesson.
        boolean wholeLessonPracticed = practiced == lessonCount;
        boolean avgBestOk = avgBest >= 88;
        boolean unresolvedRemediation = weak != 0;
        boolean criticalRequiredOk = criticalRequired == 0;
        boolean coverageOk = stable >= stableTarget;
        boolean dictationCoverageOk = dictationNeeded == 0;
        // With lessonCount 0 every count is 0 and avgBest 0 fails the 88 bar, so an empty range
        // stays locked.
        boolean unlocked = wholeLessonPracticed && avgBestOk && !unresolvedRemediation && criticalRequiredOk
                && coverageOk && dictationCoverageOk;
        return new LessonGate(unlocked, practiced, lessonCount, avgBest, avgFirst, first, weak, due,
                criticalRequired, stable, verified, masteryPct, dictated, dictationNeeded);
    }

    /**
     * Classifies each sentence of a lesson by what it needs next: heard but unspoken, spoken but
     * rhythm untrained, weak and routed to shadowing, dictation or speaking, and which review
     * bucket is due.
     */
    public SkillSnapshot skillSnapshot(int lessonStart, int lessonCount) {
        int listened = 0;
        int readyForSpeech = 0;
        int spoken = 0;
        int spokenStrong = 0;
        int needsShadow = 0;
        int shadowStrong = 0;
        int weakNeedShadow = 0;
        int weakNeedDictation = 0;
        int weakNeedPractice = 0;
        int dictated = 0;
        int due = 0;
        int requiredDue = 0;
        int scheduledDue = 0;
        int maintenanceDue = 0;
        int unlistened = 0;
        long now = System.currentTimeMillis();

        for (int i = 0; i < lessonCount; i++) {
            SentenceProfile p = sentenceProfile(lessonStart + i);
            if (p.listens > 0) listened++;
            else unlistened++;

            // Heard at least once but never spoken as valid evidence.
            if (p.listens > 0 && p.validAttempts == 0) readyForSpeech++;
            if (p.validAttempts > 0) {
                spoken++;
                if (p.ema >= 85 || p.best >= 88) spokenStrong++;
            }
            if (p.validAttempts > 0 && !p.mastered && p.shadowBest < 75) needsShadow++;
            if (p.shadowBest >= 75) shadowStrong++;
            if (p.dictationExposures > 0) dictated++;

            // Required, unmastered sentences go to shadowing until their shadow best reaches 70.
            // After that, dictation is chosen only with weak evidence of 2 or more and no
            // dictation yet, and speaking otherwise.
            if (p.requiredReview && !p.mastered) {
                if (p.shadowBest >= 70) {
                    // Rhythm already trained: dictation only for repeated weak evidence
                    // without any dictation yet, otherwise back to Speaking.
                    if (p.weakEvidence >= 2 && p.dictationExposures == 0) {
                        weakNeedDictation++;
                    } else {
                        weakNeedPractice++;
                    }
                } else {
                    weakNeedShadow++;
                }
            } else if (p.weakEvidence > 0 && !p.mastered) {
                if (p.shadowBest >= 70) weakNeedPractice++;
                else weakNeedShadow++;
            }
            // Each due active sentence lands in exactly one bucket: required first, then
            // maintenance, and anything else as scheduled.
            if (p.reviewActive && p.due <= now) {
                due++;
                if (p.requiredReview) requiredDue++;
                else if (p.reviewTier == REVIEW_MAINTENANCE) maintenanceDue++;
                else scheduledDue++;
            }
        }
        return new SkillSnapshot(lessonCount, listened, readyForSpeech, spoken, spokenStrong,
                needsShadow, shadowStrong, weakNeedShadow, weakNeedDictation, weakNeedPractice,
                dictated, due, requiredDue, scheduledDue, maintenanceDue, unlistened);
    }

    /**
     * Stored under lesson-independent keys, so one completed exposure suppresses review plans in
     * every lesson.
     */
    public void markReviewExposureCompleted(int count) {
        sp.edit()
                .putLong("coach_last_review_exposure_at", System.currentTimeMillis())
                .putInt("coach_last_review_exposure_count", Math.max(0, count))
                .apply();
    }

    /**
     * True for two hours after markReviewExposureCompleted; a missing timestamp reads as 0 and
     * gives false.
     */
    private boolean recentlyCompletedReviewExposure() {
        long last = sp.getLong("coach_last_review_exposure_at", 0L);
        return last > 0L && System.currentTimeMillis() - last < 2L * HOUR;
    }

    /**
     * Walks a fixed priority chain and returns the first plan whose condition holds. The chain
     * runs: due required reviews, an unlocked lesson, unspoken sentences, weak sentences needing
     * shadowing, then dictation, then speaking, a fluency shadowing pass, scheduled and
     * maintenance reviews, unheard sentences, unverified sentences, and finally a locked lesson.
     * The requested minutes are clamped to StudyPlanEngine's goal bounds.
     */
    public DailyPlan buildDailyPlan(int lessonStart, int lessonCount, int dailyMinutes) {
        SkillSnapshot s = skillSnapshot(lessonStart, lessonCount);
        LessonGate g = lessonGate(lessonStart, lessonCount);
        int minutes = Math.max(StudyPlanEngine.MIN_GOAL_MINUTES, Math.min(StudyPlanEngine.MAX_GOAL_MINUTES, dailyMinutes));

        // Due required reviews come first, unless a review exposure was just completed.
        if (s.requiredDue > 0 && !recentlyCompletedReviewExposure()) {
            // The secondary step offers dictation when the gate still has weak sentences and
            // speaking otherwise, with a count of at least 1.
            return new DailyPlan(ACTION_REVIEW, s.requiredDue, g.weakPending > 0 ? ACTION_DICTATE : ACTION_PRACTICE, Math.max(1, g.weakPending), minutes,
                    false, "مرور لازم", "این جمله‌ها شواهد واقعیِ ضعف دارند و بهتر است قبل از محتوای جدید جمع شوند.",
                    5, 5,
                    "Required Review", "هدف: بازیابی مستقل و رفع ضعف",
                    s.requiredDue + " جمله واقعاً نیاز به مرور دارند. اول همین موارد را جمع کن؛ بعد ادامه مسیر آزاد می‌شود.");
        }

        // An unlocked lesson offers to advance.
        if (g.unlocked) {
            // Moving on is offered even when scheduled reviews are due; these only become the
            // secondary step.
            return new DailyPlan(ACTION_ADVANCE, 1, s.scheduledDue > 0 ? ACTION_REVIEW : ACTION_SHADOWING,
                    s.scheduledDue > 0 ? s.scheduledDue : Math.max(0, s.needsShadow), minutes, true,
                    "درس آماده ادامه است", "ضعف بحرانی باقی نمانده و استاندارد درس تکمیل شده.",
                    5, 5, "Mastery", "هدف کامل شد",
                    "این درس به استاندارد لازم رسیده. می‌تونی بری درس بعدی؛ مرورهای معمول در زمان خودش برمی‌گردن.");
        }

        // Sentences that were heard but never spoken go to Speaking.
        if (s.readyForSpeech > 0) {
            return new DailyPlan(ACTION_PRACTICE, s.readyForSpeech, ACTION_SHADOWING, Math.max(0, s.needsShadow), minutes,
                    false, "Speaking", "جمله‌هایی که شنیده‌ای باید با گفتار مستقل سنجیده شوند.",
                    2, 5,
                    "Speaking", "هدف: تلاش مستقل ۸۵٪+",
                    s.readyForSpeech + " جمله هنوز نوبت Speaking مستقل دارند. Coach بدون تقسیم مصنوعی پنج‌تایی مسیر را تا جایی که لازم است جلو می‌برد.");
        }

        // Weak sentences whose rhythm is not trained yet go to Shadowing.
        if (s.weakNeedShadow > 0) {
            return new DailyPlan(ACTION_SHADOWING, s.weakNeedShadow, ACTION_PRACTICE, s.weakNeedShadow,
                    minutes, false, "Shadowing هدفمند", "ریتم/پیوستگی این جمله‌ها هنوز ضعیف است.",
                    3, 5,
                    "Shadowing", "هدف: Shadow Score حدود ۷۵٪+",
                    s.weakNeedShadow + " جمله واقعاً به Shadowing نیاز دارند؛ بعد همان‌ها دوباره در Speaking سنجیده می‌شوند.");
        }

        // Weak sentences that still need a first dictation.
        if (s.weakNeedDictation > 0) {
            return new DailyPlan(ACTION_DICTATE, s.weakNeedDictation, ACTION_PRACTICE, s.weakNeedDictation,
                    minutes, false, "Dictation هدفمند", "برای این جمله‌ها شنیدن دقیق ترتیب واژه‌ها هنوز پایدار نیست.",
                    4, 5,
                    "Dictation", "هدف: بازسازی دقیق جمله از روی صدا",
                    s.weakNeedDictation + " جمله به Dictation نیاز دارند؛ بعد دوباره در Speaking سنجیده می‌شوند.");
        }

        // The larger of the snapshot's and the gate's weak counts is used, because the gate can
        // count weaknesses that the snapshot routing does not.
        if (s.weakNeedPractice > 0 || g.weakPending > 0) {
            // Remaining weak sentences go back to Speaking.
            int pcount = Math.max(s.weakNeedPractice, g.weakPending);
            return new DailyPlan(ACTION_PRACTICE, pcount, ACTION_DICTATE, Math.max(0, s.weakNeedDictation), minutes,
                    false, "Speaking مجدد", "حمایت انجام شده؛ حالا باید بهبود در گفتار مستقل دیده شود.",
                    2, 5,
                    "Speaking", "هدف: ۸۵٪+ با تلاش مستقل",
                    pcount + " جمله هنوز به Speaking مجدد نیاز دارند. فقط همان نیاز واقعی مسیر را تعیین می‌کند.");
        }

        // Fluency pass once at least three sentences have been spoken.
        int shadowTarget = Math.min(lessonCount, (int) Math.ceil(s.spoken * 0.40));
        if (s.spoken >= 3 && s.shadowStrong < shadowTarget && s.needsShadow > 0) {
            int count = Math.min(s.needsShadow, Math.max(1, shadowTarget - s.shadowStrong));
            return new DailyPlan(ACTION_SHADOWING, count, ACTION_LISTEN, Math.max(0, s.unlistened), minutes,
                    false, "Shadowing • روانی", "دقت Speaking خوب پیش رفته؛ بخشی از جمله‌ها باید روان‌تر شوند.",
                    3, 5,
                    "Shadowing", "هدف: ریتم، شروع سریع و پیوستگی", count + " جمله بر اساس نتیجه واقعی Speaking به Shadowing نیاز دارند.");
        }

        // Scheduled spaced reviews, presented apart from actual weak spots.
        if (s.scheduledDue > 0 && !recentlyCompletedReviewExposure()) {
            return new DailyPlan(ACTION_REVIEW, s.scheduledDue, ACTION_LISTEN, Math.max(0, s.unlistened), minutes,
                    false, "مرور زمان‌بندی‌شده", "موعد مرور فاصله‌دار این جمله‌ها رسیده است.",
                    5, 5,
                    "Scheduled Review", "هدف: بازیابی بعد از فاصله زمانی",
                    s.scheduledDue + " مرور زمان‌بندی‌شده داری. این‌ها ضعف بحرانی نیستند؛ زمان تثبیت حافظه‌شان رسیده.");
        }

        // Sentences not yet heard get their first listening.
        if (s.unlistened > 0) {
            return new DailyPlan(ACTION_LISTEN, s.unlistened, ACTION_PRACTICE, s.unlistened, minutes, false,
                    "Listening", "جمله‌های نشنیده‌ی همین درس باید قبل از Speaking شنیده شوند.",
                    1, 5,
                    "Listening", "هدف: گرفتن الگوی صوتی و ریتم", s.unlistened + " جمله هنوز Listening اولیه نشده‌اند. بعد از شنیدن، همان مسیر وارد Speaking مستقل می‌شود.");
        }

        // Mastered sentences return only when their maintenance review is due.
        if (s.maintenanceDue > 0 && !recentlyCompletedReviewExposure()) {
            return new DailyPlan(ACTION_REVIEW, s.maintenanceDue, ACTION_SHADOWING, Math.max(0, s.needsShadow), minutes,
                    false, "مرور نگهدارنده", "این جمله‌های مسلط‌شده برای حفظ بلندمدت موعد مرور دارند.",
                    5, 5,
                    "Maintenance", "هدف: حفظ تسلط بلندمدت", s.maintenanceDue + " جمله‌ی قبلاً مسلط‌شده موعد بازیابی دارند.");
        }

        // Verified means the sentence has reached Leitner box 1 or higher, which only a due review
        // of 92% or more achieves.
        int unverified = Math.max(0, g.total - g.verified);
        if (unverified > 0) {
            return new DailyPlan(ACTION_SHADOWING, unverified, ACTION_PRACTICE, unverified, minutes, false,
                    "روانی و تثبیت", "مرور بعدی هنوز موعدش نرسیده؛ جمله‌های تأییدنشده باید با تمرین فعال تکمیل شوند.",
                    3, 5,
                    "Shadowing", "هدف: گفتار پیوسته و تثبیت چندمسیره", unverified + " جمله هنوز برای رسیدن به وضعیت پایدار شواهد کافی ندارند.");
        }

        // Reached only when none of the above apply. A lesson that the gate still keeps locked,
        // for example by coverage or average best, goes back to Speaking.
        if (!g.unlocked) {
            // At least one sentence is asked for even when every sentence already counts as
            // stable.
            int pcount = Math.max(1, g.total - g.stable);
            return new DailyPlan(ACTION_PRACTICE, pcount, ACTION_SHADOWING, 0, minutes,
                    false, "Speaking مجدد", "درس هنوز به استاندارد لازم برای درس بعدی نرسیده.",
                    2, 5, "Speaking", "هدف: ۸۸٪+ با تلاش مستقل", gateMessage(g));
        }
        return new DailyPlan(ACTION_ADVANCE, 1, 0, 0, minutes,
                true, "درس آماده ادامه است", "همه شواهد لازم ثبت شده است.", 5, 5, "Mastery", "هدف کامل شد",
                "این درس آماده عبور است؛ بریم سراغ درس بعدی.");
    }

    /**
     * Picks the first sentence of the lesson that suits the action. A first pass applies a strict
     * per-action test; review, speaking, shadowing and dictation then get a second pass with a
     * looser test. If nothing matches, the result is lessonStart.
     */
    public int recommendedStartGlobal(int action, int lessonStart, int lessonCount) {
        long now = System.currentTimeMillis();
        // In this pass, shadowing targets weak unmastered sentences with a shadow best below 70,
        // and dictation also accepts required-review sentences but skips mastered ones.
        for (int i = 0; i < lessonCount; i++) { int g = lessonStart + i; SentenceProfile p = sentenceProfile(g); if (action == ACTION_REVIEW && p.requiredReview && p.reviewActive && p.due <= now) return g; if (action == ACTION_LISTEN && p.listens == 0) return g; if (action == ACTION_PRACTICE && p.listens > 0 && p.validAttempts == 0) return g; if (action == ACTION_SHADOWING && (p.requiredReview || p.weakEvidence > 0) && !p.mastered && p.shadowBest < 70) return g; if (action == ACTION_DICTATE && !p.mastered && p.dictationExposures == 0 && (p.requiredReview || p.weakEvidence >= 2 || (p.tries >= 3 && p.best < 90) || p.best < 75)) return g; }
        // Falls back to any due active review, required or not.
        if (action == ACTION_REVIEW) { for (int i = 0; i < lessonCount; i++) { int g = lessonStart + i; SentenceProfile p = sentenceProfile(g); if (p.reviewActive && p.due <= now) return g; } }
        // Falls back to any weak or required unmastered sentence, even one that was never heard.
        if (action == ACTION_PRACTICE) { for (int i = 0; i < lessonCount; i++) { int g = lessonStart + i; SentenceProfile p = sentenceProfile(g); if ((p.requiredReview || p.weakEvidence > 0) && !p.mastered) return g; } }
        // The fallback uses the 75 shadow threshold from skillSnapshot's needsShadow rather than
        // the 70 of the first pass.
        if (action == ACTION_SHADOWING) { for (int i = 0; i < lessonCount; i++) { int g = lessonStart + i; SentenceProfile p = sentenceProfile(g); if (p.validAttempts > 0 && !p.mastered && p.shadowBest < 75) return g; } }
        // Uses the same dictation test as lessonGate, so it finds the sentences behind the gate's
        // dictation requirement.
        if (action == ACTION_DICTATE) { for (int i = 0; i < lessonCount; i++) { int g = lessonStart + i; SentenceProfile p = sentenceProfile(g); if (!sp.getBoolean(s(g, "lesson_remediated"), false) && p.dictationExposures == 0 && (p.weakEvidence >= 2 || (p.tries >= 3 && p.best < 90) || p.best < 75)) return g; } }
        return lessonStart;
    }

    /**
     * Single-sentence accessors that each rebuild a full profile from preferences.
     */
    public boolean isRequiredReview(int global) { return sentenceProfile(global).requiredReview; }
    public int reviewTier(int global) { return sentenceProfile(global).reviewTier; }
    public int reviewPriority(int global) { return sentenceProfile(global).reviewPriority; }
    /**
     * Counts over sentence numbers 1..installed, treating installed below 1 as 1. With dueOnly
     * false, required reviews due in the future count too.
     */
    public int requiredReviewCount(int installed, boolean dueOnly) { long now = System.currentTimeMillis(); int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (p.requiredReview && p.reviewActive && (!dueOnly || p.due <= now)) c++; } return c; }
    /**
     * Counts critical required sentences whether or not they are active or due.
     */
    public int criticalRequiredReviewCount(int installed) { int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (p.requiredReview && p.reviewPriority >= PRIORITY_CRITICAL) c++; } return c; }
    /**
     * A manual review flag makes a sentence required, so manual sentences are left out of the
     * scheduled counts.
     */
    public int scheduledReviewDueCount(int installed) { long now = System.currentTimeMillis(); int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (!p.requiredReview && p.reviewTier == REVIEW_SCHEDULED && p.reviewActive && p.due <= now) c++; } return c; }
    public int maintenanceReviewDueCount(int installed) { long now = System.currentTimeMillis(); int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (p.reviewTier == REVIEW_MAINTENANCE && p.reviewActive && p.due <= now) c++; } return c; }
    public int scheduledReviewFutureCount(int installed) { long now = System.currentTimeMillis(); int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (!p.requiredReview && p.reviewTier == REVIEW_SCHEDULED && p.reviewActive && p.due > now) c++; } return c; }

    /**
     * Picks up to five due reviews from sentences before the current lesson, at most up to
     * currentGlobal, for mixing into the current session. Required ones come first, and within
     * each group higher priority and then earlier due time. Chosen sentences are stamped, so a
     * repeat call within six hours skips them.
     */
    public int[] selectInterleavedReview(int currentLessonStart, int currentGlobal, int requestedCount) {
        int target = Math.max(0, Math.min(5, requestedCount));
        // Asking for 8 gives 5 and asking for 0 or less gives an empty array; a lesson starting at
        // sentence 1 has no earlier sentences.
        if (target == 0 || currentLessonStart <= 1) return new int[0];

        ArrayList<Integer> required = new ArrayList<>();
        ArrayList<Integer> scheduled = new ArrayList<>();
        long now = System.currentTimeMillis();
        long cooldown = 6L * HOUR;
        for (int g = 1; g < currentLessonStart && g <= currentGlobal; g++) {
            SentenceProfile p = sentenceProfile(g);
            if (!p.reviewActive || p.due > now) continue;
            long last = sp.getLong(s(g, "last_interleaved"), 0L);
            if (last > 0L && now - last < cooldown) continue;
            if (p.requiredReview) required.add(g);
            else scheduled.add(g);
        }
        // Rebuilds both profiles on every comparison, so sorting costs profile reads in proportion
        // to the number of comparisons.
        final Comparator<Integer> byUrgency = (a, b) -> {
            SentenceProfile pa = sentenceProfile(a);
            SentenceProfile pb = sentenceProfile(b);
            int priorityCompare = Integer.compare(pb.reviewPriority, pa.reviewPriority);
            if (priorityCompare != 0) return priorityCompare;
            return Long.compare(pa.due, pb.due);
        };
        Collections.sort(required, byUrgency);
        Collections.sort(scheduled, byUrgency);

        ArrayList<Integer> chosen = new ArrayList<>();
        for (Integer g : required) { if (chosen.size() >= target) break; chosen.add(g); }
        for (Integer g : scheduled) { if (chosen.size() >= target) break; chosen.add(g); }
        int[] out = new int[chosen.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = chosen.get(i);
            // Each chosen sentence gets its own apply, and this happens before the caller reviews
            // anything.
            sp.edit().putLong(s(out[i], "last_interleaved"), now).apply();
        }
        return out;
    }

    /**
     * Counts the score as review evidence, keeping the sentence's manual flag, then records when
     * and how it was scored in the interleaved review.
     */
    public void onInterleavedReviewResult(int global, int pct) {
        boolean manual = sp.getBoolean(s(global, "manual_review"), false);
        onReviewResult(global, pct, true, manual);
        sp.edit()
                .putLong(s(global, "last_interleaved_result"), System.currentTimeMillis())
                .putInt(s(global, "last_interleaved_score"), pct)
                .apply();
    }

    /**
     * Any unknown code, including 0, gets a generic label.
     */
    public String actionLabel(int action) { if (action == ACTION_LISTEN) return "Listen"; if (action == ACTION_PRACTICE) return "Practice"; if (action == ACTION_SHADOWING) return "Shadowing"; if (action == ACTION_DICTATE) return "Dictate"; if (action == ACTION_REVIEW) return "Review"; if (action == ACTION_ADVANCE) return "درس بعدی"; return "تمرین"; }

    /**
     * Lists each unmet gate condition on its own line, then the mastery figure or a hint to start
     * speaking. The stable target is recomputed with the same 90% rule as lessonGate, and trim
     * drops the trailing newline.
     */
    public String gateMessage(LessonGate gate) {
        if (gate.unlocked) return "همه تمرین‌های لازم این درس کامل شده و درس بعدی باز است.";
        StringBuilder sb = new StringBuilder();
        int unpracticed = Math.max(0, gate.total - gate.practiced);
        int stableTarget = (int) Math.ceil(gate.total * 0.90);
        int stableMissing = Math.max(0, stableTarget - gate.stable);
        if (unpracticed > 0) sb.append("○ ").append(unpracticed).append(" جمله هنوز تمرین Speaking نشده.\n");
        if (gate.weakPending > 0) sb.append("○ ").append(gate.weakPending).append(" جمله به مرور هدفمند نیاز دارند.\n");
        if (gate.practiced > 0 && gate.avgBest < 88) sb.append("○ دقت گفتار ").append(gate.avgBest).append("٪ است؛ هدف حداقل ۸۸٪ است.\n");
        if (stableMissing > 0) sb.append("○ ").append(stableMissing).append(" جمله دیگر باید به عملکرد پایدار برسند.\n");
        if (gate.dictationRequired > 0) sb.append("○ ").append(gate.dictationRequired).append(" جمله دیکته هدفمند لازم دارند.\n");
        if (gate.practiced <= 0) sb.append("تسلط هنوز ارزیابی نشده؛ اول چند جمله را Speaking کن.");
        else sb.append("تسلط فعلی: ").append(gate.masteryPct).append("٪");
        return sb.toString().trim();
    }
    /**
     * Weak counts unmastered sentences with any weak evidence; the three activity figures come
     * from the per-day counters.
     */
    public ProgressSnapshot progressSnapshot(int installed) { long now = System.currentTimeMillis(); int mastered = 0, weak = 0, due = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (p.mastered) mastered++; if (p.weakEvidence > 0 && !p.mastered) weak++; if (p.reviewActive && p.due <= now) due++; } return new ProgressSnapshot(activeDaysLast7(), attemptsLast7(), reviewsLast7(), mastered, weak, due); }
    public int dueReviewCount(int installed) { long now = System.currentTimeMillis(); int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) { SentenceProfile p = sentenceProfile(g); if (p.reviewActive && p.due <= now) c++; } return c; }
    /**
     * These totals rebuild every profile from 1 to installed; shadowedTotal counts any sentence
     * with a shadow best above 0.
     */
    public int practicedTotal(int installed) { int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) if (sentenceProfile(g).practiced) c++; return c; }
    public int dictatedTotal(int installed) { int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) if (sentenceProfile(g).dictationExposures > 0) c++; return c; }
    public int shadowedTotal(int installed) { int c = 0; for (int g = 1; g <= Math.max(1, installed); g++) if (sentenceProfile(g).shadowBest > 0) c++; return c; }

    /**
     * Reads the stored state directly without building a profile.
     */
    public int stateFor(int global) { return sp.getInt(s(global, "coach_state"), NEW); }
    /**
     * Builds the whole lesson gate just to return its weak count.
     */
    public int weakPendingCount(int lessonStart, int lessonCount) { return lessonGate(lessonStart, lessonCount).weakPending; }

    /**
     * Checks today and the six calendar days before it in the default time zone. A day counts as
     * active only with speaking attempts or reviews; listens, shadowing and dictation do not
     * count.
     */
    public int activeDaysLast7() { int d = 0; Calendar c = Calendar.getInstance(); for (int i = 0; i < 7; i++) { String day = dayKey(c); if (sp.getInt("day_" + day + "_attempts", 0) + sp.getInt("day_" + day + "_reviews", 0) > 0) d++; c.add(Calendar.DAY_OF_YEAR, -1); } return d; }
    public int attemptsLast7() { int t = 0; Calendar c = Calendar.getInstance(); for (int i = 0; i < 7; i++) { t += sp.getInt("day_" + dayKey(c) + "_attempts", 0); c.add(Calendar.DAY_OF_YEAR, -1); } return t; }
    public int reviewsLast7() { int t = 0; Calendar c = Calendar.getInstance(); for (int i = 0; i < 7; i++) { t += sp.getInt("day_" + dayKey(c) + "_reviews", 0); c.add(Calendar.DAY_OF_YEAR, -1); } return t; }

    /**
     * Example: s(12, "best") gives "s12_best"; every per-sentence key in this class goes through
     * here.
     */
    private String s(int global, String suffix) { return "s" + global + "_" + suffix; }
    /**
     * Read-modify-write with its own apply, so each event adds delta to today's counter key.
     */
    private void incrementDaily(String key, int delta) { String full = "day_" + dayKey(Calendar.getInstance()) + "_" + key; sp.edit().putInt(full, sp.getInt(full, 0) + delta).apply(); }
    /**
     * Locale.US keeps the digits ASCII, so keys match across device languages. Calendar months
     * start at 0, hence the +1 for an eight-digit year-month-day key.
     */
    private String dayKey(Calendar c) { return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)); }

    /**
     * Immutable snapshot built only by sentenceProfile. first is -1 when no first score exists,
     * due is Long.MAX_VALUE when none is stored, and masteryPct holds the weighted index rather
     * than a stored value.
     */
    public static final class SentenceProfile {
        public final int global;
        public final int state;
        public final int leitnerBox;
        public final int tries;
        public final int first;
        public final int best;
        public final int ema;
        public final int weakEvidence;
        public final int delayedSuccess;
        public final int masteryPct;
        public final int validAttempts;
        public final int listens;
        public final int shadowBest;
        public final int dictationExposures;
        public final int reviewTier;
        public final int reviewPriority;
        public final int dictationImprovement;
        public final int shadowImprovement;
        public final boolean practiced;
        public final boolean mastered;
        public final boolean reviewActive;
        public final boolean requiredReview;
        public final long due;
        public final long lastReview;
        SentenceProfile(int global, int state, int leitnerBox, int tries, int first, int best, int ema,
                        int weakEvidence, int delayedSuccess, int masteryPct, int validAttempts, int listens, int shadowBest,
                        int dictationExposures, int reviewTier, int reviewPriority, int dictationImprovement, int shadowImprovement,
                        boolean practiced, boolean mastered, boolean reviewActive, boolean requiredReview, long due, long lastReview) {
            this.global = global; this.state = state; this.leitnerBox = leitnerBox; this.tries = tries; this.first = first; this.best = best;
            this.ema = ema; this.weakEvidence = weakEvidence; this.delayedSuccess = delayedSuccess; this.masteryPct = masteryPct; this.validAttempts = validAttempts;
            this.listens = listens; this.shadowBest = shadowBest; this.dictationExposures = dictationExposures; this.reviewTier = reviewTier;
            this.reviewPriority = reviewPriority; this.dictationImprovement = dictationImprovement; this.shadowImprovement = shadowImprovement;
            this.practiced = practiced; this.mastered = mastered; this.reviewActive = reviewActive; this.requiredReview = requiredReview;
            this.due = due; this.lastReview = lastReview;
        }
    }

    /**
     * Result of lessonGate: firstStrong counts first scores of 85 or more, weakPending counts
     * unresolved weak sentences, and dictationRequired counts weak sentences never dictated.
     * dueReviews is reported but does not block unlocking.
     */
    public static final class LessonGate {
        public final boolean unlocked;
        public final int practiced; public final int total; public final int avgBest; public final int avgFirst; public final int firstStrong;
        public final int weakPending; public final int dueReviews; public final int criticalRequired; public final int stable;
        public final int verified; public final int masteryPct; public final int dictated; public final int dictationRequired;
        LessonGate(boolean unlocked, int practiced, int total, int avgBest, int avgFirst, int firstStrong,
                   int weakPending, int dueReviews, int criticalRequired, int stable, int verified, int masteryPct,
                   int dictated, int dictationRequired) {
            this.unlocked = unlocked; this.practiced = practiced; this.total = total; this.avgBest = avgBest; this.avgFirst = avgFirst;
            this.firstStrong = firstStrong; this.weakPending = weakPending; this.dueReviews = dueReviews; this.criticalRequired = criticalRequired;
            this.stable = stable; this.verified = verified; this.masteryPct = masteryPct; this.dictated = dictated; this.dictationRequired = dictationRequired;
        }
    }

    /**
     * Per-lesson counts from skillSnapshot. The three weakNeed counts split weak sentences by
     * their next support step, and the three due buckets add up to dueReviews.
     */
    public static final class SkillSnapshot {
        public final int total; public final int listened; public final int readyForSpeech; public final int spoken; public final int spokenStrong;
        public final int needsShadow; public final int shadowStrong; public final int weakNeedShadow; public final int weakNeedDictation;
        public final int weakNeedPractice; public final int dictated; public final int dueReviews;
        public final int requiredDue; public final int scheduledDue; public final int maintenanceDue;
        public final int unlistened;
        SkillSnapshot(int total, int listened, int readyForSpeech, int spoken, int spokenStrong,
                      int needsShadow, int shadowStrong, int weakNeedShadow, int weakNeedDictation,
                      int weakNeedPractice, int dictated, int dueReviews,
                      int requiredDue, int scheduledDue, int maintenanceDue,
                      int unlistened) {
            this.total = total; this.listened = listened; this.readyForSpeech = readyForSpeech; this.spoken = spoken; this.spokenStrong = spokenStrong;
            this.needsShadow = needsShadow; this.shadowStrong = shadowStrong; this.weakNeedShadow = weakNeedShadow;
            this.weakNeedDictation = weakNeedDictation;
            this.weakNeedPractice = weakNeedPractice; this.dictated = dictated; this.dueReviews = dueReviews;
            this.requiredDue = requiredDue; this.scheduledDue = scheduledDue;
            this.maintenanceDue = maintenanceDue;
            this.unlistened = unlistened;
        }
    }

    /**
     * One recommended step plus a follow-up, each an action code and count. stageNumber of
     * stageCount places the step in the five-stage sequence, and lessonReady is true only for the
     * advance plans.
     */
    public static final class DailyPlan {
        public final int primaryAction; public final int primaryCount; public final int secondaryAction; public final int secondaryCount;
        public final int minutes; public final boolean lessonReady;
        public final String headline; public final String reason;
        public final int stageNumber; public final int stageCount; public final String skillName;
        public final String successTarget; public final String coachMessage;
        DailyPlan(int primaryAction, int primaryCount, int secondaryAction, int secondaryCount, int minutes, boolean lessonReady,
                  String headline, String reason, int stageNumber, int stageCount, String skillName, String successTarget,
                  String coachMessage) {
            this.primaryAction = primaryAction; this.primaryCount = primaryCount; this.secondaryAction = secondaryAction;
            this.secondaryCount = secondaryCount; this.minutes = minutes; this.lessonReady = lessonReady;
            this.headline = headline; this.reason = reason; this.stageNumber = stageNumber; this.stageCount = stageCount;
            this.skillName = skillName; this.successTarget = successTarget; this.coachMessage = coachMessage;
        }
    }

    /**
     * Seven-day activity figures plus whole-course mastered, weak and due counts from
     * progressSnapshot.
     */
    public static final class ProgressSnapshot {
        public final int activeDays7; public final int attempts7; public final int reviews7; public final int masteredTotal; public final int weakTotal; public final int dueTotal;
        ProgressSnapshot(int activeDays7, int attempts7, int reviews7, int masteredTotal, int weakTotal, int dueTotal) {
            this.activeDays7 = activeDays7; this.attempts7 = attempts7; this.reviews7 = reviews7; this.masteredTotal = masteredTotal; this.weakTotal = weakTotal; this.dueTotal = dueTotal;
        }
    }
}
