/*
 * Estimates a feedback timeout of 720 ms per whitespace-separated word, divided by the rate
 * clamped to 0.65..1.5, plus 2.5 s, bounded to 6–24 s. For example, 10 words at rate 1 give 9,700
 * ms, while null or blank text gives 6,000 ms.
 */
package com.jaltavik.english11000;

final class ChallengeFeedbackTiming {
    private ChallengeFeedbackTiming() { }

    static long watchdogMs(String correctEnglish, float speechRate) {
        int words = 0;
        if (correctEnglish != null) {
            String[] parts = correctEnglish.trim().split("\\s+");
            for (String part : parts) {
                if (!part.isEmpty()) {
                    words++;
                }
            }
        }
        float safeRate = Math.max(0.65f, Math.min(1.5f, speechRate));
        long speech = Math.round(words * 720f / safeRate) + 2_500L;
        return Math.max(6_000L, Math.min(24_000L, speech));
    }
}
