/*
 * Uploads queued learning events as a JobService, then runs the content and cloud-progress syncs.
 * onStartJob hands the work to a thread and returns true, so sync must end by calling jobFinished;
 * it does so either on the empty-batch early return or at the end. Events leave the local queue
 * only through the ids the server acknowledges. The job asks to be rescheduled whenever events
 * remain pending or any sync step reports failure.
 */
package com.jaltavik.english11000;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsSyncJobService extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> sync(parameters), "learning-analytics-sync").start();
        return true;
    }
    /**
     * Returning true asks the system to run the job again if it is stopped before jobFinished is
     * called.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }

    private void sync(JobParameters parameters) {
        // Starts as true, so any exception or a failed cloud progress sync ends in a retry under
        // the scheduler's backoff.
        boolean reschedule = true;
        try {
            LearningAnalytics analytics = new LearningAnalytics(this);
            String installToken = BackendSession.ensureBlocking(this, analytics);
            // The batch size is 200; when the batch comes back empty, only the content and cloud
            // progress syncs run.
            JSONArray events = analytics.readBatch(200);
            if (events.length() == 0) {
                boolean contentSynced = ChallengeRewardContent.sync(this, analytics, installToken);
                jobFinished(parameters, !CloudProgressManager.syncBlocking(this, analytics, false).ok
                        || !contentSynced || analytics.pendingCount() > 0);
                return;
            }
            JSONObject body = new JSONObject();
            body.put("installation_id", analytics.installationId());
            body.put("app_version", analytics.appVersion());
            body.put("plan", EntitlementManager.currentPlan(this));
            String signed = EntitlementManager.entitlementToken(this);
            if (signed != null && !signed.isEmpty()) body.put("entitlement_token", signed);
            String accountId = EntitlementManager.accountId(this);
            if (accountId != null && !accountId.isEmpty()) body.put("account_id", accountId);
            body.put("learning_summary", RefundEvidence.snapshot(this));
            body.put("challenge_profile", ChallengeFoundation.profile(this));
            body.put("events", events);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection c = (HttpURLConnection) new URL(AppWebConfig.ANALYTICS_SYNC_URL).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(18000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-Install-Token", installToken);
            try (OutputStream out = c.getOutputStream()) { out.write(payload); }
            int code = c.getResponseCode();
            boolean retry = true;
            if (code >= 200 && code < 300) {
                JSONObject json = new JSONObject(readAll(c.getInputStream()));
                // A success flag in the body, or ok when success is absent, marks an accepted
                // upload; non-2xx codes skip this block and leave retry true.
                if (json.optBoolean("success", json.optBoolean("ok", false))) {
                    HashSet<String> ids = new HashSet<>();
                    JSONArray ack = json.optJSONArray("ack_event_ids");
                    if (ack != null) for (int i = 0; i < ack.length(); i++) {
                        String id = ack.optString(i, "");
                        if (!id.isEmpty()) ids.add(id);
                    }
                    // An accepted upload with no usable ids acknowledges nothing and still counts
                    // as a retry.
                    retry = ids.isEmpty();
                    if (!ids.isEmpty()) analytics.acknowledge(ids);
                    JSONObject rewardProfile = json.optJSONObject("reward_profile");
                    if (rewardProfile != null) MeritRewards.applyServerSnapshot(this, rewardProfile);
                    // Events still pending after acknowledgement keep retry true, so the job runs
                    // again for them.
                    if (!retry && analytics.pendingCount() > 0) retry = true;
                }
            }
            c.disconnect();
            // Full content sync only once every event is acknowledged; otherwise refresh status only.
            boolean contentSynced = !retry && analytics.pendingCount() == 0
                    ? ChallengeRewardContent.sync(this, analytics, installToken)
                    : ChallengeRewardContent.syncStatusOnly(this, analytics, installToken);
            boolean retryNext = retry || !contentSynced || analytics.pendingCount() > 0;
            // reschedule takes retryNext only when the cloud progress sync succeeds; otherwise it
            // stays true.
            if (CloudProgressManager.syncBlocking(this, analytics, false).ok) reschedule = retryNext;
        } catch (Exception ignored) {
        }
        jobFinished(parameters, reschedule);
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
