package com.jaltavik.english11000;

/** Timing and particle settings for learning celebrations. */
final class LearningCelebrationPolicy {
    static final int ANSWER = 1;
    static final int SESSION = 2;
    static final int MILESTONE = 3;
    static final int CHALLENGE = 4;

    private LearningCelebrationPolicy() {}

    /**
     * Delay before moving on after audio: the rest of the feedback hold,
     * but never less than a short floor.
     */
    static long nextAfterAudioDelayMs(boolean correct, boolean reducedMotion, long elapsedMs) {
        long preferred = reducedMotion ? 300L : 800L;
        // For example, a correct answer without reduced motion and 1000 ms elapsed gives 3500 -
        // 1000 = 2500. With 3200 ms elapsed it gives 300, which is raised to the 800 floor.
        long remaining = Math.max(0L, minFeedbackHoldMs(correct, reducedMotion) - Math.max(0L, elapsedMs));
        return Math.max(preferred, remaining);
    }

    static long animationDurationMs(int kind) {
        if (kind == MILESTONE) return 4300L;
        if (kind == CHALLENGE) return 1600L;
        if (kind == SESSION) return 3500L;
        // ANSWER and any unrecognised kind get this duration.
        return 2950L;
    }

    static boolean champagneEnabled(int kind) {
        return kind == SESSION || kind == MILESTONE;
    }

    static long minFeedbackHoldMs(boolean correct, boolean reducedMotion) {
        if (reducedMotion) return 1300L;
        return correct ? 3500L : 2500L;
    }

    /** Number of particles for each celebration kind. */
    static int particleCount(int kind) {
        if (kind == CHALLENGE) return 150;
        if (kind == MILESTONE) return 68;
        if (kind == SESSION) return 48;
        // ANSWER and any unrecognised kind get this count.
        return 34;
    }
}
