/*
 * Stand-in "speaker" for the Vosk recognizer stand-in (org.vosk.Recognizer), because the real
 * recognizer and its model can't be had here. It turns text into 16-bit mono PCM in a simple tone
 * encoding that org.vosk.Recognizer decodes, so a test or the start command can speak into
 * Robolectric's AudioRecord.
 *
 * Encoding: the text is normalised (see normalize) and every character, the word-separating space
 * included, becomes a 60 ms sine burst at frequency(ALPHABET.indexOf(c)) = 400 + 200 * index Hz,
 * followed by 30 ms of silence; the whole is preceded by 0.3 s and followed by 2.5 s of silence,
 * which is longer than the app's 1.75 s trailing-silence delay. It needs a rate of at least 16 kHz.
 */
package standin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpokenPcm {
    /** The symbols in frequency order; index 0 (the word separator) is the lowest tone. */
    public static final String ALPHABET = " abcdefghijklmnopqrstuvwxyz0123456789'";
    public static final double TONE_SECONDS = 0.06;
    public static final double GAP_SECONDS = 0.03;
    public static final double LEADING_SILENCE_SECONDS = 0.3;
    public static final double TRAILING_SILENCE_SECONDS = 2.5;
    /** The lowest sample rate that keeps the highest tone below the Nyquist frequency. */
    public static final int MIN_SAMPLE_RATE = 16000;

    private static final double AMPLITUDE = 8000.0;
    // Words as the app's RecognitionDiffHighlighter sees them: letters or digits, optionally
    // joined by inner apostrophes, so "What's" stays one word and "?" splits words.
    private static final Pattern WORD = Pattern.compile("[a-z0-9]+(?:'[a-z0-9]+)*");

    private SpokenPcm() {
    }

    /** The tone frequency in Hz of ALPHABET symbol {@code index}. */
    public static double frequency(int index) {
        return 400.0 + 200.0 * index;
    }

    /**
     * The text as the recognizer hands it back, like Vosk: lower-case words without punctuation,
     * single spaces between them, apostrophes kept inside words; for example "What's your name?"
     * becomes "what's your name". Letters outside a-z split words.
     */
    public static String normalize(String text) {
        String lower = text == null ? ""
                : text.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(lower);
        while (m.find()) {
            if (out.length() > 0) out.append(' ');
            out.append(m.group());
        }
        return out.toString();
    }

    /** Speaks {@code text} with the default trailing silence. */
    public static short[] speak(String text, int sampleRate) {
        return speak(text, sampleRate, TRAILING_SILENCE_SECONDS);
    }

    /** Speaks {@code text}; the returned 16-bit mono PCM ends with the given trailing silence. */
    public static short[] speak(String text, int sampleRate, double trailingSilenceSeconds) {
        if (sampleRate < MIN_SAMPLE_RATE) {
            throw new IllegalArgumentException("Sample rate below " + MIN_SAMPLE_RATE);
        }
        String spoken = normalize(text);
        int lead = (int) Math.round(LEADING_SILENCE_SECONDS * sampleRate);
        int tone = (int) Math.round(TONE_SECONDS * sampleRate);
        int gap = (int) Math.round(GAP_SECONDS * sampleRate);
        int trail = (int) Math.round(Math.max(0.0, trailingSilenceSeconds) * sampleRate);
        short[] pcm = new short[lead + spoken.length() * (tone + gap) + trail];
        int at = lead;
        for (int i = 0; i < spoken.length(); i++) {
            double step = 2.0 * Math.PI * frequency(ALPHABET.indexOf(spoken.charAt(i)))
                    / sampleRate;
            for (int n = 0; n < tone; n++) {
                pcm[at + n] = (short) Math.round(AMPLITUDE * Math.sin(step * n));
            }
            at += tone + gap;
        }
        return pcm;
    }
}
