/*
 * Drives the app's backend-facing flows end to end through its own classes after Host.backend() in
 * setUp. The flows are registration, server pricing, free sign-up with lesson download, the
 * activation forms, licence and checkout refusals, and the purchase deep link. Asynchronous
 * results are awaited with Host.until and then checked against the app's stored state, the files
 * under target/backend-state, and the texts of showing dialogs. Callbacks write into one-element
 * arrays because lambdas can only capture effectively final locals. Host.settle runs after every
 * test.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The backend jobs of issue 3, each through the app's own classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    @After
    public void settle() { Host.settle(); }

    /**
     * Directory whose files these tests read and write as the server's state, e.g.
     * installs/<installation id>.json and pricing.json.
     */
    private static final File STATE = new File("target/backend-state");
    private Context ctx;
    private LearningAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        ctx = RuntimeEnvironment.getApplication();
        analytics = new LearningAnalytics(ctx);
    }

    @Test
    public void registrationKeepsTheTokenTheServerMinted() throws Exception {
        // Blocks until an install token is known; the returned value must match the token recorded
        // on the server side for this installation id.
        String token = BackendSession.ensureBlocking(ctx, analytics);
        assertEquals(serverToken(), token);
        assertEquals(token, BackendSession.token(ctx));
        // A second call reuses the stored token; registering again would mint a new one.
        assertEquals(token, BackendSession.ensureBlocking(ctx, analytics));
        assertEquals(token, serverToken());
    }

    @Test
    public void plansScreenShowsTheServersPrices() throws Exception {
        File pricing = new File(STATE, "pricing.json");
        // Overrides the prices the server reports; the finally block deletes the file so later
        // tests see the default pricing again.
        Files.writeString(pricing.toPath(), "{\"silver_price\": 777000, \"gold_price\": 1555000}");
        try {
            PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
            View screen = plans.getWindow().getDecorView();
            // 777000 and 1555000 must appear formatted with Persian digits and the Arabic
            // thousands separator, followed by the currency word, in any TextView of the screen.
            assertTrue(Host.until(() -> texts(screen).contains("۷۷۷٬۰۰۰ تومان")
                    && texts(screen).contains("۱٬۵۵۵٬۰۰۰ تومان"), 20000));
        } finally {
            pricing.delete();
        }
    }

    @Test
    public void freeInstallSyncsTheServersLessonText() throws Exception {
        // Index 0 records that the callback ran, index 1 the ok flag it received, so a failed call
        // is distinguished from one that never answered.
        boolean[] signedIn = new boolean[2];
        ActivationManager.activateFreeAsync(ctx, analytics, "Sara", uniqueEmail(), (ok, message, key) -> {
            signedIn[0] = true;
            signedIn[1] = ok;
        });
        assertTrue(Host.until(() -> signedIn[0], 20000));
        assertTrue(signedIn[1]);

        // A boxed Boolean stays null until the callback fires, which lets the wait tell "not
        // answered yet" from "answered false".
        Boolean[] synced = new Boolean[1];
        ContentPackManager.syncEntitledAsync(ctx, analytics, (ok, message) -> synced[0] = ok);
        assertTrue(Host.until(() -> synced[0] != null, 30000));
        // The stand-in serves lessons 1-3 of the free plan's 10, so the sync stops at lesson 4.
        assertFalse(synced[0]);
        for (int lesson = 1; lesson <= 3; lesson++) assertTrue(ContentPackManager.isLessonAvailable(ctx, lesson));
        assertFalse(ContentPackManager.isLessonAvailable(ctx, 4));
        // Compares the served file with what the app stored; index 49 is the last of the 50
        // sentences, so a truncated copy would fail.
        JSONArray served = new JSONArray(Files.readString(new File("stubs/content/lesson_1.json").toPath()));
        JSONArray stored;
        try (InputStream in = ContentPackManager.openLesson(ctx, 1)) {
            stored = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(50, stored.length());
        assertEquals(served.getJSONObject(49).getString("fa"), stored.getJSONObject(49).getString("fa"));
    }

    @Test
    public void freeRegistrationFormRefusesABadEmailThenGrantsTheFreePlan() {
        // The entry mode extra selects the registration form, which opens in a dialog rather than
        // the activity window.
        Intent intent = new Intent(ctx, ActivationActivity.class).putExtra("v8_entry_mode", "register");
        Robolectric.buildActivity(ActivationActivity.class, intent).setup();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Fields are collected in depth-first order, so index 0 is the name field and index 1 the
        // email field.
        List<EditText> fields = views(form, EditText.class);
        Button submit = button(form, "ثبت ایمیل و ادامه");
        fields.get(0).setText("Sara Ahmadi");
        // Passes the form's pattern but is longer than an address may be, so the server refuses it.
        fields.get(1).setText("a".repeat(250) + "@example.com");
        submit.performClick();
        assertTrue(Host.until(() -> shownTexts().contains("فعال‌سازی انجام نشد"), 20000));
        assertTrue(shownTexts().contains("ایمیل معتبر وارد کن."));
        assertFalse(ActivationManager.isActivated(ctx));

        // A random address per run keeps the server from seeing an address it already registered
        // in an earlier test or run.
        String email = uniqueEmail();
        fields.get(1).setText(email);
        submit.performClick();
        assertTrue(Host.until(() -> ActivationManager.isActivated(ctx), 20000));
        assertEquals("free", EntitlementManager.currentPlan(ctx));
        assertEquals(email, ActivationManager.email(ctx));
        assertTrue(Host.until(() -> shownTexts().contains("تبریک! پلن رایگان فعال شد"), 5000));
    }

    @Test
    public void licenceKeyIsRefusedAndThePlanStays() {
        // The recover entry mode shows the licence-key field; after the refusal the plan must stay
        // free and no recovery key may be stored.
        Intent intent = new Intent(ctx, ActivationActivity.class).putExtra("v8_entry_mode", "recover");
        Robolectric.buildActivity(ActivationActivity.class, intent).setup();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        views(dialog, EditText.class).get(0).setText("E11K-ABCD-EFGH-JKLM");
        button(dialog, "فعال‌سازی").performClick();
        assertTrue(Host.until(() -> shownTexts().contains("تأیید لایسنس انجام نشد"), 20000));
        // The licence server's own refusal is what the user reads.
        assertTrue(shownTexts().contains("سرور لایسنس در این نسخه در دسترس نیست"));
        assertEquals("free", EntitlementManager.currentPlan(ctx));
        assertFalse(ActivationManager.isActivated(ctx));
        assertEquals("", ActivationManager.recoveryKey(ctx));
    }

    @Test
    public void refusedCheckoutShowsTheMessageAndOpensNoPaymentPage() {
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        button(plans.getWindow().getDecorView(), "خرید پلن نقره‌ای").performClick();
        // Buying opens a confirmation dialog; only its continue button starts the checkout
        // request.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ادامه به پرداخت").performClick();
        assertTrue(Host.until(() -> shownTexts().contains("برقراری ارتباط با پرداخت انجام نشد"), 20000));
        assertTrue(shownTexts().contains("پرداخت در این نسخه در دسترس نیست"));
        // No started activity means the app opened no payment page after the refusal.
        assertNull(shadowOf(plans).getNextStartedActivity());
    }

    @Test
    public void purchaseReturnLinkKeepsTheTokenAndTheLicenceServerKeepsThePlanFree() {
        // Built as a browser would send it, so resolution goes through the manifest's intent
        // filters rather than an explicit component.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("english11000://purchase/complete?token=pt-4711"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = ctx.getPackageManager().resolveActivity(link, 0);
        assertNotNull(target);
        assertEquals(ActivationActivity.class.getName(), target.activityInfo.name);
        // The resolved class name is set explicitly so Robolectric can build the activity from the
        // same link.
        Robolectric.buildActivity(ActivationActivity.class, link.setClassName(ctx, target.activityInfo.name)).setup();
        // The token from the link's query string must be kept under pending_purchase_token in the
        // entitlements preferences.
        assertEquals("pt-4711", ctx.getSharedPreferences("entitlements", Context.MODE_PRIVATE)
                .getString("pending_purchase_token", ""));
        // Wait for the re-verification to be answered before looking at the plan.
        assertTrue(Host.until(() -> !BackendSession.token(ctx).isEmpty() && !running("entitlement-check"), 20000));
        assertEquals("free", EntitlementManager.currentPlan(ctx));
        assertFalse(ActivationManager.isActivated(ctx));
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private String serverToken() throws Exception {
        // The server keeps one JSON file per installation id; its install_token field is the token
        // the server minted.
        File install = new File(STATE, "installs/" + analytics.installationId() + ".json");
        return new JSONObject(Files.readString(install.toPath())).getString("install_token");
    }

    private static String uniqueEmail() {
        return "learner." + UUID.randomUUID() + "@example.com";
    }

    /**
     * Scans every live thread by name, letting a test wait for a named background worker that
     * exposes no callback.
     */
    private static boolean running(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (threadName.equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    /** Every text on the screens and dialogs now showing. */
    private static String shownTexts() {
        StringBuilder out = new StringBuilder();
        // Only dialogs still showing are read, so dismissed dialogs leave no stale text behind.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.append(texts(d.getWindow().getDecorView()));
        return out.toString();
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Every TextView, Buttons included, adds its text and a newline, empty ones too.
        for (TextView t : views(root, TextView.class)) out.append(t.getText()).append('\n');
        return out.toString();
    }

    private static Button button(View root, String label) {
        // Matches the whole label exactly, not a substring; the first match in depth-first order
        // wins.
        for (Button b : views(root, Button.class)) if (label.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + label);
    }

    /**
     * Depth-first pre-order walk: the root comes before its children, and children come in index
     * order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
