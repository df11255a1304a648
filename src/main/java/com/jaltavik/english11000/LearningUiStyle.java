/*
 * Holds shared colours and helpers that style the learning screens. framedSurface builds a
 * vertical two-colour gradient with rounded corners and a thin outline. dialogPanel,
 * outlinedSection and the action and stepper button helpers all build on it. Buttons get a ripple
 * over that surface, with an outline accent that accentFor derives from the base colour when none
 * is given.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A compact maritime/neon design system shared by the learning screens.
 */
final class LearningUiStyle {
    static final int NAVY_TOP = Color.rgb(7, 45, 89);
    static final int NAVY_BOTTOM = Color.rgb(3, 30, 68);
    static final int CYAN = Color.rgb(56, 183, 233);
    static final int SOFT_GREEN = Color.rgb(99, 220, 166);
    static final int SOFT_PURPLE = Color.rgb(178, 146, 236);
    static final int SOFT_ROSE = Color.rgb(238, 125, 171);
    static final int SOFT_GOLD = Color.rgb(237, 198, 106);

    private LearningUiStyle() { }

    /**
     * Converts dp to pixels, rounded; at density 2.75, 10 dp gives 28 px.
     */
    static int dp(Context context, int logicalPixels) {
        return Math.round(context.getResources().getDisplayMetrics().density * logicalPixels);
    }

    static int accentFor(int backgroundColor) {
        // Tests run in order and the first match wins. For example, rgb(40, 120, 60) passes the
        // green test (120 > 52 and 120 > 49.2), while rgb(12, 80, 139) matches nothing and falls
        // back to CYAN. Near-grey colours get a slate tone.
        int r = Color.red(backgroundColor), g = Color.green(backgroundColor),
                b = Color.blue(backgroundColor);
        if (g > r * 1.30 && g > b * .82) return SOFT_GREEN;
        if (r > g * 1.25 && g > b * 1.2) return SOFT_GOLD;
        if (r > g * 1.35 && r > b * .72) return SOFT_ROSE;
        if (r > 70 && b > r * .86 && b > g * 1.10) return SOFT_PURPLE;
        if (Math.abs(r - g) < 25 && Math.abs(g - b) < 30) return Color.rgb(138, 170, 191);
        return CYAN;
    }

    /**
     * Shifts each channel by delta and clamps at 255 (darken clamps at 0), so 250 + 9 gives 255.
     */
    static int lighten(int color, int delta) {
        return Color.rgb(Math.min(255, Color.red(color) + delta),
                Math.min(255, Color.green(color) + delta),
                Math.min(255, Color.blue(color) + delta));
    }

    static int darken(int color, int delta) {
        return Color.rgb(Math.max(0, Color.red(color) - delta),
                Math.max(0, Color.green(color) - delta),
                Math.max(0, Color.blue(color) - delta));
    }

    static GradientDrawable framedSurface(Context context, int top, int bottom, int stroke,
                                          int radiusDp) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { top, bottom });
        shape.setCornerRadius(dp(context, radiusDp));
        // Keeps the outline at least 1 px even when 1 dp rounds to 0 on low-density screens.
        shape.setStroke(Math.max(1, dp(context, 1)), stroke);
        return shape;
    }

    static void dialogPanel(Context context, LinearLayout panel) {
        GradientDrawable shape = framedSurface(context, NAVY_TOP, NAVY_BOTTOM, CYAN, 22);
        // Replaces the CYAN outline set by framedSurface with a 1 px dark blue line.
        shape.setStroke(1, Color.rgb(25, 79, 121));
        panel.setBackground(shape);
    }

    static void outlinedSection(Context context, LinearLayout section) {
        section.setBackground(framedSurface(context, Color.rgb(9, 57, 99),
                Color.rgb(5, 40, 78), Color.rgb(48, 127, 181), 14));
    }

    static void action(Context context, Button button, int baseColor, boolean primary) {
        action(context, button, baseColor, accentFor(baseColor), primary);
    }

    static void action(Context context, Button button, int baseColor, int accent,
                       boolean primary) {
        GradientDrawable shape = framedSurface(context, lighten(baseColor, primary ? 9 : 6),
                darken(baseColor, primary ? 18 : 15), accent, primary ? 14 : 12);
        // The mask's radius matches the button shape, so the ripple stays inside the rounded
        // corners; only the mask's opaque area matters, not its colour.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(context, primary ? 14 : 12));
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(Color.argb(60, 235, 245, 255)), shape, mask);
        button.setBackground(ripple);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        button.setElevation(dp(context, primary ? 3 : 2));
        // Removes the default press animator, which would otherwise change the elevation set just
        // above.
        button.setStateListAnimator(null);
        button.setTextColor(Color.WHITE);
    }

    static void stepper(Context context, Button button) {
        action(context, button, Color.rgb(12, 80, 139), CYAN, false);
        button.setTextSize(20);
        // Zero padding gives the larger 20 sp stepper glyph the whole button area.
        button.setPadding(0, 0, 0, 0);
    }
}
