/*
 * Sizes tablet layouts to a fixed-aspect board, a strip whose width fits both the available width
 * and 94% of the available height, centred horizontally; phones get the full screen width and
 * their views unchanged. contentWidth computes that width, boardScale turns it into a factor
 * against the board's base width, and wrap and dialogWidth apply it.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

// Keeps tablets on the phone board's coordinate system; phones remain untouched.
public final class FixedTabletViewport {
    private static final int BOARD_WIDTH = 853;
    private static final int BOARD_HEIGHT = 1660;
    private static final float MAX_HEIGHT_FRACTION = 0.94f;

    private FixedTabletViewport() {}

    public static boolean isTablet(Activity activity) {
        // Tablet means the smallest width is at least 600dp, so the answer does not change on
        // rotation.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static int calculateTabletWidthPx(int screenW, int screenH, int horizontalMarginPx, int verticalMarginPx) {
        int availableW = Math.max(1, screenW - horizontalMarginPx);
        int availableH = Math.max(1, screenH - verticalMarginPx);
        // Width that keeps the board's 853:1660 ratio within 94% of the height. E.g. 1600x2560 px
        // with 32 and 24 px margins: available 1568x2536, 2536*0.94*853/1660 floors to 1224, and
        // min(1568, 1224) gives 1224.
        int fitHeightW = Math.max(1, (int) Math.floor((availableH * MAX_HEIGHT_FRACTION) * BOARD_WIDTH / BOARD_HEIGHT));
        return Math.max(1, Math.min(availableW, fitHeightW));
    }

    public static int contentWidth(Activity activity, int screenW, int screenH) {
        if (!isTablet(activity)) return screenW;
        return calculateTabletWidthPx(screenW, screenH, dp(activity, 16f), dp(activity, 12f));
    }

    public static float boardScale(Activity activity, int screenW, int screenH) {
        return contentWidth(activity, screenW, screenH) / (float) BOARD_WIDTH;
    }

    public static View wrap(Activity activity, View content) {
        if (!isTablet(activity)) return content;
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.rgb(2, 13, 32));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        frame.addView(content, new FrameLayout.LayoutParams(contentWidth(activity, metrics.widthPixels, metrics.heightPixels), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        return frame;
    }

    public static int dialogWidth(Activity activity, float fractionOfScreen) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        if (!isTablet(activity)) return Math.round(dm.widthPixels * fractionOfScreen);
        int viewportW = contentWidth(activity, dm.widthPixels, dm.heightPixels);
        return Math.max(1, Math.round(viewportW * fractionOfScreen));
    }

    public static int dialogHeight(Activity activity, float fractionOfScreen) {
        // Height is taken from the full screen on phones and tablets alike.
        return Math.max(1, Math.round(activity.getResources().getDisplayMetrics().heightPixels * fractionOfScreen));
    }
}
