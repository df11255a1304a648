package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.SpokenPcm;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final int[] LESSON_ONE_ANSWERS = {2, 7, 11, 13, 15, 4, 7, 17, 19, 21, 23, 25, 27, 5, 29, 31, 33, 35, 37, 39, 41, 43, 44, 46, 48, 50};
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Host.startMain();
    }

    @After
    public void quiet() {
        // Stops any capture a test left running, so it cannot keep reading from the shadow
        // microphone into the next test.
        activity.stopCapture();
    }

    /** Each microphone the app opens hears the next answer, then silence. */
    private static void answer(String... answers) {
        // Queued answers are shared by every AudioRecord; each record takes the head of the queue
        // on its first read. For example, answer("a", "b") gives the first record "a", the second
        // "b", and any later record silence only.
        Deque<String> next = new ArrayDeque<>(Arrays.asList(answers));
        Map<AudioRecord, short[]> heard = new ConcurrentHashMap<>();
        Map<AudioRecord, int[]> at = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                short[] pcm = heard.computeIfAbsent(record, r -> {
                    // Reads may come from different threads, so polling the shared deque is
                    // synchronized.
                    synchronized (next) { return next.isEmpty() ? new short[0] : SpokenPcm.speak(next.poll(), 16000); }
                });
                int[] pos = at.computeIfAbsent(record, r -> new int[1]);
                // Once a record's PCM runs out it reads zeros, and this trailing silence is what
                // lets the recognizer's endpointer close the utterance.
                for (int i = 0; i < size; i++) data[offset + i] = pos[0] < pcm.length ? pcm[pos[0]++] : 0;
                // Always reports a full read, so the app's capture loop never sees a short or
                // failed read.
                return size;
            }
        });
    }

    private void openTalk() {
        Host.find(activity.getWindow().getDecorView(), "مکالمه").performClick();
    }

    private View inTalk(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Host.find(dialog.getWindow().getDecorView(), label);
    }

    @Test
    public void lessonOneConversationRunsToItsScoreAndTheInvitationSaysItWasRecorded() {
        // Reports a successful TTS start, so the app's spoken lines reach the shadow TTS and
        // getLastSpokenText can check them.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String[] lines = new String[LESSON_ONE_ANSWERS.length];
        for (int i = 0; i < lines.length; i++) lines[i] = activity.lessonEnglish().get(LESSON_ONE_ANSWERS[i] - 1);
        answer(lines);
        openTalk();
        assertEquals("Hi!", shadowOf(activity.tts).getLastSpokenText());
        // Waits, with a 120000 ms limit, for the stored completion time, and only then reads the
        // score.
        assertTrue(Host.until(() -> activity.learning.contains("talk_lesson_1_last_at"), 120000));
        assertEquals(100, activity.learning.getInt("talk_lesson_1_last_score", 0));
        assertEquals(1, activity.learning.getInt("talk_lesson_1_completed_total", 0));
        assertFalse(activity.learning.contains("talk_lesson_1_active_v2"));
        assertEquals("مکالمه تمام شد! امتیاز: ۱۰۰ از ۱۰۰", activity.talkStatus.getText().toString());
        inTalk("بستن").performClick();
        // Runs the main-thread work queued by closing the dialog before the invitation text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("مکالمهٔ درس اول ثبت شد؛ امتیاز قبلی‌ات 100 از ۱۰۰ بود. دو یا سه روز دیگه دوباره تمرین کن.",
                activity.talkInvite.getText().toString());
    }

    @Test
    public void anUnrelatedAnswerGetsTheEnginesHelp() {
        // A second miss moves on; after two misses in a row the profile picks the full pattern.
        answer("banana", "banana");
        openTalk();
        assertTrue(Host.until(() -> activity.talkHint.getText().length() > 0, 30000));
        assertEquals("I'm + adjective", activity.talkHint.getText().toString());
    }

    @Test
    public void leavingAndComingBackResumesAtTheSamePromptAfterFourUnclearTurns() {
        answer("Hello!");
        openTalk();
        // Unclear turns 1 and 2 (the second pauses), then 3 and 4 after tapping the mic again.
        for (int tap = 0; tap < 3; tap++) {
            // Only "Hello!" is queued, so every microphone after the first hears silence only.
            assertTrue(Host.until(() -> activity.capture == null, 30000));
            if (tap < 2) inTalk("پاسخ بده").performClick();
        }
        inTalk("بستن").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openTalk();
        assertEquals("Good morning. How are you?", activity.talkPrompt.getText().toString());
    }

    @Test
    public void practiceOnLessonOneFirstAsksTheQuestionOfItsPair() {
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Moves to a chosen sentence of lesson one before Practice is tapped.
        activity.position = 6;
        activity.showSentence();
        // Called with no answers, so every microphone the app opens hears only zeros.
        answer();
        ((TextView) Host.find(activity.getWindow().getDecorView(), "Practice")).performClick();
        assertEquals("How are you?", shadowOf(activity.tts).getLastSpokenText());
    }
}
