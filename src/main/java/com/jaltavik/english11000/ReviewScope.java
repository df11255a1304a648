package com.jaltavik.english11000;

// A learner on day n is reviewed on sentences up to n*50, with a floor of
// 500 sentences. The catalogue ceiling caps the rule at 11,000 sentences.
public final class ReviewScope {
    private ReviewScope() {}

    public static int maxSentenceId(int learnerDay) {
        // Negative days count as zero. Day 30 gives 1,500; day 300 gives 11,000.
        long dailyCeiling = Math.max(0L, learnerDay) * 50L;
        long floor = Math.max(500L, dailyCeiling);
        return (int) Math.min(11000L, floor);
    }
}
