/*
 * Each test starts MainActivity, waits in start until the needed lesson text is stored, opens the
 * levels tab with ScreenSteps.tab and reads the lesson rows of its dialog. A guest sees two open
 * lessons. A locked lesson 3 leads through free registration in ActivationActivity, after which
 * the main activity resumes and three lessons open. A free-plan user tapping locked lesson 11 is
 * sent to PlansActivity. Host.settle after each test waits out the app's worker threads.
 */
package com.jaltavik.english11000;

import static com.jaltavik.english11000.ScreenSteps.dialog;
import static com.jaltavik.english11000.ScreenSteps.dialogOrNull;
import static com.jaltavik.english11000.ScreenSteps.next;
import static com.jaltavik.english11000.ScreenSteps.tab;
import static com.jaltavik.english11000.ScreenSteps.tap;
import static com.jaltavik.english11000.ScreenSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tab «سطح‌ها»: which lessons a new user can open, and where a locked one leads. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    @After
    public void settle() { Host.settle(); }

    /**
     * Status suffix of an open lesson row; openLessons keeps rows ending in a Persian comma
     * followed by this suffix.
     */
    private static final String OPEN = "آماده تمرین";
    /**
     * Kept so a test can pause and resume the main activity around another screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void backend() throws Exception {
        Host.backend();
    }

    /** Starts the app and waits until it has fetched the given lesson's text. */
    private MainActivity start(int lesson) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Lesson text comes from the content sync, so the test polls until the lesson counts as
        // available, for up to 20 seconds.
        assertTrue(Host.until(() -> ContentPackManager.isLessonAvailable(activity, lesson), 20000));
        return activity;
    }

    private static List<String> openLessons() {
        List<String> open = new ArrayList<>();
        for (String text : texts(dialog("سطح\u200cها"))) if (text.endsWith("، " + OPEN)) open.add(text);
        return open;
    }

    @Test
    public void guestHasTheFirstTwoLessonsOpenAndPicksTheSecond() {
        MainActivity activity = start(2);
        tab(activity, 3);
        assertEquals(Arrays.asList("درس ۱، " + OPEN, "درس ۲، " + OPEN), openLessons());
        tap(dialog("سطح\u200cها"), "درس ۲، " + OPEN);
        // Choosing an open lesson closes the dialog, switches the lesson and saves it as
        // lastLesson in the activity's preferences.
        assertNull(dialogOrNull("سطح\u200cها"));
        assertEquals(2, activity.lessonNumber);
        assertEquals(2, activity.getPreferences(Activity.MODE_PRIVATE).getInt("lastLesson", 0));
    }

    @Test
    public void guestRegistersFreeFromLessonThreeAndFindsTheSampleLessonsOpen() {
        MainActivity activity = start(2);
        tab(activity, 3);
        tap(dialog("سطح\u200cها"), "درس ۳، قفل • با ثبت\u200cنام رایگان باز می\u200cشود");
        tap(dialog("فعال\u200cسازی رایگان"), "فعال\u200cسازی رایگان");
        // The main activity is paused while ActivationActivity is in front and resumed after it
        // finishes; the list is then polled until a third open lesson shows.
        main.pause();
        ActivityController<ActivationActivity> activation = next(ActivationActivity.class);
        // This entry point opens the activation screen in register mode.
        assertEquals("register", activation.getIntent().getStringExtra("v8_entry_mode"));
        ScreenSteps.registerFree();
        assertTrue(activation.get().isFinishing());
        main.resume();
        assertTrue(Host.until(() -> openLessons().size() == 3, 20000));
        assertEquals(Arrays.asList("درس ۱، " + OPEN, "درس ۲، " + OPEN, "درس ۳، " + OPEN), openLessons());
    }

    @Test
    public void freePlanPastItsLessonsIsOfferedThePlans() {
        Application app = RuntimeEnvironment.getApplication();
        // A nanoTime-based address makes each run register a new user; the test then waits until
        // activation lands.
        ActivationManager.activateFreeAsync(app, new LearningAnalytics(app), "Sara Ahmadi",
                "learner" + System.nanoTime() + "@example.com", null);
        assertTrue(Host.until(() -> ActivationManager.isActivated(app), 20000));
        MainActivity activity = start(3);
        tab(activity, 3);
        // Lesson 11 lies further down the list, so the list is scrolled before its row is looked
        // for.
        ScreenSteps.scrollList(dialog("سطح\u200cها"), 10);
        tap(dialog("سطح\u200cها"), "درس ۱۱، قفل • در پلن بالاتر");
        tap(dialog("مشاهده پلن\u200cها"), "مشاهده پلن\u200cها");
        next(PlansActivity.class);
    }
}
