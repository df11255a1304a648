/*
 * Exercises the app's background work through its own classes after Host.backend(). Covered are
 * the analytics and feedback upload jobs, cloud progress push and restore, the one-time
 * announcement dialog, and the update check. runScheduledJob takes a job the app handed to
 * JobScheduler and runs it as the system would, waiting until jobFinished is called. Results are
 * checked both in the app's own stores and in the server's files under target/backend-state. Each
 * test ends by deleting the announcement file and calling Host.settle.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;

/** Issue 3: the app's background work against the backend stand-in, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    private static final File STATE = new File("target/backend-state");
    /**
     * Present only in the announcement test; deleting it after every test keeps other MainActivity
     * launches from showing it.
     */
    private static final File ANNOUNCEMENT = new File(STATE, "announcement.json");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backend() throws Exception {
        Host.backend();
    }

    @After
    public void removeAnnouncement() {
        ANNOUNCEMENT.delete();
        Host.settle();
    }

    @Test
    public void syncJobUploadsAckedEventsChecksRewardsAndPushesProgress() throws Exception {
        // Marks this install as server-activated on the free plan before the analytics and
        // progress sync run.
        ActivationManager.markServerActivated(app, "free", "learner@example.com", "Learner", "", "", "");
        LearningAnalytics analytics = new LearningAnalytics(app);
        analytics.track("lesson_opened", 3, 1, -1);
        // The queued event's id is captured now so it can be found later in the server's
        // per-install NDJSON event log.
        String eventId = analytics.readBatch(1).getJSONObject(0).getString("event_id");

        ShadowJobService job = runScheduledJob(AnalyticsSyncJobService.class);

        // False means the job finished without asking the system to retry, i.e. the upload, reward
        // check and progress push all went through.
        assertFalse(job.getIsRescheduleNeeded());
        assertEquals(0, analytics.pendingCount());
        assertEquals(0, analytics.readBatch(10).length());
        assertTrue(read("events/" + analytics.installationId() + ".ndjson").contains(eventId));
        // After the job the reward state must read waiting_grant with a server limit of 500.
        assertEquals("waiting_grant", ChallengeRewardContent.healthStatus(app));
        assertEquals(500, ChallengeRewardContent.serverLimit(app));
        // The pushed revision on the server must equal the one the app recorded locally, proving
        // the push completed.
        long pushed = new JSONObject(read("progress/" + analytics.installationId() + ".json")).getLong("revision");
        assertTrue(pushed > 0);
        assertEquals(pushed, CloudProgressManager.revision(app));
    }

    @Test
    public void feedbackIsUploadedAndListedInSupportInbox() throws Exception {
        String text = "صدای جمله ۳ قطع می‌شود";
        Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        find(form.getWindow().getDecorView(), EditText.class).setText(text);
        withText(form.getWindow().getDecorView(), "ارسال بازخورد").performClick();
        assertEquals(1, FeedbackQueue.pendingCount(app));
        String feedbackId = FeedbackQueue.readMetadata(FeedbackQueue.metadataFiles(app).get(0)).getString("feedback_id");
        // An unparseable item is added alongside the good one; its modification time of 1000 ms
        // after the epoch makes it the oldest file in the queue.
        File broken = new File(FeedbackQueue.queueDir(app), "broken.json");
        Files.writeString(broken.toPath(), "{", StandardCharsets.UTF_8);
        assertTrue("queued before the good item", broken.setLastModified(1000));

        // The job must still finish without a reschedule and leave nothing pending despite the
        // broken item.
        assertFalse(runScheduledJob(FeedbackUploadJobService.class).getIsRescheduleNeeded());
        assertEquals(0, FeedbackQueue.pendingCount(app));
        String install = new LearningAnalytics(app).installationId();
        // The server stores each feedback under feedback/<install id>/<feedback id>/meta.json.
        assertEquals(text, new JSONObject(read("feedback/" + install + "/" + feedbackId + "/meta.json")).getString("message"));

        // A second FeedbackActivity lists the inbox, which is filled asynchronously from the
        // server.
        View inbox = Robolectric.buildActivity(FeedbackActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(Host.until(() -> withText(inbox, text) != null, 20000));
        // findViewsWithText matches substrings, so the found view holds the message plus its
        // waiting-for-reply status.
        assertTrue(((TextView) withText(inbox, text)).getText().toString().contains("در انتظار پاسخ"));
    }

    @Test
    public void progressIsPushedAndANewerServerCopyRestored() throws Exception {
        ActivationManager.markServerActivated(app, "free", "learner@example.com", "Learner", "", "", "");
        LearningAnalytics analytics = new LearningAnalytics(app);
        String stored = "progress/" + analytics.installationId() + ".json";

        // First sync with no server copy: ok is true and restored false, and the revision it
        // returns is the one now stored on the server.
        Object[] pushed = syncNow(analytics);
        assertEquals(true, pushed[0]);
        assertEquals(false, pushed[1]);
        long revision = new JSONObject(read(stored)).getLong("revision");
        assertTrue(revision > 0);
        assertEquals(revision, pushed[2]);

        // nav_updated_at is one minute ahead of now, so the server's navigation is newer than
        // anything recorded locally.
        JSONObject snapshot = new JSONObject().put("schema", 3).put("last_lesson", 7).put("last_position", 12)
                .put("nav_updated_at", System.currentTimeMillis() + 60_000).put("completed_lessons", new JSONArray("[1,2]"))
                .put("user_prefs", new JSONObject().put("showTranslation", false));
        // Writes the server copy at revision + 5, e.g. 3 becomes 8.
        Files.writeString(new File(STATE, stored).toPath(), new JSONObject().put("revision", revision + 5).put("snapshot", snapshot)
                .put("daily", new JSONArray()).toString(), StandardCharsets.UTF_8);

        Object[] restored = syncNow(analytics);
        assertEquals(true, restored[0]);
        assertEquals(true, restored[1]);
        // After restoring, the sync returns one past the server copy, e.g. 8 becomes 9, i.e.
        // revision + 6.
        assertEquals(revision + 6, restored[2]);
        // The restored snapshot must reach the app's preferences: showTranslation off, last lesson
        // 7, and lesson 2 completed.
        assertFalse(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("showTranslation", true));
        assertEquals(7, app.getSharedPreferences("learning", Context.MODE_PRIVATE).getInt("cloud_last_lesson", 0));
        assertTrue(app.getSharedPreferences("learning", Context.MODE_PRIVATE).getBoolean("lesson_2_completed", false));
    }

    @Test
    public void progressRecordedWhileASyncIsInFlightIsLeftForTheNextSync() throws Exception {
        ActivationManager.markServerActivated(app, "free", "learner@example.com", "Learner", "", "", "");
        LearningAnalytics analytics = new LearningAnalytics(app);
        File stored = new File(STATE, "progress/" + analytics.installationId() + ".json");
        // mkfifo needs the directory to exist; mkdirs runs only when it does not.
        assertTrue(stored.getParentFile().isDirectory() || stored.getParentFile().mkdirs());
        // A named pipe holds the stand-in's read of its copy, that is the sync in flight, until written.
        assertEquals(0, new ProcessBuilder("mkfifo", stored.getPath()).start().waitFor());
        Thread sync = new Thread(() -> CloudProgressManager.syncBlocking(app, analytics, false));
        sync.start();
        // Opening a named pipe for writing blocks until a reader opens it, so when this returns
        // the sync thread is in the middle of its read.
        try (FileOutputStream pipe = new FileOutputStream(stored)) {
            // Navigation recorded while that read is pending is the change that must survive for
            // the next sync.
            CloudProgressManager.recordNavigation(app, 4, 9);
            pipe.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // Bounded join so a hung sync cannot stall the test run forever.
        sync.join(30000);
        // File.isFile is false for a named pipe, so this holds only once the sync has left a
        // regular file at that path.
        assertTrue(stored.isFile());
        assertTrue(CloudProgressManager.lastSyncAt(app) > 0);
        // The mid-flight navigation is still unsynced, so another automatic sync must be wanted.
        assertTrue(CloudProgressManager.shouldAutoSync(app));
    }

    @Test
    public void announcementShownOnceAndItsActionOpensCheckout() throws Exception {
        // The action URL must be handed to CheckoutActivity unchanged as the checkout_url extra.
        String url = "https://backend.example/index.php?option=com_english11000&view=plans";
        Files.writeString(ANNOUNCEMENT.toPath(), new JSONObject().put("id", "spring-offer").put("title", "پیشنهاد بهار")
                .put("body", "تخفیف پلن طلایی").put("action_label", "مشاهده").put("action_url", url).toString());
        ActivationManager.markServerActivated(app, "free", "learner@example.com", "Learner", "", "", "");

        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the announcement body.
        assertEquals("تخفیف پلن طلایی", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the activity start posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("checkout_url"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The second launch's check is over when its worker thread is; then nothing new may show.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("remote-message")) t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object still being the latest proves the second launch showed the
        // announcement no more than once.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateCheckSaysThisBuildIsCurrent() throws Exception {
        Activity account = Robolectric.buildActivity(AccountLicenseActivity.class).setup().get();
        ArrayList<View> tiles = new ArrayList<>();
        // The tile is found by its content description, not its visible text.
        account.getWindow().getDecorView().findViewsWithText(tiles, "بررسی آپدیت اپلیکیشن", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tiles.get(0).performClick();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The expected text is built from the installed versionName, so the check holds for any
        // build.
        String expected = "نسخه فعلی: " + version + "\nاین نسخه به‌روز است.";
        assertTrue(Host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), expected) != null;
        }, 20000));
    }

    /** Runs the job the app scheduled for this JobService, as the system would, until it calls jobFinished. */
    private ShadowJobService runScheduledJob(Class<? extends JobService> type) {
        JobInfo scheduled = null;
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // The last pending job whose service class matches is kept; the assertion fails when
            // the app scheduled none.
            if (job.getService().getClassName().equals(type.getName())) scheduled = job;
        }
        assertNotNull(type.getSimpleName() + " is scheduled", scheduled);
        JobService service = Robolectric.buildService(type).create().get();
        // JobParameters has no public constructor; the system hands one over in a parcel.
        Parcel parcel = Parcel.obtain();
        // The job id is written first, then the position is rewound so createFromParcel reads from
        // the start.
        parcel.writeInt(scheduled.getId());
        parcel.setDataPosition(0);
        JobParameters parameters = JobParameters.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // true means the service continues the work asynchronously; its completion is seen only
        // through jobFinished on the shadow.
        assertTrue(service.onStartJob(parameters));
        ShadowJobService shadow = Shadow.extract(service);
        // Up to 60 seconds, since a job may make several server round trips.
        assertTrue(type.getSimpleName() + " finished", Host.until(shadow::getIsJobFinished, 60000));
        return shadow;
    }

    /** CloudProgressManager.syncNow's callback values: ok, restored, revision. */
    private Object[] syncNow(LearningAnalytics analytics) {
        // An AtomicReference carries the callback's values, which may arrive on another thread,
        // safely back to the test thread.
        AtomicReference<Object[]> result = new AtomicReference<>();
        CloudProgressManager.syncNow(app, analytics, (ok, restored, revision, message) -> result.set(new Object[]{ok, restored, revision}));
        assertTrue(Host.until(() -> result.get() != null, 30000));
        return result.get();
    }

    private static String read(String stateFile) throws Exception {
        return Files.readString(new File(STATE, stateFile).toPath(), StandardCharsets.UTF_8);
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings of each view's text, returning
        // null when none matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
