/*
 * Reaches the study-plan pages from the progress tab, which is tab 1 of MainActivity's bottom bar.
 * Each page opens as a dialog. top() picks the newest one still showing, tap(label) clicks the
 * first matching view there that has a click listener, and shownText() joins that dialog's
 * TextView texts. PracticeProbe replaces openMode so a test can read which mode the plan card
 * asked for instead of leaving the screen. The weekly test sets the default time zone so the clock
 * reads Wednesday noon, and it restores the zone afterwards.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The study-plan pages as a learner reaches them from the progress tab. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanPagesTest {

    /** Stands in for the practice screen at the one call the plan card makes to it. */
    public static class PracticeProbe extends MainActivity {
        int openedAction, openedGlobal;
        /**
         * Records the arguments instead of switching modes, so the test can check them directly.
         */
        @Override void openMode(int action, int global) { openedAction = action; openedGlobal = global; }
    }

    @Test
    public void detailedProgressShowsPractisedSentencesAndTodaysMinutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sentences 1 to 3 are each heard once and spoken once at 90, so the detailed page must
        // count 3 sentences spoken.
        for (int sentence = 1; sentence <= 3; sentence++) {
            activity.coach.onListeningExposure(sentence);
            activity.coach.onSpeakingAttempt(sentence, 90, 0);
        }
        // Seven minutes of listening logged at the current time count toward today's minutes.
        activity.studyPlan.addMeasuredDuration("listening", 7 * 60_000L, System.currentTimeMillis());
        openProgressTab(activity);
        tap("پیشرفت تفصیلی");
        String shown = shownText();
        assertTrue(shown, shown.contains("۷ از ۳۰ دقیقه"));
        assertTrue(shown, shown.contains("۳ از ۵۰ جمله گفته"));
    }

    @Test
    public void planCardNamesNextStepAndItsButtonOpensThatMode() {
        PracticeProbe activity = Robolectric.buildActivity(PracticeProbe.class).setup().get();
        // Three sentences heard but only sentence 1 spoken leaves two waiting for Speaking, and
        // the first of them is sentence 2.
        for (int sentence = 1; sentence <= 3; sentence++) activity.coach.onListeningExposure(sentence);
        activity.coach.onSpeakingAttempt(1, 95, 0);
        openProgressTab(activity);
        tap("برنامه آموزشی");
        String shown = shownText();
        assertTrue(shown, shown.contains("۲ جمله هنوز نوبت Speaking"));
        tap("Practice");
        assertEquals(CoachingEngine.ACTION_PRACTICE, activity.openedAction);
        // The card's button opens practice at global sentence 2, the first heard sentence not yet
        // spoken.
        assertEquals(2, activity.openedGlobal);
    }

    @Test
    public void lessonTheGateKeepsLockedIsNotOfferedAsReady() {
        PracticeProbe activity = Robolectric.buildActivity(PracticeProbe.class).setup().get();
        android.content.SharedPreferences.Editor learning = activity.getSharedPreferences("learning", 0).edit();
        // Sentences 45 to 50 get a best score of 80 and the remediated flag; all others get 95.
        for (int sentence = 1; sentence <= 50; sentence++) {
            // Heard, spoken, shadowed and reviewed; six remediated sentences stay below 88.
            learning.putInt("s" + sentence + "_tries", 1).putInt("s" + sentence + "_first", 95)
                    .putInt("s" + sentence + "_best", sentence > 44 ? 80 : 95).putInt("s" + sentence + "_coach_listens", 1)
                    .putInt("s" + sentence + "_coach_valid_attempts", 1).putInt("s" + sentence + "_coach_shadow_best", 80)
                    .putInt("s" + sentence + "_leitner_box", 1).putBoolean("s" + sentence + "_lesson_remediated", sentence > 44);
        }
        learning.apply();
        // The coach's gate for lesson 1 over 50 sentences must stay locked before the page is
        // opened.
        assertFalse(activity.coach.lessonGate(1, 50).unlocked);
        openProgressTab(activity);
        tap("برنامه آموزشی");
        String shown = shownText();
        // A locked gate must not be shown as a lesson ready to continue.
        assertFalse(shown, shown.contains("درس آماده ادامه است"));
        tap("Practice");
        assertEquals(CoachingEngine.ACTION_PRACTICE, activity.openedAction);
    }

    @Test
    public void aTapOrScrollIsNoMonthSwipeInMonthView() {
        // Only the middle two arguments differ: (5, 40) must not count as a next-month swipe,
        // while (-120, 10) must.
        assertFalse(ProgressPeriodSwipePolicy.nextMonth(true, 5f, 40f, 75f));
        assertTrue(ProgressPeriodSwipePolicy.nextMonth(true, -120f, 10f, 75f));
    }

    @Test
    public void dailyGoalOfTwentyMinutesShowsOnProgress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openProgressTab(activity);
        tap("هدف و یادآوری");
        tap("هدف زمانی روزانه");
        // Two taps on «کمتر» bring the goal to 20 minutes, which the page names as one 20-minute
        // session.
        tap("کمتر");
        tap("کمتر");
        assertTrue(shownText().contains("یک جلسه ۲۰ دقیقه‌ای"));
        tap("ذخیره");
        // pageBack returns to the page that holds the detailed-progress entry.
        activity.challengeProgress().pageBack.performClick();
        tap("پیشرفت تفصیلی");
        // The new goal shows on detailed progress as 0 of 20 minutes.
        assertTrue(shownText().contains("۰ از ۲۰ دقیقه"));
    }

    @Test
    public void everyDayPlanArmsReminderWhoseFiringPostsItAndArmsTheNext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        openProgressTab(activity);
        tap("هدف و یادآوری");
        tap("برنامه هفتگی و یادآوری‌ها");
        // Nothing is scheduled before a weekly plan is chosen.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        tap("هر روز");
        // Choosing every day arms exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // Firing the alarm posts one notification and leaves one alarm scheduled, the next
        // reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void weeklyReviewOffersRecoveryForMissedMinutesAndAppliesIt() {
        // Which days of the week are past depends on today; a zone whose clock now reads a
        // Wednesday noon gives four missed days (Saturday to Tuesday) and two days left.
        TimeZone saved = TimeZone.getDefault();
        Calendar wednesday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // back is how many days have passed since the last Wednesday, 0 to 6; Saturday gives (7 -
        // 4 + 7) % 7 = 3.
        int back = (wednesday.get(Calendar.DAY_OF_WEEK) - Calendar.WEDNESDAY + 7) % 7;
        // Moves to the nearest Wednesday: back 3 steps three days back, while Sunday's back of 4
        // steps 7 - 4 = 3 days forward.
        wednesday.add(Calendar.DAY_OF_YEAR, back > 3 ? 7 - back : -back);
        wednesday.set(Calendar.HOUR_OF_DAY, 12);
        wednesday.set(Calendar.MINUTE, 0);
        // The zone's offset is that Wednesday's 12:00 UTC minus now, so in this zone the clock now
        // reads Wednesday 12:00 to the minute.
        TimeZone.setDefault(new SimpleTimeZone((int) (wednesday.getTimeInMillis() - System.currentTimeMillis()), "Wednesday"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            openProgressTab(activity);
            tap("هدف و یادآوری");
            tap("گزارش هفتگی");
            String shown = shownText();
            assertTrue(shown, shown.contains("۱۲۰ دقیقه از برنامه عقب مانده‌ای"));
            tap("اعمال برنامه جبرانی");
            shown = shownText();
            assertTrue(shown, shown.contains("پنجشنبه: ۰ از ۴۰ دقیقه"));
            assertTrue(shown, shown.contains("جمعه: ۰ از ۴۰ دقیقه"));
        } finally {
            // Restores the zone even when an assertion fails, so later tests see the real clock.
            TimeZone.setDefault(saved);
        }
    }

    private static void openProgressTab(MainActivity activity) {
        ((View) activity.homeBottomNav.labels[1].getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top: the last shown one still showing. */
    private static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog down and skips any that have been dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog is showing");
    }

    /** Clicks the view of the top dialog that a learner would tap for this label. */
    private static void tap(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text or content description contains the label, so
        // a longer text holding it matches as well.
        top().getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // Skips matches that only display the label, such as headings, and clicks the first
            // one with a listener.
            if (view.hasOnClickListeners()) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap for " + label);
    }

    private static String shownText() {
        StringBuilder out = new StringBuilder();
        collect(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Each TextView's text ends with a newline, so the contains checks above can match one
        // view's text; content descriptions are not collected.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
