/*
 * Records one spoken answer from the microphone on a background thread, runs it through a
 * high-pass filter and a Vosk recognizer at 16 kHz mono, and reports the outcome on the main
 * thread. A caller builds the object, calls start, and may call cancel from another thread; the
 * volatile cancelled flag and recorder reference are the state the two threads share. The worker
 * loop ends on a recognizer endpoint, on the clamped timeout or on cancellation. It then decides
 * whether anything was captured, writes a WAV file from the processed audio and posts either
 * onCaptured or onFailure. A cancel seen before posting, or before the posted task runs,
 * suppresses both callbacks and deletes the file.
 */
package com.jaltavik.english11000;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class PracticeVoiceCapture {
    /**
     * Each run posts at most one of these two calls, always on the main looper thread.
     */
    interface Callback {
        /**
         * audioFile is null when the capture test fails; speechStartElapsedMs is on the
         * SystemClock.elapsedRealtime clock, or 0 when no partial text ever appeared.
         */
        void onCaptured(String resultJson,
                        String partialText,
                        File audioFile,
                        long speechStartElapsedMs);
        /**
         * Called when any exception, including a missing microphone permission, ends the run.
         */
        void onFailure();
    }

    /**
     * Shared by the recorder, the recognizer, the read buffer size and the WAV header, so all of
     * them change together.
     */
    private static final int RATE = 16000;
    // High-pass filter coefficient (about 65 Hz cut-off at 16 kHz).
    private static final double HP_ALPHA = Math.exp(-0.025525440310417067);

    private final Context context;
    private final Model model;
    private final File cache;
    private final int timeoutMs;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel on any thread and read by the worker loop and the posted task; volatile so
     * the worker sees it without locking.
     */
    private volatile boolean cancelled;
    /**
     * Published so cancel can stop a blocking read; it is null outside the recording window.
     */
    private volatile AudioRecord recorder;
    private Thread worker;

    PracticeVoiceCapture(Context context, Model model, File cacheDir,
                         int timeoutMs, Callback callback) {
        this.context = context.getApplicationContext();
        this.model = model;
        this.cache = cacheDir;
        // Clamps the timeout to 1 to 60 seconds, so 500 becomes 1000 and 90000 becomes 60000.
        this.timeoutMs = Math.max(1000, Math.min(60000, timeoutMs));
        this.callback = callback;
    }

    void start() {
        // Each call starts a new thread, and the worker field keeps only the latest one for cancel
        // to join.
        worker = new Thread(() -> run(), "practice-voice-pilot");
        worker.start();
    }

    void cancel() {
        // The flag is set before stop, so the read error that stop causes is already seen as a
        // cancellation.
        cancelled = true;
        AudioRecord active = recorder;
        if (active != null) {
            try { active.stop(); } catch (Exception ignored) {
            }
        }
        // Skips the join when called from the worker itself. Otherwise it waits at most 400 ms, so
        // cleanup may still be running when cancel returns.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(400);
            } catch (InterruptedException ignored) {
                // Restores the interrupt status that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        boolean failed = false;
        String finalJson = "";
        String partialText = "";
        File wavFile = null;
        long speechStartedAtMs = 0L;
        AudioRecord audioRecord = null;
        NoiseSuppressor noiseSuppressor = null;
        AcousticEchoCanceler echoCanceler = null;
        Recognizer recognizer = null;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported parameters.
            if (minBuffer <= 0) throw new IOException("Invalid audio buffer");
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Microphone permission not granted");
            }
            // The buffer is at least RATE / 5 * 2 = 6400 bytes, which is 200 ms of 16-bit mono
            // audio.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, RATE / 5 * 2));
            recorder = audioRecord;
            // Returning here still runs finally, which releases the recorder, and the later
            // cancelled check posts nothing.
            if (cancelled) return;
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone unavailable");
            }
            // Both effects attach to this session. Failure to create or enable either one is
            // tolerated, and capture goes on without it.
            int sessionId = audioRecord.getAudioSessionId();
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(sessionId);
                }
            } catch (RuntimeException ignored) {
                noiseSuppressor = null;
            }
            if (noiseSuppressor != null) {
                try { noiseSuppressor.setEnabled(true); }
                catch (RuntimeException ignored) { }
            }
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(sessionId);
                }
            } catch (RuntimeException ignored) {
                echoCanceler = null;
            }
            if (echoCanceler != null) {
                try { echoCanceler.setEnabled(true); }
                catch (RuntimeException ignored) { }
            }

            // The sample rate given to the recognizer must match the recorder's, or recognition
            // runs on mis-timed audio.
            recognizer = new Recognizer(model, RATE);
            try {
                // Alternatives change the result JSON to hold an alternatives array, which the
                // text check below inspects.
                recognizer.setMaxAlternatives(5);
            } catch (Exception ignored) {
                // Optional Vosk capability.
            }
            try {
                recognizer.setEndpointerMode(2);
                // Conversational turn taking: longer pauses are allowed, while
                // still finalising answers after a meaningful trailing silence.
                recognizer.setEndpointerDelays(4.5f, 1.75f, 21.0f);
            } catch (Exception ignored) {
                // Mode tuning is optional; the default endpointer can still
                // process the captured audio.
            }

            // 1600 samples is 100 ms per read; the byte buffer holds the same samples as
            // little-endian bytes.
            short[] shortBuffer = new short[RATE / 10];
            byte[] byteBuffer = new byte[shortBuffer.length * 2];
            ByteArrayOutputStream capturedPcm = new ByteArrayOutputStream();
            boolean finalized = false;
            double highPassPreviousInput = 0.0;
            double highPassPreviousOutput = 0.0;
            int meaningfulFrames = 0;
            // Checked again because the permission can be revoked after the recorder was built.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Microphone permission revoked");
            }
            audioRecord.startRecording();
            // startRecording can fail without throwing, so the state is checked.
            if (audioRecord.getRecordingState()
                    != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("Microphone not recording");
            }
            long startedAt = SystemClock.elapsedRealtime();
            // The timeout is only checked between reads, so a run can overrun it by about one
            // read.
            while (!cancelled &&
                    SystemClock.elapsedRealtime() - startedAt < timeoutMs) {
                int count = audioRecord.read(shortBuffer, 0, shortBuffer.length);
                if (count < 0) {
                    if (cancelled) break;
                    throw new IOException("Microphone read failed");
                }
                if (count == 0) continue;
                for (int i = 0; i < count; i++) {
                    // This removes ultra-low-frequency rumble and microphone
                    // handling noise without changing the normal speech band.
                    double input = shortBuffer[i];
                    // A first-order high-pass filter, y = a * (y_prev + x - x_prev). Its state
                    // carries across reads so block edges add no clicks. A constant input of 1000
                    // gives a * 1000 first, then decays toward 0.
                    double output = HP_ALPHA
                            * (highPassPreviousOutput + input - highPassPreviousInput);
                    highPassPreviousInput = input;
                    highPassPreviousOutput = output;
                    // Clamping before the cast stops wraparound: 40000 becomes 32767 instead of a
                    // negative value.
                    long rounded = Math.round(output);
                    short filtered = (short) Math.max(
                            Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, rounded));
                    shortBuffer[i] = filtered;
                    int byteIndex = i * 2;
                    // Low byte first, as WAV expects: -2 (0xFFFE) is written as FE then FF.
                    byteBuffer[byteIndex] = (byte) filtered;
                    byteBuffer[byteIndex + 1] = (byte) (filtered >>> 8);
                }
                if (count > 0) {
                    long energy = 0L;
                    for (int i = 0; i < count; i++) {
                        energy += (long) shortBuffer[i] * shortBuffer[i];
                    }
                    // A read counts as meaningful when its RMS reaches 200. For example, 1600
                    // samples at a steady plus or minus 300 give an RMS of 300.
                    if (Math.sqrt((double) energy / count) >= 200.0) {
                        ++meaningfulFrames;
                    }
                }
                // The whole answer is kept in memory, up to 60 s at 32000 bytes per second, about
                // 1.92 MB.
                capturedPcm.write(byteBuffer, 0, count * 2);
                // A true return marks an endpoint; the final result is taken at once and the loop
                // ends.
                if (recognizer.acceptWaveForm(shortBuffer, count)) {
                    finalJson = recognizer.getResult();
                    finalized = true;
                    break;
                }
                String partial = new JSONObject(recognizer.getPartialResult())
                        .optString("partial", "").trim();
                if (!partial.isEmpty()) {
                    // The first non-empty partial fixes the speech start time, and later partials
                    // only replace the text.
                    if (speechStartedAtMs == 0L) {
                        speechStartedAtMs = SystemClock.elapsedRealtime();
                    }
                    partialText = partial;
                }
            }

            // On cancel the recognizer is not flushed; finally still closes it.
            if (cancelled) return;
            if (!finalized) {
                // Flushes audio still buffered in the recognizer when the loop ended by timeout.
                finalJson = recognizer.getFinalResult();
            }
            if (speechStartedAtMs == 0L && !partialText.isEmpty()) {
                speechStartedAtMs = startedAt;
            }
            // An empty finalJson is parsed as {}, so the check never throws on an empty result.
            boolean hasRecognitionText =
                    !partialText.isEmpty() ||
                            !new JSONObject(finalJson.isEmpty() ? "{}" : finalJson)
                                    .optString("text", "").trim().isEmpty();
            if (!hasRecognitionText) {
                // With alternatives enabled the text may sit only inside the array, so each entry
                // is checked.
                JSONArray alternatives =
                        new JSONObject(finalJson.isEmpty() ? "{}" : finalJson)
                                .optJSONArray("alternatives");
                if (alternatives != null) {
                    for (int i = 0; i < alternatives.length(); i++) {
                        JSONObject alternative =
                                alternatives.optJSONObject(i);
                        if (alternative != null &&
                                !alternative.optString("text", "").trim()
                                        .isEmpty()) {
                            hasRecognitionText = true;
                            break;
                        }
                    }
                }
            }
            byte[] pcm = capturedPcm.toByteArray();
            // Audio counts as captured when there is text, or at least two loud reads (about 200
            // ms). Three silent seconds with no text give a null file.
            boolean captured = pcm.length > 0 &&
                    (hasRecognitionText || meaningfulFrames >= 2);
            if (captured) {
                // The WAV holds the output of PracticeReplayAudio.prepare, and the header sizes
                // use that output's length.
                byte[] qualityPcm = PracticeReplayAudio.prepare(pcm, RATE);
                wavFile = File.createTempFile("practice_voice_", ".wav", cache);
                try (DataOutputStream out = new DataOutputStream(
                        new FileOutputStream(wavFile))) {
                    // A 44-byte PCM header. DataOutputStream writes big-endian, so reverseBytes
                    // turns each field little-endian; the RIFF size is 36 plus the data length.
                    out.writeBytes("RIFF");
                    out.writeInt(Integer.reverseBytes(36 + qualityPcm.length));
                    out.writeBytes("WAVEfmt ");
                    out.writeInt(Integer.reverseBytes(16));
                    // Format code 1 (PCM), then one channel.
                    out.writeShort(Short.reverseBytes((short) 1));
                    out.writeShort(Short.reverseBytes((short) 1));
                    out.writeInt(Integer.reverseBytes(RATE));
                    // Byte rate is 16000 * 2 = 32000; block align is 2 bytes and samples are 16
                    // bits.
                    out.writeInt(Integer.reverseBytes(RATE * 2));
                    out.writeShort(Short.reverseBytes((short) 2));
                    out.writeShort(Short.reverseBytes((short) 16));
                    out.writeBytes("data");
                    out.writeInt(Integer.reverseBytes(qualityPcm.length));
                    out.write(qualityPcm);
                }
            }
        } catch (SecurityException e) {
            failed = true;
        } catch (Exception e) {
            failed = true;
        } finally {
            // Cleared first, so a later cancel no longer reaches a recorder that is being
            // released.
            recorder = null;
            if (noiseSuppressor != null) {
                try { noiseSuppressor.release(); } catch (Exception ignored) { }
            }
            if (echoCanceler != null) {
                try { echoCanceler.release(); } catch (Exception ignored) { }
            }
            if (audioRecord != null) {
                // Each step ignores its own exception, so every resource gets a release attempt.
                try { audioRecord.stop(); } catch (Exception ignored) { }
                try { audioRecord.release(); } catch (Exception ignored) { }
            }
            if (recognizer != null) {
                try { recognizer.close(); } catch (Exception ignored) { }
            }
            // Removes a file written before a cancel arrived.
            if (cancelled && wavFile != null) wavFile.delete();
        }
        if (cancelled) return;
        // Copies into effectively final locals so the lambda can capture them.
        File finalFile = wavFile;
        boolean didFail = failed;
        String resultJson = finalJson;
        String pendingPartial = partialText;
        long firstSpeechAt = speechStartedAtMs;
        main.post(() -> {
            // Checked again because cancel can arrive between the post and the task running.
            if (cancelled) {
                if (finalFile != null) finalFile.delete();
            } else if (didFail) {
                // A file left by a failure partway through is deleted before reporting.
                if (finalFile != null) finalFile.delete();
                callback.onFailure();
            } else {
                callback.onCaptured(resultJson, pendingPartial, finalFile,
                        firstSpeechAt);
            }
        });
    }
}
