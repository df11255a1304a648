/*
 * Every call answers at once through its callback and never starts a purchase flow. purchase and
 * restorePurchases report an inactive state, the current plan from EntitlementManager and a
 * Persian status message.
 */
package com.jaltavik.english11000;

import androidx.activity.ComponentActivity;

/** Billing stub: purchases and restores report that Google Play billing is unavailable. */
public final class PlayBillingManager {
    private PlayBillingManager() { }

    public interface Callback { void done(boolean active, String plan, String status); }

    public interface PricesCallback { void done(String monthlyPrice, String yearlyPrice, String lifetimePrice); }

    public static void purchase(ComponentActivity activity, LearningAnalytics analytics, String plan, Callback callback) {
        if (callback != null) callback.done(false, EntitlementManager.currentPlan(activity), "پرداخت Google Play در این نسخه فعال نیست.");
    }

    public static void restorePurchases(ComponentActivity activity, LearningAnalytics analytics, boolean userInitiated, Callback callback) {
        // An automatic restore, with userInitiated false, gets no callback at all.
        if (userInitiated && callback != null) callback.done(false, EntitlementManager.currentPlan(activity), "این نسخه از Google Play نصب نشده است.");
    }

    public static void loadPrices(ComponentActivity activity, PricesCallback callback) {
        // Callers receive three empty price strings.
        if (callback != null) callback.done("", "", "");
    }
}
