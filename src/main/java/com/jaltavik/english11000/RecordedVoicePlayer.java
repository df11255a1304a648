/*
 * Plays one prerecorded sentence clip through a single MediaPlayer, replacing any clip already
 * playing. play checks the lesson, sentence index and voice pack, builds the clip name, then reads
 * it from app assets for bundled free lessons or from a downloaded file otherwise, subject to plan
 * checks. A generation counter, raised by every start and every stop, lets completion and error
 * callbacks tell whether their player is still current, so a late callback from a replaced clip
 * does nothing.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class RecordedVoicePlayer {
    private final Context context;
    private MediaPlayer player;
    private int generation;

    RecordedVoicePlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean play(int lesson, int sourceSentenceIndex, String voicePack,
                 float speedMultiplier, Runnable onComplete) {
        if (lesson < 1 || lesson > VoicePackPolicy.GOLD_LAST_LESSON
                || sourceSentenceIndex < 0 || sourceSentenceIndex >= VoicePackPolicy.SENTENCES_PER_LESSON
                || !(("MORY".equals(voicePack) || "ELLI".equals(voicePack)))) {
            return false;
        }
        // File names use one-based sentence numbers: index 0 of lesson 3 with ELLI becomes
        // L03_S01_ELLI.ogg under recorded_audio/lesson03.
        int sentence = sourceSentenceIndex + 1;
        String fileName = String.format(Locale.US,
                "L%02d_S%02d_%s.ogg", lesson, sentence, voicePack);
        String asset = String.format(Locale.US,
                "recorded_audio/lesson%02d/%s", lesson, fileName);
        // Stopping first releases the previous player and raises the generation, so its callbacks
        // are ignored from here on.
        stop();
        MediaPlayer next = new MediaPlayer();
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            if (VoicePackPolicy.isBundledFreeLesson(lesson)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(asset)) {
                    next.setDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength());
                }
            } else {
                File source = ChallengeRewardContent.audioFile(
                        context, lesson, sentence, voicePack);
                // A reward file is used directly when the plan is "free" or the app is not
                // activated; otherwise the paid branch below applies.
                if (source != null && source.isFile()
                        && ("free".equals(EntitlementManager.currentPlan(context))
                        || !ActivationManager.isActivated(context))) {
                    next.setDataSource(source.getAbsolutePath());
                } else {
                    String plan = EntitlementManager.currentPlan(context);
                    if (!VoicePackPolicy.canDownloadPaidLesson(plan, lesson)) {
                        next.release();
                        return false;
                    }
                    // Paid clips are looked up under recorded_audio/lessonNNN with a three-digit
                    // lesson; the cached clip is used only when the pack's marker file exists,
                    // else the reward file is used if present.
                    File cache = new File(new File(context.getFilesDir(), "recorded_audio"),
                            String.format(Locale.US, "lesson%03d", lesson));
                    File file = new File(cache, fileName);
                    boolean verified = new File(cache, "pack_verified.marker").isFile();
                    if (verified && file.isFile()) source = file;
                    else if (source == null || !source.isFile()) { next.release(); return false; }
                    next.setDataSource(source.getAbsolutePath());
                }
            }
            next.prepare();
            // Each callback captures this run's generation; any later play or stop raises the
            // counter and silences it.
            int runGeneration = ++generation;
            next.setOnCompletionListener(mp -> {
                if (mp == player && runGeneration == generation) {
                    stop();
                    if (onComplete != null) onComplete.run();
                }
            });
            next.setOnErrorListener((mp, what, extra) -> {
                if (mp == player && runGeneration == generation) stop();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            });
            player = next;
            next.start();
            // The rate comes from VoicePackPolicy.playbackRateForRecorded085 applied to
            // speedMultiplier, with pitch held at 1.
            next.setPlaybackParams(new PlaybackParams().allowDefaults()
                    .setSpeed(VoicePackPolicy.playbackRateForRecorded085(speedMultiplier)).setPitch(1f));
            return true;
        } catch (IOException | RuntimeException ignored) {
            if (player == next) stop();
            return false;
        } finally {
            // Any player not handed over to the player field, including those on the false returns
            // above, is released here, with exceptions from releasing ignored.
            if (player != next) {
                try { next.release(); } catch (Exception ignored) {}
            }
        }
    }

    void stop() {
        // The counter rises even when nothing is playing, so pending callbacks from earlier runs
        // are always invalidated.
        generation++;
        MediaPlayer old = player;
        player = null;
        if (old == null) return;
        try {
            old.setOnCompletionListener(null);
            old.setOnErrorListener(null);
            old.stop();
        } catch (Exception ignored) {}
        try { old.release(); } catch (Exception ignored) {}
    }

    void release() { stop(); }
}
