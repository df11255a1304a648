/*
 * Tests PracticeReplayAudio.prepare on 16-bit little-endian mono PCM at 16 kHz. take() builds 2.5
 * s of sound with a 440 Hz tone in the middle, and peak() measures the largest absolute sample.
 * Together they check the trimming, the gain, the byte length and the silent input.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeReplayAudioTest {
    private static final int RATE = 16000;

    @Test
    public void trimsSilenceAroundSpeechAndRaisesQuietTakes() {
        // 1 s silence, 0.5 s of speech-like tone, 1 s silence: kept are the tone, 150 ms before, 250 ms after.
        byte[] quiet = PracticeReplayAudio.prepare(take(5000), RATE);
        // 8000 tone samples plus 2400 before and 4000 after give 14400 samples, so 28800 bytes.
        assertEquals(2 * (RATE / 2 + RATE * 150 / 1000 + RATE * 250 / 1000), quiet.length);
        int raised = peak(quiet);
        // A 5000 tone raised threefold peaks near 15000; the lower bound leaves room for sine
        // samples that fall short of the crest.
        assertTrue("raised by 3x, was " + raised, raised > 14500 && raised <= 15000);

        byte[] loud = take(30000);
        assertEquals("a loud take is not turned down", peak(loud), peak(PracticeReplayAudio.prepare(loud, RATE)));
    }

    @Test
    public void alwaysEvenLengthAndKeepsSilentTakeWhole() {
        assertNotNull(PracticeReplayAudio.prepare(null, RATE));
        assertEquals(0, PracticeReplayAudio.prepare(null, RATE).length);
        // Three bytes keep only one whole 16-bit sample; the odd trailing byte is dropped.
        assertEquals(2, PracticeReplayAudio.prepare(new byte[]{1, 0, 7}, RATE).length);

        byte[] hum = new byte[2 * RATE];   // a flat DC offset of 1000 and nothing else
        // 1000 is 0x03E8, so the low byte is (byte) 1000 and the high byte is 1000 >> 8 = 3.
        for (int i = 0; i < RATE; i++) { hum[2 * i] = (byte) 1000; hum[2 * i + 1] = (byte) (1000 >> 8); }
        byte[] out = PracticeReplayAudio.prepare(hum, RATE);
        assertEquals(hum.length, out.length);
        // Unchanged length means nothing was trimmed, and a peak of 0 means the constant offset
        // was removed.
        assertEquals(0, peak(out));
    }

    private static byte[] take(int amplitude) {
        // 40000 samples; the tone fills samples 16000 to 23999, with silence on both sides.
        int n = RATE * 5 / 2;
        byte[] pcm = new byte[2 * n];
        for (int i = RATE; i < RATE * 3 / 2; i++) {
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        // The low byte is masked to unsigned and the high byte is sign-extended before the cast to
        // short, which rebuilds each little-endian sample.
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        return peak;
    }
}
