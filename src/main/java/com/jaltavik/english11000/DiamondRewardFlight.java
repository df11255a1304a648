/*
 * Animates a one-off reward over 1050 ms: a small diamond with a "+N" label rises from a start
 * point, then arcs to an end point while shrinking. start drives progress from 0 to 1, and onDraw
 * derives the position, size and counted label from it each frame. landed runs only if the
 * animation ends without being cancelled. cancel stops the animator without callbacks and detaches
 * the view.
 */
package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

final class DiamondRewardFlight extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Typeface face;
    private final int amount;
    private final float density;
    private final float sx;
    private final float sy;
    private final float ex;
    private final float ey;
    /**
     * Animation fraction in [0, 1], written by the update listener and read by onDraw.
     */
    private float progress;
    private ValueAnimator anim;

    DiamondRewardFlight(Context context, Typeface face, int amount,
                        float startX, float startY, float endX, float endY) {
        super(context);
        this.face = face;
        this.amount = amount;
        sx = startX;
        sy = startY;
        ex = endX;
        ey = endY;
        density = getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
    }

    void start(Runnable landed) {
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1050L);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator still calls onAnimationEnd after a cancel, so this flag keeps landed
            // from running in that case.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) { cancelled = true; }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) landed.run();
            }
        });
        anim.start();
    }

    void cancel() {
        if (anim != null) {
            // Listeners are removed first so that neither the update listener nor the end callback
            // fires during cancel.
            anim.removeAllListeners();
            anim.cancel();
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private String formatDigits(int value) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            // Maps each ASCII digit to the Extended Arabic-Indic digit at U+06F0 plus its value,
            // so 25 becomes ۲۵.
            out.append((char) ('\u06f0' + (c - '0')));
        }
        return out.toString();
    }

    /**
     * points holds x, y pairs, and the first pair starts the closed path.
     */
    private void poly(Canvas canvas, int color, float... points) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress 0–0.46 is the launch phase and 0.46–1 is the flight, with flightT rescaled to
        // 0–1 and smoothstep easing. At progress 0.73: flightT is 0.5, eased is 0.5 and launch is
        // 1. So x is midway, y is 32 dp above the line between the raised start and the end, and
        // the scale is 0.76.
        float flightT = Math.max(0f, Math.min(1f, (progress - .46f) / .54f));
        float eased = flightT * flightT * (3f - 2f * flightT);
        float launch = Math.min(1f, progress / .46f);
        float x = sx + (ex - sx) * eased;
        // At progress 0 y equals sy. At 1 the rise and the sine arc both cancel out, so y equals
        // ey exactly.
        float y = sy - 34f * density * launch
                + (ey - sy + 34f * density) * eased
                - 32f * density * (float) Math.sin(flightT * Math.PI);
        float scale = 1f - .48f * eased;
        canvas.save();
        canvas.translate(x, y);
        // Scaling by density makes the shape units dp.
        canvas.scale(density * scale, density * scale);
        paint.setColor(0x3045ddff);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0f, 0f, 24f, paint);
        poly(canvas, 0xff67dfff, 0f,-13f, 10f,-5f, 8f,6f, 0f,13f, -8f,6f, -10f,-5f);
        poly(canvas, 0xffd1f8ff, 0f,-13f, -10f,-5f, 0f,1f);
        poly(canvas, 0xff1083b8, 0f,1f, 8f,6f, 0f,13f);
        poly(canvas, 0xff2ab8e6, 0f,-13f, 10f,-5f, 0f,1f);

		// "+N" label in Extended Arabic-Indic digits; it counts up during the launch phase.
        paint.setTypeface(face);
        paint.setTextSize(18f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffd8f8ff);
        paint.setShadowLayer(2f, 0f, 1f, 0xff07233b);
        // The label counts up with launch and then stays at amount; amount 5 at progress 0.23
        // gives launch 0.5 and round(2.5) = 3.
        int displayed = Math.min(amount, Math.round(amount * launch));
        canvas.drawText("+" + formatDigits(displayed), 0f, -20f, paint);
        // The shadow is cleared because paint is reused for the next frame's fills.
        paint.clearShadowLayer();
        canvas.restore();
    }
}
