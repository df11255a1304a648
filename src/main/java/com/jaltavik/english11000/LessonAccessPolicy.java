/*
 * Decides which lesson numbers a user may open: guests get the first 10, and a verified paid plan
 * allows up to its product-version value.
 */
package com.jaltavik.english11000;

public final class LessonAccessPolicy {
    public static final int GUEST_LESSONS = 10;

    private LessonAccessPolicy() {}

    /**
     * Clamps the version to 0..220; 300 gives 220 and -5 gives 0, so allows() then rejects every
     * lesson.
     */
    public static int maxAllowed(boolean verifiedPaidPlan, int paidProductVersion) {
        if (!verifiedPaidPlan) return GUEST_LESSONS;
        return Math.max(0, Math.min(220, paidProductVersion));
    }

    public static boolean allows(boolean verifiedPaidPlan, int paidProductVersion,
                                 int absoluteLesson) {
        return absoluteLesson >= 1
                && absoluteLesson <= maxAllowed(verifiedPaidPlan, paidProductVersion);
    }

    /**
     * Gold needs a gold purchase and silver accepts silver or gold; any other plan, including
     * null, gives false.
     */
    public static boolean verifiedPlanCoversPurchase(String plan, String created) {
        if ("gold".equals(plan)) return "gold".equals(created);
        if ("silver".equals(plan)) return "silver".equals(created) || "gold".equals(created);
        return false;
    }

    public static int absoluteLesson(int unitIndex, int lessonIndex) {
        return unitIndex + lessonIndex + 1;
    }

    public static boolean requiresActivation(boolean verifiedPaidPlan, int absoluteLesson) {
        return !verifiedPaidPlan && absoluteLesson > GUEST_LESSONS;
    }
}
