package com.jaltavik.english11000;

/**
 * Cleans up a practice take before it is saved for replay: removes any DC offset, trims the
 * silence before and after the speech while keeping a short margin, fades the cut edges and
 * raises a quiet take towards a moderate peak. Input and output are 16-bit little-endian mono PCM
 * at the same rate.
 */
final class PracticeReplayAudio {
    private static final int FRAME_MS = 20;
    private static final int LEAD_MS = 150;
    private static final int TAIL_MS = 250;
    private static final int FADE_MS = 8;
    /** Frames quieter than this RMS, or than 8% of the loudest frame, count as silence. */
    private static final double SILENCE_RMS = 260.0;
    private static final double RELATIVE_SILENCE = 0.08;
    /** About -3 dBFS; quiet takes are raised towards it by at most 3x, loud ones are left alone. */
    private static final double TARGET_PEAK = 0.70 * Short.MAX_VALUE;
    private static final double MAX_GAIN = 3.0;

    private PracticeReplayAudio() {}

    /** Never null; always an even number of bytes. An odd trailing byte is dropped. */
    static byte[] prepare(byte[] pcm16le, int rate) {
        if (pcm16le == null || pcm16le.length < 2) return new byte[0];
        int sampleRate = rate > 0 ? rate : 16000;
        int count = pcm16le.length / 2;
        int[] samples = new int[count];
        long sum = 0L;
        for (int i = 0; i < count; i++) {
            samples[i] = (short) ((pcm16le[i * 2] & 0xff) | (pcm16le[i * 2 + 1] << 8));
            sum += samples[i];
        }
        int mean = (int) Math.round((double) sum / count);
        for (int i = 0; i < count; i++) samples[i] -= mean;

        // Speech bounds from 20 ms frame energies.
        int frame = Math.max(1, sampleRate * FRAME_MS / 1000);
        int frames = (count + frame - 1) / frame;
        double[] rms = new double[frames];
        double loudest = 0.0;
        for (int f = 0; f < frames; f++) {
            int from = f * frame, to = Math.min(count, from + frame);
            double energy = 0.0;
            for (int i = from; i < to; i++) energy += (double) samples[i] * samples[i];
            rms[f] = Math.sqrt(energy / (to - from));
            loudest = Math.max(loudest, rms[f]);
        }
        double threshold = Math.max(SILENCE_RMS, loudest * RELATIVE_SILENCE);
        int first = -1, last = -1;
        for (int f = 0; f < frames; f++) {
            if (rms[f] >= threshold) {
                if (first < 0) first = f;
                last = f;
            }
        }
        int start = 0, end = count;
        // With no frame above the threshold the take is kept whole rather than emptied.
        if (first >= 0) {
            start = Math.max(0, first * frame - sampleRate * LEAD_MS / 1000);
            end = Math.min(count, (last + 1) * frame + sampleRate * TAIL_MS / 1000);
        }

        int peak = 0;
        for (int i = start; i < end; i++) peak = Math.max(peak, Math.abs(samples[i]));
        double gain = peak > 0 ? Math.min(MAX_GAIN, TARGET_PEAK / peak) : 1.0;
        if (gain < 1.0) gain = 1.0;

        int length = end - start;
        int fade = Math.min(length / 2, sampleRate * FADE_MS / 1000);
        byte[] out = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            double value = samples[start + i] * gain;
            // Short linear fades keep the cut edges from clicking.
            if (fade > 0) {
                if (i < fade) value *= (double) i / fade;
                else if (i >= length - fade) value *= (double) (length - 1 - i) / fade;
            }
            long rounded = Math.round(value);
            short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, rounded));
            out[i * 2] = (byte) s;
            out[i * 2 + 1] = (byte) (s >>> 8);
        }
        return out;
    }
}
