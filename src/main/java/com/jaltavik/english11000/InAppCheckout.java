/*
 * Launches the in-app checkout screen with a trimmed URL, for a result when the request code is
 * non-negative; open passes -1 for a plain start, and a null activity or blank URL does nothing.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.content.Intent;

public final class InAppCheckout {
    private InAppCheckout() {}

    public static void open(Activity activity, String url) {
        openForResult(activity, url, -1);
    }

    public static void openForResult(Activity activity, String url, int requestCode) {
        if (activity == null || url == null || url.trim().isEmpty()) return;
        Intent intent = new Intent(activity, CheckoutActivity.class);
        intent.putExtra("checkout_url", url.trim());
        if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
        else activity.startActivity(intent);
    }
}
