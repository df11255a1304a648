/*
 * Drives dictation and word lookup in MainActivity through its real views. Host.startMain launches
 * the app and waits for lesson text, dictate presses the Dictate button, and each dialog step
 * finds its label under top. openAt moves the activity to a lesson and sentence, and tap turns a
 * word's text offset into a touch point with the native text layout. The tests check the spoken
 * sentence, marking of a misspelt word, the per-word spell_…_due times in the learning
 * preferences, lookups counted once, and that the sample word-mode asset has a sense for every
 * token of the sample lessons.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap lands on its word
public class DictationWordModeTest {
    @After
    public void settle() { Host.settle(); }

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Host.startMain();
    }

    /**
     * Root view of the most recently shown dialog, where write and click look for their labels.
     */
    private static View top() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private void dictate() {
        Host.find(activity.getWindow().getDecorView(), "Dictate").performClick();
    }

    private static void write(String field, String text) { ((TextView) Host.find(top(), field)).setText(text); }

    private static void click(String label) { Host.find(top(), label).performClick(); }

    /**
     * The lesson number is set before showLesson loads it, and the sentence position only after,
     * just before showSentence displays it.
     */
    private void openAt(int lesson, int position) {
        activity.lessonNumber = lesson;
        activity.showLesson();
        activity.position = position;
        activity.showSentence();
    }

    /** Taps the middle of the word in the practice screen's English sentence. */
    private void tap(String word) {
        TextView english = activity.english;
        // Offset of the word's middle character: a four-letter word starting at offset 7 gives 7 +
        // 2 = 9; the first occurrence is used.
        int at = english.getText().toString().indexOf(word) + word.length() / 2;
        Layout layout = english.getLayout();
        int line = layout.getLineForOffset(at);
        float x = english.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        // x comes from the character's horizontal position and y from the middle of its line, both
        // shifted by padding into view coordinates.
        float y = english.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A down then an up at the same point forms a tap for the view's own touch handling.
        english.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        english.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aRightDictationIsAcceptedAndReopensAtTheNextSentence() {
        dictate();
        // Completing text-to-speech setup by hand lets the activity speak; the first dictation
        // speaks the first sentence of lesson 1.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hi!", shadowOf(activity.tts).getLastSpokenText());
        write("جملهٔ کامل", "hi");
        click("بررسی");
        assertNotNull(Host.find(top(), "درست نوشتی!"));
        // The right answer counts as one dictation exposure on sentence 1's coach profile.
        assertEquals(1, activity.coach.sentenceProfile(1).dictationExposures);
        Dialog board = ShadowDialog.getLatestDialog();
        click("بستن");
        assertFalse(board.isShowing());

        // Reopening shows sentence 2 of 50, so the place moved on after the right answer.
        dictate();
        assertNotNull(Host.find(top(), "دیکته • درس ۱ • جملهٔ ۲ از ۵۰"));
        assertEquals("Hello!", shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void aMisspeltWordIsMarkedAndComesBackOnItsDay() {
        openAt(2, 0);
        // dictation_place_2 sets where lesson 2's dictation opens; 16 selects the sentence whose
        // blank is slowly.
        activity.learning.edit().putInt("dictation_place_2", 16).apply();
        dictate();
        assertNotNull(Host.find(top(), "Can you speak _____, please?"));
        write("جای خالی ۱", "slowley");
        click("بررسی");
        Spanned marked = (Spanned) ((TextView) Host.find(top(), "Can you speak slowly, please?")).getText();
        // Exactly one coloured span, and it covers the expected word slowly rather than the typed
        // text.
        ForegroundColorSpan[] wrong = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        assertEquals(1, wrong.length);
        assertEquals("slowly", marked.subSequence(marked.getSpanStart(wrong[0]), marked.getSpanEnd(wrong[0])).toString());
        // Retrying keeps the place on the missed sentence.
        click("دوباره");
        assertNotNull("the place stays at the missed sentence", Host.find(top(), "Can you speak _____, please?"));
        click("بستن");

        // The next sentence blanks "speak" until "slowly" is due again, a day later.
        activity.learning.edit().putInt("dictation_place_2", 17).apply();
        dictate();
        assertNotNull(Host.find(top(), "Sure, I’ll _____ slowly."));
        click("بستن");
        SharedPreferences.Editor dayLater = activity.learning.edit();
        for (Map.Entry<String, ?> e : activity.learning.getAll().entrySet()) {
            // Moving each spelling due time back by 86,400,000 ms, one day, makes every scheduled
            // word due now without waiting.
            if (e.getKey().startsWith("spell_") && e.getKey().endsWith("_due")) dayLater.putLong(e.getKey(), (Long) e.getValue() - 86_400_000L);
        }
        dayLater.apply();
        dictate();
        // With slowly due again, it is chosen over speak as the blank.
        assertNotNull(Host.find(top(), "Sure, I’ll speak _____."));
    }

    @Test
    public void tappingNameShowsItsMeaningRoleAndIpaAndCountsOnce() {
        openAt(1, 9);
        tap("name");
        assertNotNull(Host.find(top(), "name"));
        // The lookup dialog puts meaning, role and the whole sentence's IPA in one text separated
        // by newlines.
        assertNotNull(Host.find(top(), "معنی: اسم، نام\nنقش: اسم\n\nتلفظ جمله:\n/wˌʌts jʊɹ nˈeɪm/"));
        click("باشه");
        tap("name");
        assertEquals("a second look within five minutes is the same lookup", 1, activity.learning.getInt("lookup_name_count", 0));
    }

    @Test
    public void aLookedUpWordIsPreferredAsABlank() {
        openAt(2, 17);
        activity.learning.edit().putInt("dictation_place_2", 17).apply();
        dictate();
        assertNotNull(Host.find(top(), "Sure, I’ll _____ slowly."));
        click("بستن");
        // Looking up slowly in the practice screen makes it the preferred blank at the next
        // dictation of this sentence.
        tap("slowly");
        click("باشه");
        dictate();
        assertNotNull(Host.find(top(), "Sure, I’ll speak _____."));
    }

    /** The sample asset has a sense for every word of the sample lessons, under the app's context rule. */
    @Test
    public void theSampleAssetCoversEveryWordOfTheSampleLessons() throws Exception {
        try (WordModeStore store = WordModeStore.open(activity)) {
            for (int lesson = 1; lesson <= 3; lesson++) {
                JSONArray lines = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/content/lesson_" + lesson + ".json")), StandardCharsets.UTF_8));
                for (int i = 0; i < lines.length(); i++) {
                    String text = lines.getJSONObject(i).getString("en");
                    Matcher m = RecognitionDiffHighlighter.TOKEN.matcher(text);
                    for (int token = 0; m.find(); token++) {
                        // Sentences are numbered across lessons at 50 per lesson, so line index 3
                        // of lesson 2 is sentence 50 + 3 + 1 = 54; the token index and the text
                        // before and after the word are passed as context.
                        WordModeStore.Sense sense = store.find((lesson - 1) * 50 + i + 1, token, m.group(), text.substring(0, m.start()), text.substring(m.end()));
                        assertNotNull(text + " / " + m.group(), sense);
                        // A sense counts only when its meaning, role and sentence IPA are all
                        // non-empty.
                        assertFalse(sense.meaning.isEmpty() || sense.role.isEmpty() || sense.sentenceIpa.isEmpty());
                    }
                }
            }
        }
    }
}
