/*
 * Exercises the review and shadowing flows of MainActivity against real lesson lines. start()
 * prepares the backend, grants microphone permission, builds the activity and waits for
 * lessonLines. Tests make sentences due, bookmarked or critical by writing s<id>_ keys into the
 * learning preferences. They then speak through PracticeScreenTest.speakIntoMic and tap by label,
 * polling with the local until. That until keeps the looper clock in step with wall time so
 * capture workers have real time to run. line(i) reads lessonLines at zero-based index i, which is
 * sentence id i + 1.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReviewShadowingTest {
    @After
    public void settle() { Host.settle(); }

    private static final long DAY = 86_400_000L;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.backend();
        // Shadowing, Practice and the review's «بگو» record from the microphone, so the permission
        // is granted before the activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later steps read lessonLines through line(), so each test starts only once the lesson
        // has loaded.
        assertTrue(until(() -> activity.lessonLines != null, 20000));
    }

    /**
     * Host.until with the looper clock kept to real time: Host.until moves it 20 ms a turn without
     * waiting, so a capture's 19 s timeout can pass before its worker has read the speech.
     */
    private static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + ms; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
            SystemClock.sleep(20);
        }
        // One last run and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private void tap(View root, String label) {
        View view = Host.find(root, label);
        assertNotNull(label, view);
        view.performClick();
    }

    private View reviewDialog() {
        tap(activity.getWindow().getDecorView(), "Review");
        // Assumes the Review tap opened the newest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /**
     * Index 0 is sentence id 1, so line(2) is the sentence stored under s3_ keys.
     */
    private String line(int index) { return activity.lessonLines.optJSONObject(index).optString("en"); }

    @Test
    public void shadowingPlaysTheSentenceAndKeepsItsShadowingScore() throws Exception {
        // Reports engine start-up by hand, since the shadow engine never calls onInit itself.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PracticeScreenTest.speakIntoMic("Hi");
        tap(activity.getWindow().getDecorView(), "Shadowing");
        assertEquals("Hi!", shadowOf(activity.tts).getLastSpokenText());
        // Index 1 of the relative compound drawables is the top one; it shows the shadowing icon
        // while shadowing runs and is cleared once the score is in.
        assertEquals(R.drawable.ic_shadow_active, shadowOf(activity.status.getCompoundDrawablesRelative()[1]).getCreatedFromResId());
        assertTrue(until(() -> activity.coach.sentenceProfile(1).shadowBest == 100, 20000));
        assertNull(activity.status.getCompoundDrawablesRelative()[1]);
        // The shadowing score goes into the coach profile only; no speaking score is stored under
        // s1_best.
        assertFalse("shadowing is not a speaking attempt", activity.learning.contains("s1_best"));
    }

    @Test
    public void aBadlySpokenSentenceComesDueAndAGoodReviewMovesItsDueDate() throws Exception {
        tap(activity.getWindow().getDecorView(), "جملهٔ بعدی");
        String target = activity.sentence();
        PracticeScreenTest.speakIntoMic("banana");
        tap(activity.getWindow().getDecorView(), "Practice");
        assertTrue(until(() -> activity.learning.contains("s2_best"), 20000));
        // Right after the bad attempt, sentence 2 is not yet eligible for review.
        assertFalse(activity.isReviewEligible(2, System.currentTimeMillis()));
        // Twelve hours later:
        activity.learning.edit().putLong("s2_due", System.currentTimeMillis() - 1000).apply();
        // Moving its due time into the past puts sentence 2 at the head of the bonus queue.
        assertEquals(Integer.valueOf(2), activity.challengeProgress().newBonusQueue().get(0));
        View dialog = reviewDialog();
        assertNotNull(Host.find(dialog, target));
        PracticeScreenTest.speakIntoMic(target);
        tap(dialog, "بگو");
        // A good review must push the due date more than two days past now.
        assertTrue(until(() -> activity.learning.getLong("s2_due", 0) > System.currentTimeMillis() + 2 * DAY, 20000));
    }

    @Test
    public void aBookmarkedSentenceShowsInReview() throws Exception {
        // The bookmark icon is found by its content description.
        ImageView mark = (ImageView) Host.find(activity.getWindow().getDecorView(), "نشان برای مرور");
        mark.performClick();
        assertEquals(R.drawable.ic_bookmark_filled, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertNotNull(Host.find(reviewDialog(), "Hi!"));
        ShadowDialog.getLatestDialog().dismiss();
        mark.performClick();
        assertEquals(R.drawable.ic_bookmark_outline, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // After the second tap clears the bookmark, the sentence no longer appears in a freshly
        // opened review.
        assertNull(Host.find(reviewDialog(), "Hi!"));
    }

    @Test
    public void autoReviewPlaysTheDueSentencesInOrderAndStopsAtTheEndUnlessLooping() throws Exception {
        // Sentence 1 is bookmarked for review and sentence 3 is due now at critical priority, so
        // the review list holds exactly these two.
        activity.learning.edit().putBoolean("s1_manual_review", true)
                .putBoolean("s3_review_active", true).putInt("s3_review_priority", CoachingEngine.PRIORITY_CRITICAL)
                .putLong("s3_due", System.currentTimeMillis() - 1000).apply();
        // A 50 ms pause between sentences keeps the run short.
        activity.prefs.edit().putInt("autoReviewDelayMs", 50).apply();
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View dialog = reviewDialog();
        tap(dialog, "پخش خودکار");
        Button auto = (Button) Host.find(dialog, "توقف");
        // The button reads «توقف» while playing and turns back to «پخش خودکار» when the list ends
        // without looping.
        assertTrue(until(() -> "پخش خودکار".equals(auto.getText().toString()), 10000));
        // Waits 300 ms more to show that nothing else was spoken after the end.
        until(() -> false, 300);
        // The critical due sentence 3 is spoken before bookmarked sentence 1.
        assertEquals(Arrays.asList(line(2), line(0)), shadowOf(activity.tts).getSpokenTextList());
        // Each sentence played counts as one review exposure, two in all.
        assertEquals(2, activity.learning.getInt("coach_last_review_exposure_count", 0));

        tap(dialog, "تکرار پیوسته: خاموش");
        tap(dialog, "پخش خودکار");
        // With looping on, five spoken lines mean the two earlier lines plus a full pass and the
        // start of another.
        assertTrue(until(() -> shadowOf(activity.tts).getSpokenTextList().size() >= 5, 10000));
        // The fifth line is sentence 3 again, so the loop restarts from the top of the list.
        assertEquals(line(2), shadowOf(activity.tts).getSpokenTextList().get(4));
        // Stops the loop so playback does not run on past the test.
        tap(dialog, "توقف");
    }

    @Test
    public void practiceMixesInADueSentenceOfAnEarlierLessonThenGoesOn() throws Exception {
        String earlier = line(2);
        // Makes sentence 3 of lesson 1 due, so it can be mixed into a later lesson.
        activity.learning.edit().putBoolean("s3_review_active", true).putLong("s3_due", System.currentTimeMillis() - 1000).apply();
        // Lesson 2 must be on the device before the screen switches to it.
        assertTrue(until(() -> ContentPackManager.isLessonAvailable(activity, 2), 20000));
        activity.lessonNumber = 2;
        activity.showLesson();
        PracticeScreenTest.speakIntoMic(activity.sentence());
        tap(activity.getWindow().getDecorView(), "Practice");
        // A passed sentence in lesson 2 opens a dialog holding the earlier due sentence.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Host.find(dialog, earlier));
        PracticeScreenTest.speakIntoMic(earlier);
        tap(dialog, "بگو");
        // Once the earlier sentence is said well, practice goes on to position 1 of lesson 2 with
        // its score recorded under s3_.
        assertTrue(until(() -> activity.position == 1, 20000));
        assertEquals(100, activity.learning.getInt("s3_last_interleaved_score", -1));
        assertEquals(2, activity.lessonNumber);
    }
}
