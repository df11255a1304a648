package com.jaltavik.english11000;

final class DictationResumePolicy {
    /**
     * Clamps saved progress to the sentence range and advances it by one only after a
     * correctly completed checkpoint.
     */
    static int checkpoint(int oldIndex, boolean completedCorrectly, int totalSentences) {
        // An empty lesson always resumes at 0.
        if (totalSentences <= 0) return 0;
        int clamped = Math.max(0, Math.min(oldIndex, totalSentences - 1));
        // May return totalSentences after the last sentence. For example, 10 sentences with index
        // 9 completed gives 10, which onOpen maps back to 0.
        return completedCorrectly ? clamped + 1 : clamped;
    }

    /** Returns the saved index when it is within range, otherwise 0. */
    static int onOpen(int savedIndex, int totalSentences) {
        return totalSentences > 0 && savedIndex >= 0 && savedIndex < totalSentences
                ? savedIndex : 0;
    }

    private DictationResumePolicy() { }
}
