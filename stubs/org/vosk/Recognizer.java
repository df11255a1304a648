/*
 * Stand-in for the Vosk recognizer (org.vosk.Recognizer), because the real one can't be had here:
 * there is no Android build of it and no model. It keeps only the members the app calls and turns
 * the PCM it is fed into text, but only for the tone encoding written by standin.SpokenPcm (one
 * 400 + 200 * index Hz burst per character of SpokenPcm.ALPHABET, silences between them).
 *
 * Decoding: the samples are cut into 10 ms frames. A frame is a symbol when its RMS is at least 50
 * and one Goertzel bin of the tone table holds at least half of its energy; otherwise it is
 * non-speech (silence or noise). Three frames in a row of the same symbol add its character once;
 * any other frame ends the run, so the gaps between bursts separate repeated letters. Noise,
 * silence and real speech give empty text. A DC-blocking high-pass filter does not disturb it.
 *
 * Endpointer, with setEndpointerDelays(tStartMax, tEnd, tMax) in seconds of audio fed: before any
 * character, tStartMax of non-speech ends the utterance with empty text; after one, tEnd of
 * trailing non-speech ends it; an utterance of tMax ends in any case. Defaults are 5.0, 0.5 and
 * 20.0; setEndpointerMode sets tEnd to 0.5 s times 1, 0.5, 2 or 3 for modes 0 to 3, and delays set
 * afterwards replace it. When an utterance ends, acceptWaveForm returns true and getResult returns
 * its text. Results use Vosk's JSON keys: {"partial" : ...}, {"text" : ...}, or with
 * setMaxAlternatives(n > 0) {"alternatives" : [{"confidence" : ..., "text" : ...}]}. The alphabet
 * has no quote or backslash, so no JSON escaping is needed.
 */
package org.vosk;

import java.io.IOException;

import standin.SpokenPcm;

public class Recognizer implements AutoCloseable {
    private static final double MIN_RMS = 50.0;
    private static final double MIN_SHARE = 0.5;
    private static final int MIN_RUN = 3;
    private static final double[] MODE_SCALES = {1.0, 0.5, 2.0, 3.0};

    private final double frameSeconds;
    private final double[] coefficients = new double[SpokenPcm.ALPHABET.length()];
    private final short[] frame;
    private int framed;
    private int maxAlternatives;
    private double startDelay = 5.0;
    private double endDelay = 0.5;
    private double maxLength = 20.0;
    private final StringBuilder text = new StringBuilder();
    private int runSymbol = -1;
    private int runFrames;
    private int utteranceFrames;
    private int quietFrames;
    // The text of the utterance the endpointer closed, kept until getResult hands it out.
    private String finished;

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null) throw new IOException("No model");
        if (sampleRate < SpokenPcm.MIN_SAMPLE_RATE) {
            throw new IOException("Sample rate below " + SpokenPcm.MIN_SAMPLE_RATE);
        }
        frame = new short[Math.round(sampleRate / 100f)];
        frameSeconds = frame.length / (double) sampleRate;
        for (int k = 0; k < coefficients.length; k++) {
            coefficients[k] = 2.0 * Math.cos(2.0 * Math.PI * SpokenPcm.frequency(k) / sampleRate);
        }
    }

    public void setMaxAlternatives(int maxAlternatives) {
        this.maxAlternatives = Math.max(0, maxAlternatives);
    }

    public void setEndpointerMode(int mode) {
        if (mode < 0 || mode >= MODE_SCALES.length) {
            throw new IllegalArgumentException("Unknown endpointer mode " + mode);
        }
        endDelay = 0.5 * MODE_SCALES[mode];
    }

    public void setEndpointerDelays(float tStartMax, float tEnd, float tMax) {
        startDelay = tStartMax;
        endDelay = tEnd;
        maxLength = tMax;
    }

    /** Feeds {@code len} samples; true when an utterance ended, its text then in getResult. */
    public boolean acceptWaveForm(short[] data, int len) {
        boolean ended = false;
        for (int i = 0; i < len; i++) {
            frame[framed++] = data[i];
            if (framed == frame.length) {
                framed = 0;
                ended |= step(classify(frame));
            }
        }
        return ended;
    }

    public String getResult() {
        String result = finished != null ? finished : current();
        if (finished == null) startUtterance();
        finished = null;
        if (maxAlternatives <= 0) return "{\"text\" : \"" + result + "\"}";
        String confidence = result.isEmpty() ? "0.0" : "1.0";
        return "{\"alternatives\" : [{\"confidence\" : " + confidence
                + ", \"text\" : \"" + result + "\"}]}";
    }

    public String getPartialResult() {
        return "{\"partial\" : \"" + current() + "\"}";
    }

    /** Ends the pending utterance, dropping an unfinished frame, and returns it like getResult. */
    public String getFinalResult() {
        framed = 0;
        return getResult();
    }

    @Override
    public void close() {
    }

    private boolean step(int symbol) {
        utteranceFrames++;
        if (symbol == runSymbol) {
            runFrames++;
        } else {
            runSymbol = symbol;
            runFrames = 1;
        }
        if (symbol >= 0 && runFrames == MIN_RUN) text.append(SpokenPcm.ALPHABET.charAt(symbol));
        quietFrames = symbol >= 0 ? 0 : quietFrames + 1;
        double quiet = quietFrames * frameSeconds;
        boolean ended = current().isEmpty() ? quiet >= startDelay : quiet >= endDelay;
        if (!ended && utteranceFrames * frameSeconds < maxLength) return false;
        finished = current();
        startUtterance();
        return true;
    }

    private int classify(short[] x) {
        double energy = 0.0;
        for (short s : x) energy += (double) s * s;
        if (energy < MIN_RMS * MIN_RMS * x.length) return -1;
        int best = -1;
        double bestPower = 0.0;
        for (int k = 0; k < coefficients.length; k++) {
            double c = coefficients[k];
            double s1 = 0.0;
            double s2 = 0.0;
            for (short s : x) {
                double s0 = s + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - c * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = k;
            }
        }
        // A full frame of a pure tone on a table frequency gives a share of 1.0.
        return 2.0 * bestPower / (x.length * energy) >= MIN_SHARE ? best : -1;
    }

    private String current() {
        return text.toString().trim().replaceAll(" +", " ");
    }

    private void startUtterance() {
        text.setLength(0);
        runSymbol = -1;
        runFrames = 0;
        utteranceFrames = 0;
        quietFrames = 0;
    }
}
