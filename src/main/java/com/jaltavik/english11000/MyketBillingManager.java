/*
 * Answers billing requests that this build does not support: both methods report failure at once
 * through the callback, with the plan EntitlementManager currently records and a Persian
 * not-available message.
 */
package com.jaltavik.english11000;

import androidx.activity.ComponentActivity;

public final class MyketBillingManager {
    /**
     * Receives the success flag, the plan in effect and a user message; it is called before the
     * method returns and is skipped when null.
     */
    public interface Callback { void done(boolean success, String plan, String message); }

    private static final String NOT_AVAILABLE =
            "پرداخت مایکت در این نسخه فعال نیست.";

    private MyketBillingManager() {}

    /**
     * Myket billing is not available in this build: always reports failure
     * together with the current plan.
     */
    public static void purchase(ComponentActivity activity,
            LearningAnalytics analytics, String productId, Callback callback) {
        if (callback != null) {
            callback.done(false, EntitlementManager.currentPlan(activity), NOT_AVAILABLE);
        }
    }

    public static void restorePurchases(ComponentActivity activity,
            LearningAnalytics analytics, boolean automatic, Callback callback) {
        if (callback != null) {
            callback.done(false, EntitlementManager.currentPlan(activity),
                    "بازیابی مایکت در این نسخه فعال نیست.");
        }
    }
}
