/*
 * Queues one background run of VoicePackDeliveryWorker under a fixed unique name, and only while
 * voice pack delivery is switched on. The run needs a network connection. The caller decides
 * whether a new request replaces a pending one or leaves it in place.
 */
package com.jaltavik.english11000;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class VoicePackWorkScheduler {
    /**
     * The unique name keeps at most one request for this work in the queue.
     */
    private static final String UNIQUE_NAME =
            "english11000_verified_paid_voice_queue_v1";

    private VoicePackWorkScheduler() {}

    static void schedule(Context context, boolean replace) {
        if (!AppWebConfig.voicePackDeliveryActive()) return;
        // The worker runs only while a network is connected.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Failed runs retry with exponential backoff, starting at 30 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                VoicePackDeliveryWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .addTag("verified_paid_voice")
                .build();
        // With replace true, any pending or running request under this name is cancelled for the
        // new one; with false, an existing request is kept and this one is dropped.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(UNIQUE_NAME,
                        replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                        request);
    }
}
