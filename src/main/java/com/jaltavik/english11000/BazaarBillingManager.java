/*
 * Keeps the purchase and restore entry points callable while always reporting failure. Each
 * method, given a callback, answers at once with ok false, the plan EntitlementManager currently
 * reports and a user-facing message. A null callback makes the call do nothing.
 */
package com.jaltavik.english11000;

import androidx.activity.ComponentActivity;

/**
 * Stub manager: it never contacts a billing service and never grants entitlements.
 */
public final class BazaarBillingManager {
    private BazaarBillingManager() {}

    public interface Callback {
        void done(boolean ok, String plan, String message);
    }

    public static void purchase(ComponentActivity activity, LearningAnalytics analytics, String plan, Callback callback) {
        if (callback != null) {
            callback.done(false, EntitlementManager.currentPlan(activity), "پرداخت بازار در این نسخه فعال نیست.");
        }
    }

    public static void restorePurchases(ComponentActivity activity, LearningAnalytics analytics, boolean userInitiated, Callback callback) {
        if (callback != null) {
            callback.done(false, EntitlementManager.currentPlan(activity), "بازیابی بازار در این نسخه فعال نیست.");
        }
    }
}
