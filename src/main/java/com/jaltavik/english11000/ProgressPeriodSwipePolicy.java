package com.jaltavik.english11000;

final class ProgressPeriodSwipePolicy {
    static final int NONE = 0;
    static final int WEEK = 1;
    static final int MONTH = 2;
    static final int HOME = 3;

    private ProgressPeriodSwipePolicy() {
    }

    /**
     * The swipe must pass the threshold and be mostly horizontal. dx 90 with dy 50 counts, because
     * 90 > 75.
     */
    static boolean isHorizontal(float deltaX, float deltaY, float threshold) {
        return Math.abs(deltaX) >= threshold
                && Math.abs(deltaX) > Math.abs(deltaY) * 1.5f;
    }

    static int action(boolean monthShown, float deltaX, float deltaY, float threshold) {
        if (!isHorizontal(deltaX, deltaY, threshold)) return NONE;
        // In month view both directions act. In week view only a leftward swipe does.
        if (monthShown) return deltaX > 0f ? WEEK : HOME;
        if (deltaX < 0f) return MONTH;
        return NONE;
    }

    static boolean nextMonth(boolean monthShown, float deltaX, float deltaY, float threshold) {
        int action = action(monthShown, deltaX, deltaY, threshold);
        // In month view the leftward swipe (HOME) counts too; NONE never does.
        return action == MONTH || (action == HOME && monthShown);
    }
}
