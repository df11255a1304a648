/*
 * Builds a JSON object describing this installation's identity, current plan and account, plus its
 * learning activity: first and last event times, total active minutes, 7-day counts, sentence
 * totals, review backlog and the current week's planned versus active minutes and day outcomes.
 * The values come from study plan, coaching and analytics engines created anew on each call, and
 * the object is returned even when gathering fails partway.
 */
package com.jaltavik.english11000;

import android.content.Context;

import org.json.JSONObject;

public final class RefundEvidence {
    private RefundEvidence() {}

    public static JSONObject snapshot(Context context) {
        JSONObject o = new JSONObject();
        try {
            StudyPlanEngine planEngine = new StudyPlanEngine(context);
            CoachingEngine coach = new CoachingEngine(context);
            LearningAnalytics analytics = new LearningAnalytics(context);
            StudyPlanEngine.WeekSnapshot week = planEngine.currentWeek();
            // Per-sentence totals scan at least 500 items, or 50 per lesson up to the plan's
            // highest lesson when that is larger; a highest lesson of 20 gives 1000.
            int maxItems = Math.max(500,
                    ContentPackManager.maxLessonForPlan(context) * 50);
            CoachingEngine.ProgressSnapshot progress = coach.progressSnapshot(maxItems);
            o.put("installation_id", analytics.installationId());
            o.put("plan", EntitlementManager.currentPlan(context));
            o.put("account_id", EntitlementManager.accountId(context));
            o.put("first_learning_event_at", analytics.firstEventAt());
            o.put("last_learning_event_at", analytics.lastEventAt());
            o.put("active_learning_minutes_total", planEngine.totalActiveLearningMinutes());
            o.put("active_days_7", progress.activeDays7);
            o.put("speaking_attempts_7", progress.attempts7);
            o.put("reviews_7", progress.reviews7);
            o.put("mastered_sentences", progress.masteredTotal);
            o.put("weak_sentences", progress.weakTotal);
            o.put("practiced_sentences", coach.practicedTotal(maxItems));
            o.put("dictated_sentences", coach.dictatedTotal(maxItems));
            o.put("shadowed_sentences", coach.shadowedTotal(maxItems));
            o.put("required_review_due", coach.requiredReviewCount(maxItems, true));
            o.put("critical_required_review", coach.criticalRequiredReviewCount(maxItems));
            o.put("week_planned_minutes", week.plannedMinutes);
            o.put("week_active_minutes", week.activeMinutes);
            o.put("week_adherence_percent", week.adherencePercent);
            o.put("week_met_days", week.metDays);
            o.put("week_exceeded_days", week.exceededDays);
            o.put("week_partial_days", week.partialDays);
            o.put("week_missed_days", week.missedDays);
        } catch (Exception ignored) {}
        return o;
    }
}
