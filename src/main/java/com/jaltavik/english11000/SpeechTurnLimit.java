/*
 * Derives limits for a listening turn from word counts of the target text and of what has been
 * heard, with separate constants for the two modes. A word is a run of letters or digits.
 * wordLimit turns the target's count into a cap, which both silenceWindowMs and shouldEndOnPartial
 * compare against the heard count. Any mode other than TALK, null included, gets the PRACTICE
 * numbers.
 */
package com.jaltavik.english11000;

public final class SpeechTurnLimit {
    public enum Mode { PRACTICE, TALK }
    private SpeechTurnLimit() {}
    /**
     * Apostrophes and hyphens split words, so "don't" counts as two.
     */
    public static int countWords(String text) {
        if (text == null || text.isEmpty()) return 0;
        int count = 0; boolean inside = false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                if (!inside) { count++; inside = true; }
            } else inside = false;
        }
        return count;
    }
    /**
     * An empty target counts as one word, so the floor applies: 28 in TALK and 25 in PRACTICE. A
     * ten-word target gives 38 in TALK and 34 in PRACTICE.
     */
    public static int wordLimit(Mode mode, String target) {
        int words = Math.max(1, countWords(target));
        return mode == Mode.TALK
                ? clamp(words * 2 + 18, 28, 110)
                : clamp(words * 2 + 14, 25, 120);
    }
    /**
     * The checks run from the shortest wait to the longest, and -1 means nothing has been heard
     * yet. Example: in PRACTICE, two words heard below the limit with a non-final result gives
     * 2850.
     */
    public static long silenceWindowMs(Mode mode, String heard, String target, boolean isFinal) {
        int words = countWords(heard);
        if (words == 0) return -1L;
        if (words >= wordLimit(mode, target))
            return mode == Mode.TALK ? 1350 : 1600;
        if (isFinal) return mode == Mode.TALK ? 1800 : 2050;
        if (words >= 3) return mode == Mode.TALK ? 2250 : 2550;
        return mode == Mode.TALK ? 2600 : 2850;
    }
    /**
     * A ten-word target gives 20000 in TALK and 22500 in PRACTICE. TALK reaches its 36000 cap at
     * 28 words.
     */
    public static int listeningTimeoutMs(Mode mode, String target) {
        int words = Math.max(1, countWords(target));
        return mode == Mode.TALK
                ? clamp(11000 + words * 900, 17000, 36000)
                : clamp(11500 + words * 1100, 19000, 45000);
    }
    public static boolean shouldEndOnPartial(String heard, Mode mode, String target) {
        return countWords(heard) >= wordLimit(mode, target);
    }
    /**
     * Returns the trimmed text cut just before the start of word limit+1, keeping any punctuation
     * between the kept words: "Hello, my friend" with a limit of 2 gives "Hello, my". Text with no
     * more than limit words comes back whole after trimming.
     */
    public static String firstWords(String text, int limit) {
        if (text == null) return "";
        String value = text.trim();
        if (value.isEmpty() || limit <= 0) return "";
        int words = 0; boolean inside = false;
        for (int i = 0; i < value.length(); i++) {
            boolean word = Character.isLetterOrDigit(value.charAt(i));
            if (word && !inside) {
                if (words >= limit) return value.substring(0, i).trim();
                words++; inside = true;
            } else if (!word) inside = false;
        }
        return value;
    }
    /**
     * Expects low to be no greater than high.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }
}
