/*
 * Picks a recorded voice number from an availability array indexed by number minus one, walking a
 * fixed preference order chosen by ellieFirst, and returns -1 when the array is null or none of
 * the listed numbers is available.
 */
package com.jaltavik.english11000;

final class RecordedVoiceFallbackPolicy {
    private RecordedVoiceFallbackPolicy() {}

    static int selectAvailableAmericanNumber(boolean ellieFirst,
            boolean[] availableNumbers) {
        if (availableNumbers == null) return -1;
        int[] order = ellieFirst ? new int[]{3, 4, 2, 5, 1, 6}
                : new int[]{6, 5, 4, 3, 2, 1};
        for (int number : order) {
            if (number <= availableNumbers.length && availableNumbers[number - 1]) {
                return number;
            }
        }
        return -1;
    }

    static int preferredNumber(boolean ellieFirst) {
        return ellieFirst ? 3 : 6;
    }
}
