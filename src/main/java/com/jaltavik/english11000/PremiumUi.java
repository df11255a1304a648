package com.jaltavik.english11000;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;

/**
 * Surfaces and buttons of the challenge pages: navy gradients with a thin neon border, built on
 * LearningUiStyle.framedSurface.
 */
final class PremiumUi {
    private static final int DEFAULT_RADIUS_DP = 18;
    private static final int TEXT = 0xffffffff;
    private static final int TEXT_DISABLED = 0xff8fa6bf;

    private PremiumUi() {}

    static Drawable surface(Context context, int top, int bottom, int stroke, int radiusDp) {
        return LearningUiStyle.framedSurface(context, top, bottom, stroke, radiusDp);
    }

    static void challengeButton(Context context, Button button) {
        challengeButton(context, button, DEFAULT_RADIUS_DP);
    }

    /**
     * Restyles the button in place: pressed, disabled and normal surfaces, text colour, padding
     * and the semibold app font. Its layout params, whether LinearLayout params or none yet, are
     * left as they are.
     */
    static void challengeButton(Context context, Button button, int radiusDp) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                surface(context, 0xff1b3552, 0xff0b1c31, 0xff3b5673, radiusDp));
        states.addState(new int[]{android.R.attr.state_pressed},
                surface(context, 0xff267eae, 0xff0a3357, 0xff8ef4ff, radiusDp));
        states.addState(new int[]{},
                surface(context, 0xff155c91, 0xff041b38, 0xff22d8ff, radiusDp));
        button.setBackground(states);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{TEXT_DISABLED, TEXT}));
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        int horizontal = LearningUiStyle.dp(context, 12);
        button.setPadding(horizontal, 0, horizontal, 0);
        button.setMinHeight(LearningUiStyle.dp(context, 48));
        button.setMinimumHeight(LearningUiStyle.dp(context, 48));
        button.setElevation(LearningUiStyle.dp(context, 4));
        // Keeps the theme's press animation from replacing the elevation set above.
        button.setStateListAnimator(null);
        Typeface font = semibold(context);
        if (font != null) button.setTypeface(font);
    }

    /** The bundled semibold font, looked up by name as ChallengeProgress does; null if absent. */
    private static Typeface semibold(Context context) {
        int id = context.getResources().getIdentifier("vazirmatn_semibold", "font", context.getPackageName());
        if (id == 0) return null;
        try { return context.getResources().getFont(id); } catch (Exception ignored) { return null; }
    }
}
