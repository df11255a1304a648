/*
 * Runs the daily challenge practice in a started MainActivity once lesson 2's text has downloaded.
 * openChallenge taps the challenge tab and returns the page dialog. answer waits for the mic,
 * feeds speech, and idles the main looper until the capture ends. The tests cover a full
 * 20-sentence day, a failed sentence and leaving mid-run, a paid bonus run after the day is done,
 * and the 21st day finishing the challenge. State is read back through the activity's fields,
 * ChallengeProgress and ChallengeFoundation, and some tests write ChallengeProgress preferences
 * directly to fast-forward days.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengePracticeTest {
    @After
    public void settle() { Host.settle(); }

    private MainActivity activity;
    private ChallengeProgress qa;

    @Before
    public void start() throws Exception {
        activity = Host.startMain();
        // Lesson 2 must be stored locally before any challenge sentence can be shown.
        assertTrue("lesson 2 text from the stand-in", Host.until(() -> ContentPackManager.isLessonAvailable(activity, 2), 20000));
        // The same ChallengeProgress instance the activity uses, so counts read here reflect the
        // activity's own updates.
        qa = activity.challengeProgress();
    }

    /** Taps the challenge tab and returns the challenge page. */
    private View openChallenge() {
        Host.find(activity.getWindow().getDecorView(), "چالش").performClick();
        // A condition that never holds makes this a 100 ms pause, letting the page dialog appear.
        Host.until(() -> false, 100);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        return page.getWindow().getDecorView();
    }

    /** Waits for the mic to become ready, says the text (the shown sentence when null) and waits for its score. */
    private void answer(String text) throws InterruptedException {
        assertTrue("mic ready after the countdown", Host.until(() -> activity.challengeMic.isEnabled(), 30000));
        // Passing the exact current sentence scores it as correct; any other text, such as
        // "banana", fails it.
        PracticeScreenTest.speakIntoMic(text == null ? activity.sentence() : text);
        activity.challengeMic.performClick();
        // The capture worker runs in real time; Host.until would move the looper clock past its
        // listening timeout while it decodes, so the main looper is idled without moving the clock.
        for (int i = 0; i < 4000 && activity.capture != null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        assertFalse("scored", activity.challengeMic.isEnabled());
    }

    @Test
    public void joiningAndPassingTwentySentencesCompletesTheDay() throws Exception {
        Host.find(openChallenge(), "شروع چالش").performClick();
        assertEquals("active", ChallengeFoundation.profile(activity).optString("status"));
        // The tab's glint stays invisible until the day's goal is met, then turns visible.
        assertEquals(View.INVISIBLE, activity.homeBottomNav.glints[2].getVisibility());
        assertTrue(activity.homeBottomNav.frames[2].isShown());
        for (int left = 20; left > 0; left--) {
            answer(null);
            // Each passed sentence leaves the queue: 20 becomes 19, and so on down to 0.
            assertEquals(left - 1, qa.remainingDailyQueue().size());
        }
        assertTrue("back on the challenge page", Host.until(() -> activity.challengeQueue == null, 30000));
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Host.find(page, "روز ۱ از ۲۱ (۱ روز موفق)"));
        assertNotNull(Host.find(page, "چالش امروز تکمیل شد"));
        assertEquals(ChallengeDiamondPolicy.stagePoints(1), qa.gemCount());
        // The navigation ring counts all 20 passes, and the lesson position returns to lesson 1,
        // sentence 0.
        assertEquals(20, qa.navRing.count);
        assertEquals(View.VISIBLE, activity.homeBottomNav.glints[2].getVisibility());
        assertEquals(1, activity.lessonNumber);
        assertEquals(0, activity.position);
    }

    @Test
    public void aFailedSentenceStaysQueuedAndLeavingReturnsToTheChallenge() throws Exception {
        // Moving to sentence 1 first shows that leaving the challenge restores the learner's own
        // position.
        activity.moveSentence(1);
        Host.find(openChallenge(), "شروع چالش").performClick();
        int first = activity.globalSentence();
        answer("banana");
        assertTrue(Host.until(() -> activity.globalSentence() != first, 30000));
        assertTrue(qa.remainingDailyQueue().contains(first));
        Host.find(activity.getWindow().getDecorView(), "خروج از چالش").performClick();
        assertNull(activity.challengeQueue);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ادامه چالش"));
        assertEquals(1, activity.position);
    }

    @Test
    public void withTheDayDoneABonusRunCostsTenDiamondsAndCountsItsPasses() throws Exception {
        Host.find(openChallenge(), "شروع چالش").performClick();
        Host.find(activity.getWindow().getDecorView(), "خروج از چالش").performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // Passes every queued id directly, completing the day without going through the mic.
        for (int id : qa.remainingDailyQueue()) qa.accepted(true, id);
        int diamonds = qa.gemCount();
        activity.startChallengePractice();
        assertNull("no run with today's queue done", activity.challengeQueue);
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "فعلاً جمله‌ای برای تمرین چالش نمانده است."));
        ShadowDialog.getLatestDialog().dismiss();

        // The bonus run costs exactly 10 diamonds and queues 20 sentences; one pass counts once
        // and removes that sentence.
        Host.find(openChallenge(), "شروع چالش ویژه، هزینه ۱۰ الماس").performClick();
        assertEquals(diamonds - 10, qa.gemCount());
        assertEquals(20, qa.bonusRemaining().size());
        int first = activity.globalSentence();
        answer(null);
        assertEquals(1, qa.bonusCorrect());
        assertFalse(qa.bonusRemaining().contains(first));
    }

    @Test
    public void theTwentyFirstDayCompletesTheClimbAndItsMilestone() throws Exception {
        Host.find(openChallenge(), "شروع چالش").performClick();
        ChallengeFoundation.recordAssessment(activity, "baseline", 40, 40, 40, 0, null);
        Host.find(activity.getWindow().getDecorView(), "خروج از چالش").performClick();
        ShadowDialog.getLatestDialog().dismiss();
        Calendar day = qa.day(qa.challengeNow());
        // Back-dates the start by 20 days and marks each of those days' goal as met, so today is
        // day 21.
        day.add(Calendar.DAY_OF_YEAR, -20);
        qa.prefs.edit().putLong("started_live_v1", day.getTimeInMillis()).apply();
        for (int i = 0; i < 20; i++, day.add(Calendar.DAY_OF_YEAR, 1)) qa.prefs.edit().putBoolean(qa.dayPrefix(day) + "goal", true).apply();
        List<Integer> queue = qa.remainingDailyQueue();
        // Passes all but the first queued id, assuming a full queue of 20, so a single spoken
        // answer finishes the day.
        for (int id : queue.subList(1, 20)) qa.accepted(true, id);

        Host.find(openChallenge(), "ادامه چالش").performClick();
        assertEquals(queue.get(0).intValue(), activity.globalSentence());
        answer(null);
        // Day 21 reached marks the profile completed and logs a learning-milestone event with
        // value 21.
        assertEquals(21, qa.realState()[0]);
        assertEquals("completed", ChallengeFoundation.profile(activity).optString("status"));
        // Reads up to 500 queued events, enough to include the milestone.
        JSONArray events = activity.analytics.readBatch(500);
        boolean milestone = false;
        for (int i = 0; i < events.length(); i++) milestone |= "reward_learning_milestone".equals(events.getJSONObject(i).optString("event"))
                && events.getJSONObject(i).getJSONObject("properties").optInt("value") == 21;
        assertTrue(milestone);

        // The next challenge starts without the completed one's assessments.
        assertTrue(ChallengeFoundation.start(activity, "climb-next", "daily_21", null));
        ChallengeFoundation.recordAssessment(activity, "baseline", 90, 90, 90, 5, null);
        assertEquals(90, ChallengeFoundation.profile(activity).getJSONObject("baseline_assessment").getInt("speaking"));
    }
}
