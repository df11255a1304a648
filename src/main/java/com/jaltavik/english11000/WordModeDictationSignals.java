/*
 * Computes, without side effects, the signals that dictation uses to rank words the user looked
 * up: a boost that fades with age, a cooldown that merges quick repeat lookups, and a normalised
 * word key.
 */
package com.jaltavik.english11000;

import java.util.Locale;

/** Side-effect-free helpers for dictation priority signals. */
final class WordModeDictationSignals {
    static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Five minutes, 300,000 ms.
     */
    static final long LOOKUP_COOLDOWN_MS = 5 * 60 * 1000;

    private WordModeDictationSignals() {}

    /** Boost grows with lookup count, loses 12 points per day and ends after 30 days. */
    static int meaningLookupBoost(int count, long firstLookupMs, long nowMs) {
        // No lookups, an unset first time, or a current time before the first lookup all give no
        // boost.
        if (count <= 0 || firstLookupMs <= 0 || nowMs < firstLookupMs) return 0;
        long ageDays = (nowMs - firstLookupMs) / DAY_MS;
        if (ageDays >= 30) return 0;
        // Two lookups three days old give 270 - 3 * 12 = 234; four or more lookups start at 420.
        int base = count == 1 ? 180 : count == 2 ? 270 : count == 3 ? 340 : 420;
        return Math.max(0, base - (int) (ageDays * 12));
    }

    /** Repeated lookups within the cooldown count as one observation. */
    static boolean countsAsNewLookup(long lastLookupMs, long nowMs) {
        // A non-positive now never counts. With no earlier lookup, any positive now counts;
        // otherwise a lookup at 4 minutes 59 seconds after the last one is merged, and one at
        // exactly 5 minutes counts.
        return nowMs > 0
                && (lastLookupMs <= 0 || nowMs - lastLookupMs >= LOOKUP_COOLDOWN_MS);
    }

    static String eligibleKey(String word) {
        if (word == null) return "";
        // Trims, lowercases and turns the curly apostrophe into a straight one, so " Don’t "
        // becomes "don't"; an empty result means the word is not eligible.
        String key = word.trim().toLowerCase(Locale.US).replace('\u2019', '\'');
        return SmartDictationPolicy.acceptableStandaloneWord(key) ? key : "";
    }
}
