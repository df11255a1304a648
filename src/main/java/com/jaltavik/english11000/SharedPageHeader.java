/*
 * Holds the cyan and grey colours shared by pages and builds a page header: a centred title with a
 * circular back button pinned to the right that runs the caller's action.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SharedPageHeader {
    static final int CYAN = Color.rgb(0, 198, 255), SECONDARY = Color.rgb(184, 198, 219);
    private SharedPageHeader() { }

    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static android.widget.ImageView back(Context c, Runnable action) {
        android.widget.ImageView button = new android.widget.ImageView(c);
        button.setImageResource(R.drawable.ic_e11_back_arrow);
        button.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        button.setScaleX(-1f);
        button.setColorFilter(CYAN);
        int padding = dp(c, 12);
        button.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.TRANSPARENT);
        // At least one pixel, so rounding on a very low density screen cannot shrink the stroke to
        // zero width.
        background.setStroke(Math.max(1, dp(c, 1)), CYAN);
        button.setBackground(background);
        // The 48dp minimums keep the touch target at that size however small the icon is.
        button.setMinimumWidth(dp(c, 48));
        button.setMinimumHeight(dp(c, 48));
        button.setContentDescription("بازگشت");
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    static void add(LinearLayout root, TextView title, Runnable action) {
        Context c = root.getContext();
        FrameLayout header = new FrameLayout(c);
        header.setMinimumHeight(dp(c, 48));
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
            // 52dp on both sides keeps the centred text clear of the 48dp back button on the right
            // while leaving it centred.
            title.setPadding(dp(c, 52), title.getPaddingTop(), dp(c, 52), title.getPaddingBottom());
            header.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        }
        // Added after the title, the button is drawn above it and receives touches where the two
        // overlap.
        header.addView(back(c, action), new FrameLayout.LayoutParams(dp(c, 48), dp(c, 48), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
    }
}
