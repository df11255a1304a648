package com.jaltavik.english11000;

/** Start and next positions for an auto-review course, independent of Android widgets. */
final class AutoReviewCoursePolicy {
    private AutoReviewCoursePolicy() {}

    static boolean canResumeFromCurrent(int currentIndex, int itemCount) {
        // Resuming is allowed only strictly inside the course, e.g. with 5 items only indexes 1–3.
        return itemCount > 1 && currentIndex > 0 && currentIndex < itemCount - 1;
    }

    /** Starts at 0 unless resuming is requested and the current index lies strictly inside the course. */
    static int startingPosition(int currentIndex, int itemCount, boolean loopOrChapterStart) {
        if (itemCount <= 0) return 0;
        return loopOrChapterStart && canResumeFromCurrent(currentIndex, itemCount)
                ? currentIndex : 0;
    }

    static int nextPosition(int completedIndex, int itemCount, boolean continuous) {
        // -1 means there is no next position.
        if (itemCount <= 0) return -1;
        // Out-of-range indexes are clamped: 9 with 5 items acts as the last one, and -3 yields 1.
        int clamped = Math.max(0, Math.min(completedIndex, itemCount - 1));
        if (clamped < itemCount - 1) return clamped + 1;
        return continuous ? 0 : -1;
    }
}
