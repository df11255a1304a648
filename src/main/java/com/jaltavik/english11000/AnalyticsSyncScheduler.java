/*
 * Queues the one-off analytics sync job under a fixed id, unless a job with that id is already
 * pending. Because of that check, repeated calls do not replace the pending job or reset its
 * delay.
 */
package com.jaltavik.english11000;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class AnalyticsSyncScheduler {
    private static final int JOB_ID = 73110;
    private AnalyticsSyncScheduler() {}

    public static void schedule(Context context) {
        try {
            Context app = context.getApplicationContext();
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            boolean scheduled = false;
            for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == JOB_ID) scheduled = true;
            if (scheduled) return;
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(app, AnalyticsSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(false);
            builder.setMinimumLatency(15_000L);
            // Applies when AnalyticsSyncJobService asks for a reschedule: retries start 30 seconds
            // out and double each time, for example 30, 60, then 120 seconds.
            builder.setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            scheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }
}
