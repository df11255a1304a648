/*
 * Compares expected and heard speech-recognition text word by word. It accepts them only when like
 * and lock swapped in one position is the sole difference.
 */
package com.jaltavik.english11000;

import java.util.Locale;

/** True only when the two phrases differ by exactly one like/lock swap. */
final class AsrContrastPolicy {
    private AsrContrastPolicy() {}

    static boolean onlyLikeLockMismatch(String expected, String heard) {
        String[] expectedTokens = words(expected);
        String[] heardTokens = words(heard);
        if (expectedTokens.length != heardTokens.length || expectedTokens.length == 0) return false;
        int mismatches = 0;
        for (int i = 0; i < expectedTokens.length; i++) {
            if (expectedTokens[i].equals(heardTokens[i])) continue;
            boolean likeLock = (expectedTokens[i].equals("like") && heardTokens[i].equals("lock"))
                    || (expectedTokens[i].equals("lock") && heardTokens[i].equals("like"));
            if (!likeLock) return false;
            mismatches++;
        }
        return mismatches == 1;
    }

    private static String[] words(String value) {
        if (value == null) return new String[0];
        // Lowercases with a fixed locale and turns other characters into spaces; blank or
        // punctuation-only text yields one empty token, so two such texts match without any swap
        // and return false.
        return value.toLowerCase(Locale.US).replaceAll("[^a-z' ]", " ").trim().split("\\s+");
    }
}
