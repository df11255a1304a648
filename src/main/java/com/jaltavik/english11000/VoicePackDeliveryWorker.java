/*
 * Runs one blocking voice-pack download as WorkManager background work. It reports success without
 * doing anything when delivery is switched off, and retries when the download returns false. On an
 * exception, it records a failure marker in the voice_packs preferences and then asks for a retry.
 */
package com.jaltavik.english11000;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Best-effort background delivery of optional voice packs. */
public final class VoicePackDeliveryWorker extends Worker {
  public VoicePackDeliveryWorker(@NonNull Context context,
      @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  @NonNull @Override public Result doWork() {
    Context c = getApplicationContext();
    if (!AppWebConfig.voicePackDeliveryActive()) return Result.success();
    try {
      return VoicePackDownloader.runBlocking(c, new LearningAnalytics(c))
          ? Result.success() : Result.retry();
    } catch (Exception bug) {
      // apply() writes the marker asynchronously, so returning the retry result does not wait on
      // disk.
      c.getSharedPreferences("voice_packs", Context.MODE_PRIVATE).edit()
          .putString("last_sync_result", "failed_worker_unexpected").apply();
      return Result.retry();
    }
  }
}
