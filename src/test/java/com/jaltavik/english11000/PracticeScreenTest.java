/*
 * Runs MainActivity's practice screen on lesson 1 and checks what each mode button does.
 * speakIntoMic feeds synthetic speech into the shadow AudioRecord, and the mode buttons are found
 * by their labels. The tests then poll with Host.until until the activity writes results under
 * s<id>_ keys in its learning preferences. Sentence id 1 is position 0 and expects the text "Hi!".
 * ReviewShadowingTest reuses speakIntoMic.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.speech.tts.TextToSpeech;
import android.widget.Button;


import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.ByteBuffer;

import standin.SpokenPcm;

@RunWith(RobolectricTestRunner.class)
public class PracticeScreenTest {
    @After
    public void settle() { Host.settle(); }

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Host.startMain();
    }

    /** Speaks the text into the microphone that PracticeVoiceCapture opens. */
    static void speakIntoMic(String text) {
        // The 16000 Hz rate here is the rate the samples are generated at.
        short[] pcm = SpokenPcm.speak(text, 16000);
        // A one-element array lets the lambda move its read position, since a captured local must
        // be effectively final.
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After the speech runs out the source returns zeros and still reports every
                // requested sample as read, so the reader gets silence rather than an end of
                // stream.
                for (int i = 0; i < size; i++) data[offset + i] = at[0] < pcm.length ? pcm[at[0]++] : 0;
                return size;
            }
        });
    }

    private Button mode(String label) {
        return (Button) Host.find(activity.getWindow().getDecorView(), label);
    }

    @Test
    public void listenSpeaksTheSentenceAndCountsTheExposure() {
        mode("Listen").performClick();
        TextToSpeech tts = activity.tts;
        // The shadow engine does not call onInit by itself; the test reports success so that
        // queued speech is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hi!", shadowOf(tts).getLastSpokenText());
        assertTrue(activity.manualSentenceAudioActive);
        assertEquals(1, activity.coach.sentenceProfile(1).listens);
    }

    @Test
    public void practiceScoresTheSpokenSentenceAndMovesOn() {
        speakIntoMic("Hi");
        mode("Practice").performClick();
        SharedPreferences learning = activity.learning;
        // Polls for up to 20 s, because scoring finishes after the capture ends and the keys are
        // absent until then.
        assertTrue(Host.until(() -> learning.contains("s1_best"), 20000));
        assertEquals(100, learning.getInt("s1_best", 0));
        assertEquals(100, learning.getInt("s1_first", 0));
        assertEquals(1, learning.getInt("s1_tries", 0));
        assertTrue(learning.getBoolean("s1_practiced", false));
        assertTrue(activity.replay.isShown());
        // Position 1 is the second sentence, so a passing score moves the screen on after the
        // celebration.
        assertTrue("next sentence after the celebration", Host.until(() -> activity.position == 1, 10000));
    }

    @Test
    public void anAttemptWithNothingHeardStoresNoScore() {
        speakIntoMic("");
        mode("Practice").performClick();
        // Waits until the capture is released and the status reports that nothing was heard.
        assertTrue(Host.until(() -> activity.capture == null && activity.status.getText().toString().startsWith("صدایی شنیده نشد."), 20000));
        // None of the four per-sentence keys may exist, so an empty take leaves no trace of a try.
        assertFalse(activity.learning.contains("s1_best") || activity.learning.contains("s1_first") || activity.learning.contains("s1_tries") || activity.learning.contains("s1_practiced"));
        speakIntoMic("Hi");
        mode("Practice").performClick();
        assertTrue(Host.until(() -> activity.learning.contains("s1_best"), 20000));
        assertEquals(100, activity.learning.getInt("s1_first", 0));
        assertEquals(1, activity.learning.getInt("s1_tries", 0));
        // A first real attempt at 100 must not mark lesson 1 for remediation, so the empty take
        // before it did not count against it.
        assertFalse(activity.coach.needsLessonRemediation(1));
    }

    @Test
    public void aWrongAttemptStaysAndMarksTheMissingWords() {
        // Position 1 holds sentence id 2, which is why the keys below start with s2_.
        activity.position = 1;
        activity.showSentence();
        String target = activity.sentence();
        speakIntoMic("banana");
        mode("Practice").performClick();
        assertTrue(Host.until(() -> activity.learning.contains("s2_best"), 20000));
        assertTrue(activity.learning.getInt("s2_best", 100) < MainActivity.PASS_SCORE);
        assertTrue(activity.english.getText() instanceof android.text.Spanned);
        // Waits 4 s while ignoring the result, which is time for a move to the next sentence to
        // happen if it were going to.
        Host.until(() -> false, 4000);
        assertEquals(1, activity.position);
        assertEquals(target, activity.sentence());
    }

    @Test
    public void nextLessonStaysClosedUntilTheGateOpens() {
        mode("درس بعدی").performClick();
        // The lesson number stays 1 and a dialog opens instead.
        assertEquals(1, activity.lessonNumber);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theHundredthSpokenSentenceOpensFeedbackOnce() {
        SharedPreferences.Editor seed = activity.learning.edit();
        // Marks ids 101 to 199 as practised, 99 sentences, so practising sentence 1 makes it the
        // 100th.
        for (int id = 101; id < 200; id++) seed.putBoolean("s" + id + "_practiced", true);
        seed.apply();
        speakIntoMic("Hi");
        mode("Practice").performClick();
        assertTrue(Host.until(() -> activity.learning.contains("s1_best"), 20000));
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(100, feedback.getIntExtra("milestone", 0));
        assertEquals(1, feedback.getIntExtra("sentence_id", 0));
        // Scoring the same sentence again must start no further activity, so the milestone opens
        // feedback only once.
        activity.scoreAttempt(1, "Hi!", "hi", null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
