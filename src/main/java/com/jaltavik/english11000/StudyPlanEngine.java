/*
 * Keeps a per-day study ledger in one private SharedPreferences file, under keys of the form
 * day_<yyyyMMdd>_..., and turns it into read-only day, week and recovery snapshots. Learning
 * interactions credit the gaps between successive events to one counter, and measured durations
 * add to a second counter; a day's active time is the larger of the two. snapshotFor combines that
 * time with the weekday plan from PlannerScheduler and any per-day goal override to derive goal,
 * percent and status. currentWeek runs snapshotFor over a Saturday-to-Friday week, and
 * recoveryPlan and applyRecoveryPlan spread missed minutes over the remaining planned days as goal
 * overrides. Task targets and a comma-separated path order track the tasks issued today.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Persistent personal study-plan domain model.
 *
 * It is UI-free: activities ask for immutable snapshots and append measured
 * learning activity here, so all screens share the same daily active-study
 * ledger. Counted gaps between learning interactions are capped.
 */
public final class StudyPlanEngine {
    private static final String PREFS = "learning";
    /**
     * Gaps shorter than two seconds between learning events add nothing, so rapid repeated
     * callbacks are not counted as study time.
     */
    private static final long MIN_EVENT_GAP_MS = 2_000L;
    /**
     * Credit for a single gap is capped at 90 seconds; gaps longer than three minutes earn nothing
     * at all.
     */
    private static final long MAX_COUNTED_GAP_MS = 90_000L;
    /**
     * Bounds used by clampGoal and snapshotFor for daily and per-day goals; the weekly goal is
     * capped at seven times the maximum, 3360 minutes.
     */
    public static final int MIN_GOAL_MINUTES = 10;
    public static final int MAX_GOAL_MINUTES = 480;

    /**
     * snapshotFor assigns these codes, checking in the order REST, EXCEEDED, MET, PARTIAL, MISSED,
     * PLANNED.
     */
    public static final int STATUS_REST = 0;
    public static final int STATUS_PLANNED = 1;
    public static final int STATUS_PARTIAL = 2;
    public static final int STATUS_MET = 3;
    public static final int STATUS_EXCEEDED = 4;
    public static final int STATUS_MISSED = 5;

    private final Context app;
    private final SharedPreferences sp;

    /**
     * Keeps the application context rather than the caller's, and runs the one-time cleanup on
     * each construction; the cleanup does nothing once its flag is stored.
     */
    public StudyPlanEngine(Context context) {
        app = context.getApplicationContext();
        sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migrateLegacyFixedBatchTargets();
    }

    /** One-time migration that clears today's legacy fixed batch targets and path state. */
    private void migrateLegacyFixedBatchTargets() {
        // The flag is written in the same edit as the removals. Only keys for the current day are
        // cleared, so earlier days keep their stored values.
        if (sp.getBoolean("rc11_evidence_plan_migrated", false)) return;
        String today = dayKey(System.currentTimeMillis());
        SharedPreferences.Editor editor = sp.edit();
        // Task indices 1 to 6 lose both their target and their issue-time baseline for today.
        for (int i = 1; i <= 6; i++) {
            editor.remove("day_" + today + "_task_target_" + i)
                    .remove("day_" + today + "_task_issued_at_done_" + i);
        }
        editor.remove("day_" + today + "_path_order")
                .remove("day_" + today + "_path_visual_index")
                .remove("day_" + today + "_path_replay_from")
                .remove("day_" + today + "_path_replay_to")
                .remove("day_" + today + "_path_signature")
                .putBoolean("rc11_evidence_plan_migrated", true)
                .apply();
    }

    /**
     * The stored value is clamped again on read, so anything outside 10..480 comes back as the
     * nearest bound. The default is 30.
     */
    public int dailyGoalMinutes() {
        return clampGoal(sp.getInt("daily_goal_minutes", 30));
    }

    public void setDailyGoalMinutes(int minutes) {
        sp.edit().putInt("daily_goal_minutes", clampGoal(minutes)).apply();
    }

    /**
     * An explicit positive weekly goal takes precedence, capped at 3360. Otherwise the daily goal
     * is multiplied by the number of enabled reminder days, with a minimum of one day; for
     * example, 30 minutes and 5 enabled days gives 150.
     */
    public int weeklyGoalMinutes() {
        int explicit = sp.getInt("weekly_goal_minutes", 0);
        if (explicit > 0) return Math.min(MAX_GOAL_MINUTES * 7, explicit);
        int reminderDays = Math.max(1, PlannerScheduler.enabledCount(app));
        return dailyGoalMinutes() * reminderDays;
    }

    public void setWeeklyGoalMinutes(int minutes) {
        // A zero or negative input is stored as 0, which makes weeklyGoalMinutes fall back to the
        // derived value.
        sp.edit().putInt("weekly_goal_minutes", Math.max(0, Math.min(MAX_GOAL_MINUTES * 7, minutes))).apply();
    }

    /**
     * Credits the time since the previous learning event, but only when that event was on the same
     * calendar day. For example, events at 10:00:00 and 10:01:10 add 70 000 ms. A next event 2.5
     * minutes later adds 90 000 ms because of the cap. A pause of 4 minutes adds nothing.
     */
    public void recordLearningInteraction(String action, long now) {
        if (!isLearningAction(action)) return;
        String key = dayKey(now);
        long previousAt = sp.getLong("plan_last_learning_event_at", 0L);
        long counted = 0L;
        if (key.equals(sp.getString("plan_last_learning_event_day", ""))
                && previousAt > 0L) {
            long gap = now - previousAt;
            // A negative gap, caused by a clock moving back, falls below the minimum and is
            // ignored.
            if (gap >= MIN_EVENT_GAP_MS && gap <= 3 * 60_000L) {
                counted = Math.min(gap, MAX_COUNTED_GAP_MS);
            }
        }
        // The reference time and day are updated even when nothing is credited, so every accepted
        // event starts a new gap.
        SharedPreferences.Editor editor = sp.edit()
                .putLong("plan_last_learning_event_at", now)
                .putString("plan_last_learning_event_day", key);
        if (counted > 0L) {
            editor.putLong("day_" + key + "_active_ms",
                    sp.getLong("day_" + key + "_active_ms", 0L) + counted);
        }
        editor.putLong("day_" + key + "_last_learning_at", now).apply();
    }

    /**
     * Adds a measured duration in milliseconds, capped at eight hours. The
     * per-source timestamp ignores duplicate callbacks arriving within a second.
     */
    public void addMeasuredDuration(String source, long durationMs, long now) {
        // Zero or negative durations are ignored. Larger values are capped at 28 800 000 ms, which
        // is eight hours.
        if (durationMs <= 0L) return;
        long normalized = durationMs > 8L * 60L * 60L * 1000L
                ? 8L * 60L * 60L * 1000L
                : durationMs;
        // The whole duration is booked to the day containing now, even if it began the previous
        // evening.
        String key = dayKey(now);
        String eventSource = "plan_measured_" + source + "_at";
        long last = sp.getLong(eventSource, 0L);
        // Math.abs also rejects a call stamped up to a second earlier. A rejected call does not
        // refresh the stored timestamp.
        if (last > 0L && Math.abs(now - last) < 1_000L) return;
        sp.edit()
                .putLong("day_" + key + "_measured_ms",
                        sp.getLong("day_" + key + "_measured_ms", 0L) + normalized)
                .putLong(eventSource, now)
                .apply();
    }

    /**
     * Counts a completed speaking exercise once per day; the per-index marker
     * keeps repeated callbacks idempotent.
     */
    public void recordSpeakingSentenceCompleted(int index) {
        // Indices of zero or below are ignored.
        if (index <= 0) return;
        String key = dayKey(System.currentTimeMillis());
        String marker = "day_" + key + "_speaking_done_" + index;
        if (sp.getBoolean(marker, false)) return;
        String countKey = "day_" + key + "_speaking_completed";
        int base;
        // contains separates "never counted today" from a stored zero. Example: with 3 attempts
        // and 5 speaking and no count yet, the first completion stores 6.
        if (sp.contains(countKey)) {
            base = sp.getInt(countKey, 0);
        } else {
            // Seed from the older daily counters on the first completion of the day.
            base = Math.max(sp.getInt("day_" + key + "_attempts", 0),
                    sp.getInt("day_" + key + "_speaking", 0));
        }
        // The marker and the new count go in one edit, so a completed index is never counted
        // twice.
        sp.edit().putBoolean(marker, true).putInt(countKey, base + 1).apply();
    }

    /**
     * Any millisecond within the day works, because only its day key is used. The two ledgers are
     * alternative measures of the same time, so the larger one is returned, not the sum; for
     * example, 20 minutes of interaction and 25 minutes measured give 25.
     */
    public long activeLearningMs(long dayStart) {
        String key = dayKey(dayStart);
        long interactionMs = sp.getLong("day_" + key + "_active_ms", 0L);
        long measuredMs = sp.getLong("day_" + key + "_measured_ms", 0L);
        return Math.max(interactionMs, measuredMs);
    }

    /**
     * todayOpen is true, so today itself is never reported as MISSED.
     */
    public DaySnapshot today() { return snapshotFor(Calendar.getInstance(), true); }

    /**
     * Retains the day's original work requirement for one task. The target and
     * the baseline are stored when the task is first issued and are not
     * rewritten afterwards; the task is also appended to today's path order.
     */
    public int ensureTodayTaskTarget(int index, int generatedNewWords,
                                     int carryOverWords) {
        // With no new words, this returns the stored target, or 0 if none, and writes nothing. On
        // first issue, the target is generated plus carry-over and the baseline is the carry-over;
        // for example, 8 new and 4 carried words give target 12 and baseline 4. Later calls keep
        // the stored target whatever counts they pass.
        DaySnapshot day = today();
        int safeIndex = Math.max(0, index);
        String targetKey = "day_" + day.key + "_task_target_" + safeIndex;
        String baselineKey = "day_" + day.key + "_task_issued_at_done_" + safeIndex;
        int target = Math.max(0, sp.getInt(targetKey, 0));
        // -1 stands for "no baseline stored".
        int baseline = Math.max(-1, sp.getInt(baselineKey, -1));
        int generated = Math.max(0, generatedNewWords);
        int carryOver = Math.max(0, carryOverWords);
        if (generated <= 0) return target;
        if (target <= 0) {
            target = generated + carryOver;
            baseline = carryOver;
        }
        SharedPreferences.Editor editor = sp.edit();
        // The target is written only when it changed. The baseline is rewritten on each call with
        // the value it already has.
        if (target != sp.getInt(targetKey, 0)) editor.putInt(targetKey, target);
        editor.putInt(baselineKey, baseline).apply();
        // The task index also becomes a path action; index 0 is not added, because
        // ensureTodayPathAction ignores non-positive values.
        ensureTodayPathAction(safeIndex);
        return target;
    }

    /**
     * Returns 0 for a task not issued today.
     */
    public int todayTaskTarget(int index) {
        DaySnapshot day = today();
        return Math.max(0, sp.getInt(
                "day_" + day.key + "_task_target_" + Math.max(0, index), 0));
    }

    /** Baseline count stored when this day's task was first issued. */
    public int todayTaskBaseline(int index) {
        // Returns 0 when no baseline is stored, unlike the -1 used inside ensureTodayTaskTarget.
        DaySnapshot day = today();
        return Math.max(0, sp.getInt(
                "day_" + day.key + "_task_issued_at_done_" + Math.max(0, index), 0));
    }

    /** Appends an action to today's comma-separated path order if it is not already present. */
    public void ensureTodayPathAction(int action) {
        // Order of first insertion is kept. Duplicates, non-positive values and unparsable entries
        // are dropped while reading.
        if (action <= 0) return;
        String key = "day_" + today().key + "_path_order";
        String existing = sp.getString(key, "");
        ArrayList<Integer> actions = new ArrayList<>();
        if (existing != null && !existing.trim().isEmpty()) {
            for (String part : existing.split(",")) {
                try {
                    int saved = Integer.parseInt(part.trim());
                    if (saved > 0 && !actions.contains(saved)) actions.add(saved);
                } catch (Exception ignored) {}
            }
        }
        // Storage is rewritten only when the action is new, so a stored string with junk entries
        // is cleaned only at that point.
        if (!actions.contains(action)) {
            actions.add(action);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < actions.size(); i++) {
                if (i > 0) builder.append(',');
                builder.append(actions.get(i));
            }
            sp.edit().putString(key, builder.toString()).apply();
        }
    }

    /**
     * Parses the same format into a new list, so changing the returned list does not change
     * storage.
     */
    public ArrayList<Integer> todayPathOrder() {
        String key = "day_" + today().key + "_path_order";
        String existing = sp.getString(key, "");
        ArrayList<Integer> actions = new ArrayList<>();
        if (existing == null || existing.trim().isEmpty()) return actions;
        for (String part : existing.split(",")) {
            try {
                int action = Integer.parseInt(part.trim());
                if (action > 0 && !actions.contains(action)) actions.add(action);
            } catch (Exception ignored) {}
        }
        return actions;
    }

    /**
     * Removes every action after the given one from today's path order,
     * together with their stored targets and baselines.
     */
    public void truncateTodayPathAfterAction(int action) {
        // Example: with order 3,1,5,2 and action 1, the order becomes 3,1 and the targets and
        // baselines of 5 and 2 are removed. Nothing changes if the action is absent or already
        // last.
        if (action <= 0) return;
        DaySnapshot day = today();
        ArrayList<Integer> actions = todayPathOrder();
        int index = actions.indexOf(action);
        if (index < 0 || index >= actions.size() - 1) return;
        SharedPreferences.Editor editor = sp.edit();
        for (int i = index + 1; i < actions.size(); i++) {
            int removed = actions.get(i);
            // Path actions double as task indices here, matching the indices ensureTodayTaskTarget
            // appends.
            editor.remove("day_" + day.key + "_task_target_" + removed)
                    .remove("day_" + day.key + "_task_issued_at_done_" + removed);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= index; i++) {
            if (i > 0) builder.append(',');
            builder.append(actions.get(i));
        }
        editor.putString("day_" + day.key + "_path_order", builder.toString())
                .apply();
    }

    /**
     * These path accessors take the day key as a string. The one-time cleanup removes the same
     * keys for its current day.
     */
    public int pathVisualIndex(String dayKey) {
        return Math.max(0, sp.getInt("day_" + dayKey + "_path_visual_index", 0));
    }

    /**
     * Tells a stored 0 apart from a value never written.
     */
    public boolean hasPathVisualIndex(String dayKey) {
        return sp.contains("day_" + dayKey + "_path_visual_index");
    }

    public void setPathVisualIndex(String dayKey, int completedIndex) {
        sp.edit().putInt("day_" + dayKey + "_path_visual_index",
                Math.max(0, completedIndex)).apply();
    }

    /**
     * The fallback is used only when nothing is stored. Both the fallback and the stored value are
     * floored at 0.
     */
    public int pathReplayFromIndex(String dayKey, int fallback) {
        return Math.max(0, sp.getInt("day_" + dayKey + "_path_replay_from",
                Math.max(0, fallback)));
    }

    public int pathReplayToIndex(String dayKey, int fallback) {
        return Math.max(0, sp.getInt("day_" + dayKey + "_path_replay_to",
                Math.max(0, fallback)));
    }

    /**
     * Both ends are written in one edit, so they are stored together.
     */
    public void setPathReplayTransition(String dayKey, int fromIndex, int toIndex) {
        sp.edit()
                .putInt("day_" + dayKey + "_path_replay_from", Math.max(0, fromIndex))
                .putInt("day_" + dayKey + "_path_replay_to", Math.max(0, toIndex))
                .apply();
    }

    public String pathSignature(String dayKey) {
        return sp.getString("day_" + dayKey + "_path_signature", "");
    }

    public void setPathSignature(String dayKey, String signature) {
        // null is stored as an empty string, matching the default on read.
        sp.edit().putString("day_" + dayKey + "_path_signature",
                signature == null ? "" : signature).apply();
    }

    public DaySnapshot snapshotFor(Calendar calendar, boolean todayOpen) {
        // Works on a clone, so the caller's calendar keeps its time.
        Calendar copy = (Calendar) calendar.clone();
        normalizeDay(copy);
        long dayStart = copy.getTimeInMillis();
        String key = dayKey(dayStart);
        int weekday = plannerIndexFor(copy.get(Calendar.DAY_OF_WEEK));
        boolean noDayEnabled = PlannerScheduler.enabledCount(app) == 0;
        // When no weekday is enabled at all, every day counts as planned and uses the daily goal.
        boolean planned = noDayEnabled || PlannerScheduler.isEnabled(app, weekday);
        int defaultGoal = planned
                ? (noDayEnabled ? dailyGoalMinutes()
                : PlannerScheduler.dayGoalMinutes(app, weekday, dailyGoalMinutes()))
                : 0;
        // A per-day override, such as one written by applyRecoveryPlan, replaces the weekday goal.
        // The result is clamped to 10..480, and rest days get 0.
        int goal = planned
                ? Math.max(MIN_GOAL_MINUTES, Math.min(MAX_GOAL_MINUTES,
                sp.getInt("day_" + key + "_goal_override", defaultGoal)))
                : 0;
        // Minutes are rounded down, so 59 999 ms counts as 0.
        int active = (int) Math.min(Integer.MAX_VALUE, activeLearningMs(dayStart) / 60_000L);
        // Example: 45 active minutes against a goal of 30 gives 150, with a cap of 999. On a rest
        // day the value is 100 if there was any activity and 0 otherwise.
        int percent = goal <= 0 ? (active > 0 ? 100 : 0)
                : Math.min(999, Math.round(active * 100f / Math.max(1, goal)));
        int remaining = Math.max(0, goal - active);
        int status;
        long todayStart = startOfToday();
        // The order of checks matters. With a goal of 30, 31 minutes is EXCEEDED and exactly 30 is
        // MET. A past planned day with no activity is MISSED, and so is today when todayOpen is
        // false; later days stay PLANNED.
        if (!planned) status = STATUS_REST;
        else if (active > goal) status = STATUS_EXCEEDED;
        else if (active >= goal) status = STATUS_MET;
        else if (active > 0) status = STATUS_PARTIAL;
        else if (dayStart < todayStart || (!todayOpen && dayStart <= todayStart)) status = STATUS_MISSED;
        else status = STATUS_PLANNED;
        // Uses the same fallback counters as recordSpeakingSentenceCompleted, so the value shown
        // matches the seed it would use.
        int speaking = sp.contains("day_" + key + "_speaking_completed")
                ? sp.getInt("day_" + key + "_speaking_completed", 0)
                : Math.max(sp.getInt("day_" + key + "_attempts", 0),
                        sp.getInt("day_" + key + "_speaking", 0));
        return new DaySnapshot(dayStart, key, planned, goal, active, remaining, status, percent,
                speaking, sp.getInt("day_" + key + "_reviews", 0),
                sp.getInt("day_" + key + "_shadowing", 0),
                sp.getInt("day_" + key + "_dictation", 0),
                sp.getInt("day_" + key + "_listens", 0));
    }

    public WeekSnapshot currentWeek() {
        Calendar today = Calendar.getInstance();
        normalizeDay(today);
        Calendar week = (Calendar) today.clone();
        while (week.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) week.add(Calendar.DAY_OF_YEAR, -1);
        DaySnapshot[] days = new DaySnapshot[7];
        int plannedMinutes = 0, activeMinutes = 0, plannedDays = 0, met = 0, exceeded = 0, partial = 0, missed = 0;
        for (int i = 0; i < days.length; i++) {
            Calendar day = (Calendar) week.clone();
            day.add(Calendar.DAY_OF_YEAR, i);
            days[i] = snapshotFor(day, true);
            if (days[i].planned) {
                plannedMinutes += days[i].goalMinutes;
                plannedDays++;
            }
            // Activity on rest days is included, so study on unplanned days raises adherence.
            activeMinutes += days[i].activeMinutes;
            if (days[i].status == STATUS_MET) met++;
            else if (days[i].status == STATUS_EXCEEDED) exceeded++;
            else if (days[i].status == STATUS_PARTIAL) partial++;
            else if (days[i].status == STATUS_MISSED) missed++;
        }
        // Example: 120 active minutes against 150 planned gives 80, with a cap of 200. The result
        // is 0 when nothing is planned.
        int adherence = plannedMinutes > 0
                ? Math.min(200, Math.round(activeMinutes * 100f / plannedMinutes))
                : 0;
        return new WeekSnapshot(days, plannedMinutes, activeMinutes, plannedDays,
                met, exceeded, partial, missed, adherence);
    }

    /**
     * Converts missed planned minutes of the current week into a daily increase
     * for the remaining planned days of the week.
     */
    public RecoveryPlan recoveryPlan() {
        // Returns an empty plan once a plan has been applied today.
        String today = dayKey(System.currentTimeMillis());
        if (today.equals(sp.getString("last_recovery_plan_applied_day", "")))
            return new RecoveryPlan(0, 0, 0, 0);
        WeekSnapshot week = currentWeek();
        long todayStart = startOfToday();
        int missed = 0, futurePlanned = 0;
        for (DaySnapshot day : week.days) {
            if (!day.planned) continue;
            // Only planned days before today add missed minutes. Today is neither past nor future,
            // so it adds nothing. Goals already include any earlier overrides.
            if (day.dayStart < todayStart) missed += Math.max(0, day.goalMinutes - day.activeMinutes);
            else if (day.dayStart > todayStart) futurePlanned++;
        }
        if (missed <= 0 || futurePlanned <= 0) {
            // With nothing missed or no planned day left, extraPerDay is 0, so available() is
            // false and every missed minute remains.
            return new RecoveryPlan(missed, futurePlanned, 0, missed);
        }
        // The soft cap is 30% of the daily goal, rounded up and kept within 10..45. For a goal of
        // 30: ceil(9) becomes 10.
        int softCap = Math.min(45,
                Math.max(10, (int) Math.ceil(dailyGoalMinutes() * 0.30)));
        // Example with a cap of 10: 50 missed minutes over 3 days gives min(50, 30)/3 = 10 extra
        // each and 20 remaining. 20 missed minutes gives ceil(20/3) = 7 each and 0 remaining.
        int extra = (int) Math.ceil(Math.min(missed, softCap * futurePlanned) / (double) futurePlanned);
        extra = Math.min(softCap, extra);
        int remaining = Math.max(0, missed - extra * futurePlanned);
        return new RecoveryPlan(missed, futurePlanned, extra, remaining);
    }

    public void applyRecoveryPlan() {
        // The plan is recomputed here, so a second call on the same day gets an empty plan and
        // returns.
        RecoveryPlan plan = recoveryPlan();
        if (!plan.available()) return;
        Calendar today = Calendar.getInstance();
        normalizeDay(today);
        Calendar week = (Calendar) today.clone();
        while (week.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) week.add(Calendar.DAY_OF_YEAR, -1);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < 7; i++) {
            Calendar day = (Calendar) week.clone();
            day.add(Calendar.DAY_OF_YEAR, i);
            // Only days strictly after today get an override.
            if (day.getTimeInMillis() <= today.getTimeInMillis()) continue;
            DaySnapshot snapshot = snapshotFor(day, true);
            if (!snapshot.planned) continue;
            // The extra minutes add to the current goal, which may already hold an earlier
            // override, and are capped at 480.
            int adjusted = Math.min(MAX_GOAL_MINUTES, snapshot.goalMinutes + plan.extraPerDay);
            editor.putInt("day_" + snapshot.key + "_goal_override", adjusted);
        }
        // Storing today's key is what makes recoveryPlan return empty for the rest of the day.
        editor.putLong("last_recovery_plan_applied_at", System.currentTimeMillis())
                .putInt("last_recovery_extra_per_day", plan.extraPerDay)
                .putString("last_recovery_plan_applied_day", dayKey(System.currentTimeMillis()))
                .apply();
        PlannerScheduler.scheduleNext(app);
    }

    /** Short status message describing today's plan progress. */
    public String todayMessage() {
        // Picks the user-facing text from the same branches as the status: rest day with or
        // without activity, exceeded with extra minutes, met, partial with remaining minutes, or
        // not yet started with the goal.
        DaySnapshot today = today();
        if (!today.planned) {
            if (today.activeMinutes > 0) {
                return "امروز روز استراحت برنامه‌ریزی شده، ولی " + today.activeMinutes + " دقیقه تمرین کردی.";
            }
            return "امروز در برنامه‌ات روز استراحت است.";
        }
        if (today.status == STATUS_EXCEEDED) {
            return "هدف امروزت کامل شد و " + Math.max(0, today.activeMinutes - today.goalMinutes) + " دقیقه بیشتر هم تمرین کردی.";
        }
        if (today.status == STATUS_MET) return "برنامه امروزت کامل شد.";
        if (today.activeMinutes > 0) return today.remainingMinutes + " دقیقه تا تکمیل برنامه امروز باقی مانده.";
        return "هدف امروزت " + today.goalMinutes + " دقیقه تمرین فعال است.";
    }

    /** Breaks the daily goal into at most eight roughly equal study sessions. */
    public int[] recommendedSessionDurations(int dailyGoal) {
        int goal = clampGoal(dailyGoal);
        // The goal is clamped first. Up to 60 minutes gives one block; up to 120 gives blocks of
        // 45; beyond that, blocks of 60. Example: 100 gives ceil(100/45) = 3 blocks of 34, 33 and
        // 33. 480 gives 8 blocks of 60.
        int maxBlock = goal <= 60 ? goal : (goal <= 120 ? 45 : 60);
        int blocks = Math.max(1, Math.min(8, (int) Math.ceil(goal / (double) maxBlock)));
        int[] values = new int[blocks];
        int base = goal / blocks;
        int remainder = goal % blocks;
        // The remainder goes one minute at a time to the earliest blocks, so the sizes sum exactly
        // to the goal.
        for (int i = 0; i < blocks; i++) values[i] = base + (i < remainder ? 1 : 0);
        return values;
    }

    public void saveDailyMastery(int percent, int mastered) {
        // Saved under the current day's key, with percent clamped to 0..100 and a minimum of 0 for
        // the total.
        String key = dayKey(System.currentTimeMillis());
        sp.edit().putInt("day_" + key + "_mastery_pct", Math.max(0, Math.min(100, percent)))
                .putInt("day_" + key + "_mastered_total", Math.max(0, mastered)).apply();
    }

    /**
     * Gathers day keys from both counter kinds into one set, so a day with both counts once, using
     * the larger value as activeLearningMs does.
     */
    public int totalActiveLearningMinutes() {
        long total = 0L;
        HashSet<String> days = new HashSet<>();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("day_")
                    && (key.endsWith("_active_ms") || key.endsWith("_measured_ms"))) {
                // For day_<yyyyMMdd>_active_ms, cutting at the last underscore leaves
                // <yyyyMMdd>_active, and the suffix is then stripped. Only eight-digit results are
                // kept.
                String dayKey = key.substring("day_".length(),
                        key.lastIndexOf('_'));
                if (dayKey.endsWith("_active")) {
                    dayKey = dayKey.substring(0, dayKey.length() - "_active".length());
                }
                if (dayKey.endsWith("_measured")) {
                    dayKey = dayKey.substring(0, dayKey.length() - "_measured".length());
                }
                if (dayKey.matches("\\d{8}")) days.add(dayKey);
            }
        }
        for (String day : days) {
            total += Math.max(sp.getLong("day_" + day + "_active_ms", 0L),
                    sp.getLong("day_" + day + "_measured_ms", 0L));
        }
        // Applies only when no day contributes any time.
        if (total == 0L) {
            // Fall back to the legacy totals when no daily ledger exists.
            total = Math.max(
                    sp.getLong("speaking_time_ms", 0L),
                    sp.getLong("shadow_total_time_ms", 0L));
        }
        return (int) Math.min(Integer.MAX_VALUE, total / 60_000L);
    }

    /**
     * -1 means nothing was saved for that day; masteredTotalForDay uses the same sentinel.
     */
    public int masteryForDay(long dayStart) {
        return sp.getInt("day_" + dayKey(dayStart) + "_mastery_pct", -1);
    }

    public int masteredTotalForDay(long dayStart) {
        return sp.getInt("day_" + dayKey(dayStart) + "_mastered_total", -1);
    }

    private boolean isLearningAction(String action) {
        if (action == null) return false;
        // Case-insensitive prefix match, so values such as review_card or LISTEN_AUDIO also count.
        String lower = action.toLowerCase(Locale.US);
        return lower.startsWith("listen") || lower.startsWith("speak") || lower.startsWith("speaking")
                || lower.startsWith("practice") || lower.startsWith("review") || lower.startsWith("auto_review")
                || lower.startsWith("shadowing") || lower.startsWith("dictation") || lower.startsWith("coach_listen")
                || lower.startsWith("coach_activity");
    }

    private int clampGoal(int minutes) {
        return Math.max(MIN_GOAL_MINUTES, Math.min(MAX_GOAL_MINUTES, minutes));
    }

    private long startOfToday() {
        Calendar c = Calendar.getInstance();
        normalizeDay(c);
        return c.getTimeInMillis();
    }

    /**
     * Sets local midnight in the default time zone on the given calendar, in place.
     */
    private void normalizeDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private String dayKey(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Locale.US keeps ASCII digits in the key whatever the device locale is, so stored keys
        // always match the eight-digit pattern.
        return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Maps weekdays to a Saturday-first index. Friday, and any unexpected value, map to 6.
     */
    private int plannerIndexFor(int calendarDay) {
        switch (calendarDay) {
            case Calendar.SATURDAY: return 0;
            case Calendar.SUNDAY: return 1;
            case Calendar.MONDAY: return 2;
            case Calendar.TUESDAY: return 3;
            case Calendar.WEDNESDAY: return 4;
            case Calendar.THURSDAY: return 5;
            case Calendar.FRIDAY:
            default: return 6;
        }
    }

    /**
     * Read-only view of one day. status holds one of the STATUS constants, and the last five
     * fields are that day's raw activity counters.
     */
    public static final class DaySnapshot {
        public final long dayStart;
        public final String key;
        public final boolean planned;
        public final int goalMinutes;
        public final int activeMinutes;
        public final int remainingMinutes;
        public final int status;
        public final int percent;
        public final int speaking, review, shadowing, dictation, listening;

        DaySnapshot(long dayStart, String key, boolean planned, int goalMinutes, int activeMinutes,
                    int remainingMinutes, int status, int percent, int speaking, int review,
                    int shadowing, int dictation, int listening) {
            this.dayStart = dayStart;
            this.key = key;
            this.planned = planned;
            this.goalMinutes = goalMinutes;
            this.activeMinutes = activeMinutes;
            this.remainingMinutes = remainingMinutes;
            this.status = status;
            this.percent = percent;
            this.speaking = speaking;
            this.review = review;
            this.shadowing = shadowing;
            this.dictation = dictation;
            this.listening = listening;
        }
    }

    /**
     * Totals for one Saturday-to-Friday week; the counts cover the MET, EXCEEDED, PARTIAL and
     * MISSED statuses of its seven days.
     */
    public static final class WeekSnapshot {
        public final DaySnapshot[] days;
        public final int plannedMinutes, activeMinutes, plannedDays;
        public final int metDays, exceededDays, partialDays, missedDays, adherencePercent;

        WeekSnapshot(DaySnapshot[] days, int plannedMinutes, int activeMinutes, int plannedDays,
                     int metDays, int exceededDays, int partialDays, int missedDays,
                     int adherencePercent) {
            this.days = days;
            this.plannedMinutes = plannedMinutes;
            this.activeMinutes = activeMinutes;
            this.plannedDays = plannedDays;
            this.metDays = metDays;
            this.exceededDays = exceededDays;
            this.partialDays = partialDays;
            this.missedDays = missedDays;
            this.adherencePercent = adherencePercent;
        }
    }

    /**
     * remainingAfterThisWeek is the number of missed minutes that the extra minutes per day do not
     * cover.
     */
    public static final class RecoveryPlan {
        public final int missedMinutes;
        public final int futureDays;
        public final int extraPerDay;
        public final int remainingAfterThisWeek;

        RecoveryPlan(int missedMinutes, int futureDays, int extraPerDay,
                     int remainingAfterThisWeek) {
            this.missedMinutes = missedMinutes;
            this.futureDays = futureDays;
            this.extraPerDay = extraPerDay;
            this.remainingAfterThisWeek = remainingAfterThisWeek;
        }

        /**
         * A plan with no extra minutes is never applied, even if minutes were missed.
         */
        public boolean available() {
            return missedMinutes > 0 && futureDays > 0 && extraPerDay > 0;
        }
    }
}
