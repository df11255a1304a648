/*
 * Drives the app as a brand-new user through the entries of the «بیشتر» tab. Each test builds and
 * sets up MainActivity and taps tab 4, then taps the entry in the dialog that lists it.
 * ScreenSteps.next then checks which activity was started and builds it from that intent. From
 * there the test taps through the screen by visible text and asserts what it shows. Host.backend
 * runs before every test and Host.settle after it. The account test pauses the account screen
 * while the activation screen registers a free account, then resumes it to read the result.
 */
package com.jaltavik.english11000;

import static com.jaltavik.english11000.ScreenSteps.dialog;
import static com.jaltavik.english11000.ScreenSteps.dialogOrNull;
import static com.jaltavik.english11000.ScreenSteps.find;
import static com.jaltavik.english11000.ScreenSteps.next;
import static com.jaltavik.english11000.ScreenSteps.tab;
import static com.jaltavik.english11000.ScreenSteps.tap;
import static com.jaltavik.english11000.ScreenSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Tab «بیشتر»: each entry's screen doing its own job for a new user. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    @After
    public void settle() { Host.settle(); }

    @Before
    public void backend() throws Exception {
        // Runs before any activity is built, so every screen a test opens sees what Host.backend
        // has prepared.
        Host.backend();
    }

    /** Starts the app as a new user and opens the given entry of «بیشتر». */
    private static <T extends Activity> ActivityController<T> more(String entry, Class<T> screen) {
        // setup() takes the activity through create, start and resume, so the bottom bar exists
        // before a tab is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 4 is the bar position this class treats as «بیشتر».
        tab(main, 4);
        // The tab opens a dialog of entries; dialog(entry) fails the test unless some showing
        // dialog contains that exact text.
        tap(dialog(entry), entry);
        // Fails unless the last started intent targets the given class, then builds that activity
        // from the same intent, so its extras reach it.
        return next(screen);
    }

    private static View screen(Activity activity) {
        // The decor view is the window's root, so find and texts search the whole screen,
        // including the action bar.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void accountPageShowsThePlanAndRecoveryKeyAfterFreeRegistration() {
        ActivityController<AccountLicenseActivity> account = more("حساب و لایسنس", AccountLicenseActivity.class);
        tap(screen(account.get()), "ثبت ایمیل");
        // The account screen is paused while the activation screen is in front, as it would be on
        // a phone.
        account.pause();
        next(ActivationActivity.class);
        // Fills and sends the form that ActivationActivity shows, and returns the recovery key
        // (text starting "E11K-") from the success dialog; the last assertion expects the same key
        // on the account page.
        String key = ScreenSteps.registerFree();
        // The assertions below expect the plan, status and key of the new registration, so they
        // rely on the account screen showing fresh state after resume.
        account.resume();
        View page = screen(account.get());
        assertNotNull(find(page, "پلن فعلی: رایگان — ۵۰۰ جمله"));
        assertNotNull(find(page, "وضعیت حساب: دارای حساب و لایسنس"));
        assertNotNull(find(page, "کد بازیابی:"));
        assertNotNull(find(page, key));
    }

    @Test
    public void refundTermsOpenFromThePlansOfTheAccountPage() {
        ActivityController<AccountLicenseActivity> account = more("حساب و لایسنس", AccountLicenseActivity.class);
        tap(screen(account.get()), "دسترسی به مسیر کامل");
        ActivityController<PlansActivity> plans = next(PlansActivity.class);
        tap(screen(plans.get()), "یادگیری تضمینی و شرایط بازگشت وجه");
        View terms = screen(next(RefundPolicyActivity.class).get());
        assertNotNull(find(terms, "یادگیری تضمینی و شرایط بازگشت وجه"));
        // The trailing "\n" means the heading and its answer sit in one TextView, with the heading
        // as the first line.
        assertTrue(texts(terms).stream().anyMatch(t -> t.startsWith("چگونه درخواست بازگشت وجه بدهیم؟\n")));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void healthCheckReportsTheLessonsOnThePhone() {
        ActivityController<AccountLicenseActivity> account = more("حساب و لایسنس", AccountLicenseActivity.class);
        // Polls for up to 20 s until lesson 2 is on the device; the report below expects exactly 2
        // of 10 lessons valid.
        assertTrue(Host.until(() -> ContentPackManager.isLessonAvailable(account.get(), 2), 20000));
        tap(screen(account.get()), "بررسی سلامت اپ");
        DiagnosticsActivity health = next(DiagnosticsActivity.class).get();
        View details = find(screen(health), "اطلاعات فنی");
        // full() converts its dp margins itself: at density 2 the card keeps 4dp and the button 2dp.
        int density = (int) health.getResources().getDisplayMetrics().density;
        // With +xhdpi the density is 2, so the button's top margin must be 4 px and the card's 8
        // px; an unconverted 2 or 4 would fail.
        assertEquals(2 * density, ((ViewGroup.MarginLayoutParams) details.getLayoutParams()).topMargin);
        assertEquals(4 * density, ((ViewGroup.MarginLayoutParams) ((View) details.getParent()).getLayoutParams()).topMargin);
        tap(screen(health), "اطلاعات فنی");
        // Joining every text with "\n" lets the checks below match whole report lines that end in
        // a newline.
        String report = String.join("\n", texts(dialog("اطلاعات فنی برنامه")));
        assertTrue(report, report.contains("Plan: free\n"));
        assertTrue(report, report.contains("Text contents: 2/10 valid (plan free, missing 8, invalid 0)\n"));
    }

    @Test
    public void placementTestEndsInAResultWhoseFreeActivationOpensTheRegistrationForm() {
        AssessmentActivity test = more("تعیین سطح رایگان", AssessmentActivity.class).get();
        // Every answer wrong: the adaptive test settles on A1 within its 24 questions.
        for (int i = 0; i < 24 && dialogOrNull("نتیجه تعیین سطح شما") == null; i++) {
            // The last question asked carries the index of its right choice.
            int right = test.asked.get(test.asked.size() - 1).correct;
            // Clicks choice 1 when the right one is 0 and choice 0 otherwise, so every answer is
            // wrong.
            test.choices.getChildAt(right == 0 ? 1 : 0).performClick();
            test.next.performClick();
            // Runs pending main-thread work so the result dialog can appear before the loop checks
            // for it again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View result = dialog("نتیجه تعیین سطح شما");
        assertTrue(texts(result).stream().anyMatch(t -> t.contains("پیشنهاد ما: فعال\u200cسازی ۵۰۰ جمله.")));
        tap(result, "فعال\u200cسازی ۵۰۰ جمله");
        ActivityController<ActivationActivity> activation = next(ActivationActivity.class);
        // The result's button must open activation in "free" entry mode.
        assertEquals("free", activation.getIntent().getStringExtra("v8_entry_mode"));
        assertFalse(activation.get().isFinishing());
        // The activation screen must stay open and show its registration form dialog rather than
        // finishing at once.
        assertNotNull(dialogOrNull("ثبت ایمیل و ادامه"));
    }
}
