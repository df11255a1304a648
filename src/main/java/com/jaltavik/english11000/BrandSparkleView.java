/*
 * Draws a brief four-point white twinkle at the view's centre every few seconds while visible. A
 * self-rescheduling Runnable drives the timing: attaching or becoming visible posts it after 4.15
 * s, and each run either starts an animator that sweeps intensity up and back down or retries
 * later. onDraw paints a bloom, eight needles and a centre dot scaled by intensity. Hiding or
 * detaching removes the pending run and calls stop.
 */
package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.PowerManager;
import android.view.View;

/** A very small four-point brand twinkle. */
public final class BrandSparkleView extends View {
    private static final long TWINKLE_DURATION_MS = 440;
    private static final long SPARKLE_INTERVAL_MS = 8_500;
    private final Paint bloom = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path spike = new Path();
    private ValueAnimator pulse;
    private float intensity = 0f;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop once detached; onAttachedToWindow starts
            // it again.
            if (!isAttachedToWindow()) return;
            if (!isShown() || !motionAllowed()) {
                postDelayed(this, SPARKLE_INTERVAL_MS);
                return;
            }
            // A twinkle starts only when none is running and
            // NeonPerimeterGlintView.reserveAccent(1_100) returns true; otherwise the run retries
            // after 820 ms (440 + 380).
            if (pulse == null && NeonPerimeterGlintView.reserveAccent(1_100)) {
                shine();
                postDelayed(this, SPARKLE_INTERVAL_MS);
            } else {
                postDelayed(this, TWINKLE_DURATION_MS + 380);
            }
        }
    };

    public BrandSparkleView(Context context) {
        super(context);
        setWillNotDraw(false); setClickable(false); setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        needle.setStyle(Paint.Style.FILL);
        center.setColor(Color.WHITE);
    }

    private boolean motionAllowed() {
        // Returns false when system animator durations are off or the device is in power-save
        // mode; a missing PowerManager counts as allowed.
        if (!android.animation.ValueAnimator.areAnimatorsEnabled()) return false;
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return power == null || !power.isPowerSaveMode();
    }

    private void shine() {
        pulse = ValueAnimator.ofFloat(0f, 1f).setDuration(TWINKLE_DURATION_MS);
        pulse.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // Intensity rises linearly over the first 17% of the run, then decays by ((1 - t) /
            // 0.83)^1.8: t = 0.085 gives 0.5, t = 0.17 gives 1, and t = 0.585 gives about 0.29.
            intensity = t < 0.17f ? t / 0.17f : (float) Math.pow(Math.max(0f, (1f - t) / 0.83f), 1.8f);
            invalidate();
        });
        pulse.addListener(new AnimatorListenerAdapter() {
            // Both end and cancel clear pulse, which lets the next scheduled run start a new
            // twinkle.
            @Override public void onAnimationEnd(Animator a) { pulse = null; intensity = 0f; invalidate(); }
            @Override public void onAnimationCancel(Animator a) { pulse = null; intensity = 0f; invalidate(); }
        });
        pulse.start();
    }

    /**
     * Builds a teardrop along +y in local space, from just above the origin to length, with sides
     * curving out to width at 24% of the length, then moves it to the centre and rotates it. Alpha
     * scales with intensity; for example, alpha 0.65 at intensity 0.5 gives 83.
     */
    private void drawNeedle(Canvas canvas, float cx, float cy, float length, float width, float rotation, float alpha) {
        spike.reset();
        spike.moveTo(0f, -0.8f);
        spike.quadTo(-width, length * 0.24f, 0f, length);
        spike.quadTo(width, length * 0.24f, 0f, -0.8f);
        spike.close();
        needle.setShader(new LinearGradient(0f, 0f, 0f, length,
                new int[]{Color.WHITE, 0xDFFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.27f, 1f},
                Shader.TileMode.CLAMP));
        needle.setAlpha(Math.round(255f * alpha * intensity));
        canvas.save();
        canvas.translate(cx, cy); canvas.rotate(rotation);
        canvas.drawPath(spike, needle); canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (intensity <= 0f) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // For a 48 px square, length is 17.52 px, long needles are 2.10 px wide, short ones are
        // 8.76 px long and 1.40 px wide, and the bloom radius is 16.64 px. The Math.max floors
        // matter only on very small views.
        float length = Math.min(getWidth(), getHeight()) * 0.365f;
        bloom.setShader(new RadialGradient(cx, cy, length * 0.95f,
                new int[]{0xB8FFFFFF, 0x36D8ECFF, 0x00FFFFFF},
                new float[]{0f, 0.24f, 1f}, Shader.TileMode.CLAMP));
        bloom.setAlpha(Math.round(185f * intensity));
        canvas.drawCircle(cx, cy, length * 0.95f, bloom);

        for (int i = 0; i < 4; i++) {
            float angle = i * 90f;
            drawNeedle(canvas, cx, cy, length, Math.max(0.35f, length * 0.12f), angle, 1f);
            drawNeedle(canvas, cx, cy, length * 0.5f, Math.max(0.24f, length * 0.08f), angle + 45f, 0.65f);
        }
        center.setAlpha(Math.round(245f * intensity));
        canvas.drawCircle(cx, cy, Math.max(0.65f, length * 0.18f), center);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(next); postDelayed(next, 4_150);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(next);
        if (visibility == VISIBLE) postDelayed(next, 4_150);
        else stop();
    }

    private void stop() {
        ValueAnimator active = pulse; this.pulse = null;
        if (active != null) active.cancel();
        intensity = 0f; invalidate();
    }

    @Override protected void onDetachedFromWindow() { removeCallbacks(next); stop(); super.onDetachedFromWindow(); }
}
