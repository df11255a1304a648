/*
 * Stores a weekly reminder plan in the "learning" SharedPreferences and arms one alarm for its
 * next occurrence. Days are indexed 0 to 6 from Saturday. Each day has an enabled flag, up to
 * eight sessions with their own times, and a minutes goal. Session 0's time is also written to
 * day-level keys, which seed the default times of later sessions. nextTriggerAt scans every
 * enabled session for the soonest future moment. scheduleNext cancels the single PendingIntent and
 * sets it again for that moment.
 */
package com.jaltavik.english11000;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public final class PlannerScheduler {
    private PlannerScheduler() { }

    private static final String PREFS = "learning";
    private static final int REQUEST_CODE = 71001;
    public static final String[] PERSIAN_DAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    /**
     * Maps day index to Calendar.DAY_OF_WEEK: index 0 is Calendar.SATURDAY (7), index 1 is SUNDAY
     * (1), and so on to FRIDAY (6).
     */
    private static final int[] CAL_DAYS = {7, 1, 2, 3, 4, 5, 6};

    public static final int MAX_SESSIONS_PER_DAY = 8;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(int index, String suffix) {
        return "coach_day_" + index + "_" + suffix;
    }

    // Per-session time keys; session 0's time is also mirrored in the
    // day-level coach_day_N_hour / coach_day_N_minute keys.
    private static String skey(int dayIndex, int session, String suffix) {
        return "coach_day_" + dayIndex + "_session_" + session + "_" + suffix;
    }

    public static boolean isEnabled(Context context, int index) {
        return sp(context).getBoolean(key(index, "enabled"), false);
    }

    public static void setEnabled(Context context, int index, boolean enabled) {
        sp(context).edit().putBoolean(key(index, "enabled"), enabled).apply();
    }

    /**
     * Counts days by their enabled flag only; session counts are not read.
     */
    public static int enabledCount(Context context) {
        int count = 0;
        for (int index = 0; index < 7; index++) if (isEnabled(context, index)) count++;
        return count;
    }

    public static int[] getTime(Context context, int index) { return getSessionTime(context, index, 0); }

    public static void setTime(Context context, int index, int hour, int minute) {
        setSessionTime(context, index, 0, hour, minute);
    }

    public static String timeLabel(Context context, int index) {
        int[] time = getTime(context, index);
        return String.format(Locale.US, "%02d:%02d", time[0], time[1]);
    }

    /**
     * A disabled day reports 0 sessions. An enabled day reports its stored count clamped to 1 to
     * 8, with 1 when nothing is stored.
     */
    public static int sessionCount(Context context, int index) {
        if (!isEnabled(context, index)) return 0;
        return Math.max(1, Math.min(MAX_SESSIONS_PER_DAY,
                sp(context).getInt(key(index, "session_count"), 1)));
    }

    public static void setSessionCount(Context context, int index, int count) {
        int clamped = Math.max(1, Math.min(MAX_SESSIONS_PER_DAY, count));
        SharedPreferences preferences = sp(context);
        SharedPreferences.Editor editor = preferences.edit()
                .putInt(key(index, "session_count"), clamped);
        // Sessions without a stored time get a 3-hour stagger from the day's primary time.
        int primaryHour = preferences.getInt(key(index, "hour"), 20);
        int primaryMinute = preferences.getInt(key(index, "minute"), 0);
        for (int session = 0; session < clamped; session++) {
            // Times already stored are never overwritten, so sessions the user edited keep their
            // values.
            if (preferences.contains(skey(index, session, "hour"))) continue;
            // Session n defaults to n × 3 hours after the primary time, wrapping past midnight:
            // with a primary of 20:00, session 2 is 1200 + 360 = 1560 minutes, and 1560 % 1440 =
            // 120, which is 02:00.
            int total = (primaryHour * 60 + primaryMinute + session * 180) % (24 * 60);
            editor.putInt(skey(index, session, "hour"), total / 60)
                    .putInt(skey(index, session, "minute"), total % 60);
        }
        editor.apply();
    }

    public static int[] getSessionTime(Context context, int dayIndex, int session) {
        SharedPreferences preferences = sp(context);
        // Out-of-range session numbers are clamped to 0 to 7. The default uses the same 3-hour
        // stagger as setSessionCount, so an unsaved session reads the time it would have been
        // given.
        int safeSession = Math.max(0, Math.min(MAX_SESSIONS_PER_DAY - 1, session));
        int defaultHour = preferences.getInt(key(dayIndex, "hour"), 20);
        int defaultMinute = preferences.getInt(key(dayIndex, "minute"), 0);
        int defaultTotal = (defaultHour * 60 + defaultMinute + safeSession * 180) % (24 * 60);
        return new int[]{
                preferences.getInt(skey(dayIndex, safeSession, "hour"), defaultTotal / 60),
                preferences.getInt(skey(dayIndex, safeSession, "minute"), defaultTotal % 60)
        };
    }

    public static void setSessionTime(Context context, int dayIndex, int session, int hour, int minute) {
        int safeHour = Math.max(0, Math.min(23, hour));
        int safeMinute = Math.max(0, Math.min(59, minute));
        int safeSession = Math.max(0, Math.min(MAX_SESSIONS_PER_DAY - 1, session));
        SharedPreferences.Editor editor = sp(context).edit()
                .putInt(skey(dayIndex, safeSession, "hour"), safeHour)
                .putInt(skey(dayIndex, safeSession, "minute"), safeMinute);
        // Mirroring session 0 into the day-level keys keeps getTime and the stagger defaults in
        // step with it.
        if (safeSession == 0) {
            editor.putInt(key(dayIndex, "hour"), safeHour).putInt(key(dayIndex, "minute"), safeMinute);
        }
        editor.apply();
    }

    public static String sessionTimeLabel(Context context, int dayIndex, int session) {
        int[] time = getSessionTime(context, dayIndex, session);
        return String.format(Locale.US, "%02d:%02d", time[0], time[1]);
    }

    // Per-day study-minutes goal (10..480); falls back to the caller-supplied
    // default when no value is stored for this day.
    public static int dayGoalMinutes(Context context, int index, int fallback) {
        return Math.max(StudyPlanEngine.MIN_GOAL_MINUTES, Math.min(StudyPlanEngine.MAX_GOAL_MINUTES, sp(context).getInt(key(index, "goal_minutes"), fallback)));
    }

    public static void setDayGoalMinutes(Context context, int index, int minutes) {
        sp(context).edit()
                .putInt(key(index, "goal_minutes"), Math.max(StudyPlanEngine.MIN_GOAL_MINUTES, Math.min(StudyPlanEngine.MAX_GOAL_MINUTES, minutes)))
                .apply();
    }

    public static void applyPreset(Context context, String preset) {
        for (int index = 0; index < 7; index++) {
            // Any other preset string turns every day off. The even-days preset enables indices 0,
            // 2 and 4, the odd-days preset enables 1, 3 and 5, and only the every-day preset
            // enables index 6.
            boolean enabled = "هر روز".equals(preset) ||
                    ("روزهای زوج".equals(preset) && (index == 0 || index == 2 || index == 4)) ||
                    ("روزهای فرد".equals(preset) && (index == 1 || index == 3 || index == 5));
            setEnabled(context, index, enabled);
            if (enabled && sessionCount(context, index) == 0) setSessionCount(context, index, 1);
        }
        scheduleNext(context);
    }

    public static long nextTriggerAt(Context context) {
        long now = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE;
        Calendar today = Calendar.getInstance();
        for (int index = 0; index < 7; index++) {
            if (!isEnabled(context, index)) continue;
            int sessions = Math.max(1, sessionCount(context, index));
            for (int session = 0; session < sessions; session++) {
                int[] time = getSessionTime(context, index, session);
                // Looks 0 to 7 days ahead for the matching weekday. Including day 7 finds next
                // week's slot when today's time has passed: on a Monday at 21:00, a Monday 20:00
                // session first fails at add 0 and then succeeds at add 7.
                for (int add = 0; add <= 7; add++) {
                    Calendar candidate = (Calendar) today.clone();
                    candidate.add(Calendar.DAY_OF_YEAR, add);
                    if (candidate.get(Calendar.DAY_OF_WEEK) != CAL_DAYS[index]) continue;
                    candidate.set(Calendar.HOUR_OF_DAY, time[0]);
                    candidate.set(Calendar.MINUTE, time[1]);
                    candidate.set(Calendar.SECOND, 0);
                    candidate.set(Calendar.MILLISECOND, 0);
                    long at = candidate.getTimeInMillis();
                    // A 5-second margin skips moments that are about to pass, so an alarm is not
                    // set for the present instant.
                    if (at > now + 5000L) {
                        if (at < earliest) earliest = at;
                        break;
                    }
                }
            }
        }
        // 0 means no enabled day, which callers use to show the empty message or set no alarm.
        return earliest == Long.MAX_VALUE ? 0L : earliest;
    }

    public static String nextDescription(Context context) {
        long at = nextTriggerAt(context);
        if (at <= 0L) return "هنوز روزی برای یادآوری انتخاب نشده.";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        int index = 0;
        // Reverses CAL_DAYS to find the Persian name of the trigger's weekday.
        for (int i = 0; i < 7; i++) if (CAL_DAYS[i] == calendar.get(Calendar.DAY_OF_WEEK)) index = i;
        return "یادآوری بعدی: " + PERSIAN_DAY_NAMES[index] + "، " +
                String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static void scheduleNext(Context context) {
        // The application context and the fixed request code give the same PendingIntent on every
        // call, so at most one reminder alarm exists at a time.
        Context app = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = pending(app);
        // Cancelling first means that disabling all days leaves no stale alarm behind, even though
        // no new one is set.
        try { alarmManager.cancel(pendingIntent); } catch (Exception ignored) { }
        long at = nextTriggerAt(app);
        if (at <= 0L) return;
        try {
            // Failures from the alarm service are swallowed, leaving no alarm and no error for the
            // caller.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
        } catch (Exception ignored) { }
    }

    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, CoachReminderReceiver.class)
                .setAction(CoachReminderReceiver.ACTION);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
