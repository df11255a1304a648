/*
 * Builds MainActivity under Robolectric and checks the bottom bar and its pages, which lessons can
 * be chosen, and when a sentence is due for review. Lesson access is tested by changing stored
 * lesson files with Host.storeLesson and the plan with ActivationManager.markServerActivated
 * between calls to canSelectLesson. Review eligibility is driven by coach speaking attempts and a
 * clock moved forward in hours.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, for moving the clock passed to the review check.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    public void startsWithFiveTabBarAndOpensProgressAndChallengeTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting the activity records the app's version code under upgrade_guard; the test
        // expects 382.
        assertEquals(382, a.getSharedPreferences("upgrade_guard", Context.MODE_PRIVATE).getInt("last_seen_version_code", 0));
        for (int i = 0; i < 5; i++) assertTrue("tab " + i, a.homeBottomNav.labels[i].isShown());
        assertEquals("تمرین", a.homeBottomNav.labels[0].getText().toString());
        assertNotNull(a.challengeProgress().navRing);
        // The challenge ring sits in the middle slot of the five-slot bar.
        assertSame(a.homeBottomNav.slots[2], a.challengeProgress().navRing.getParent());

        tap(a, 1);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page != null && page.isShowing());
        assertEquals("پیشرفت من", a.challengeProgress().pageTitle.getText().toString());
        assertTrue(a.challengeProgress().pageTitle.isShown());

        tap(a, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.challengeProgress().pageTitle.getText().toString().startsWith("چالش ۲۱ روزه"));
    }

    @Test
    public void lessonAccessFollowsStoredTextRegistrationAndPlan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every lesson the start-up check looks for is stored, so no sync runs behind the test.
        for (int lesson = 1; lesson <= 11; lesson++) Host.storeLesson(app, lesson, 50);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(a.isGuest());
        assertTrue(a.canSelectLesson(1));
        assertTrue(a.canSelectLesson(2));
        assertFalse("a guest gets the first two lessons only", a.canSelectLesson(3));
        assertFalse(a.canSelectLesson(0));

        ActivationManager.markServerActivated(a, "free", "a@b.example", "Ali", "", "", "");
        assertFalse(a.isGuest());
        assertTrue(a.canSelectLesson(3));
        assertTrue(a.canSelectLesson(10));
        assertFalse("the free plan ends at lesson 10", a.canSelectLesson(11));

        // canSelectLesson rechecks storage: lesson 10 becomes unselectable as soon as its file is
        // gone, even on an activated plan.
        assertTrue(new File(app.getFilesDir(), "lessons/lesson_10.json").delete());
        assertFalse("no stored text, no lesson", a.canSelectLesson(10));
        Host.storeLesson(app, 9, 49);
        assertFalse("text without 50 sentences is not a lesson", a.canSelectLesson(9));

        ActivationManager.markServerActivated(a, "gold", "", "", "", "", "");
        // Gold lifts the plan's last lesson, so lesson 11, whose file is still whole, opens.
        assertTrue(a.canSelectLesson(11));
    }

    @Test
    public void reviewEligibilityFollowsCoachDueDateAndScope() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = System.currentTimeMillis();
        a.coach.onSpeakingAttempt(7, 50, 3);   // weak attempt: required review, due in 12 h
        // Before the 12 hours pass the sentence is not yet due; 13 hours later it is.
        assertFalse(a.isReviewEligible(7, now));
        assertTrue(a.isReviewEligible(7, now + 13 * HOUR));

        assertFalse("never practised", a.isReviewEligible(8, now + 100 * HOUR));
        int beyond = a.reviewSentenceLimit() + 1;   // 501 on day one
        a.coach.onSpeakingAttempt(beyond, 50, 3);
        // The attempt is recorded, but a sentence number past reviewSentenceLimit is out of scope,
        // so it is not eligible even when due.
        assertFalse("outside today's review scope", a.isReviewEligible(beyond, now + 13 * HOUR));
        // Sentence 0 is not eligible.
        assertFalse(a.isReviewEligible(0, now + 13 * HOUR));
    }

    private static void tap(MainActivity a, int tab) {
        ((View) a.homeBottomNav.labels[tab].getParent().getParent()).performClick();
        // A condition that never holds makes until idle the main looper for the full 300 ms,
        // giving the tab's page time to open.
        Host.until(() -> false, 300);
    }
}
