/*
 * Draws a small glowing dot that makes one lap around a rounded-rectangle outline inset from the
 * view's edges, and repeats this on a timer while the view is attached. onSizeChanged builds the
 * outline and picks where each lap starts. A posted Runnable calls startOrbit once per interval,
 * and a ValueAnimator moves travel from 0 to 1, which onDraw turns into a point on the path. A
 * static timestamp claimed through reserveAccent keeps laps of different instances apart. No lap
 * is started while the view is hidden, animators are disabled or power-save mode is on.
 */
package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class NeonPerimeterGlintView extends View {
    private static final long PULSE_INTERVAL_MS = 6000L;
    private static final long TRAVEL_MS = 780L;

    // Shared across every instance in the process so that accents never start too close together.
    private static long lastAccentStartUptime = 0L;

    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path perimeter = new Path();
    private final PathMeasure measure = new PathMeasure();
    /**
     * Scratch arrays reused on each frame so that drawing allocates nothing; probe and probeTan
     * serve only the start-point search in onSizeChanged.
     */
    private final float[] xy = new float[2];
    private final float[] tangent = new float[2];
    private final float[] probe = new float[2];
    private final float[] probeTan = new float[2];
    /**
     * travel is the fraction of one lap done (0 to 1), and startDistance is the arc length at
     * which every lap begins.
     */
    private float pathLength = 0f, startDistance = 0f, travel = 0f;
    private boolean active = false;
    private ValueAnimator orbit;

    /**
     * Defaults used until configure replaces them.
     */
    private long firstPulseDelayMs = 2_800L, pulseIntervalMs = PULSE_INTERVAL_MS, travelMs = TRAVEL_MS;
    private float cornerRadiusDp = 7f, edgeInsetDp = 1f;

    /**
     * Reschedules itself only while the view is attached, so detaching ends the chain.
     */
    private final Runnable pulseTask = new Runnable() {
        @Override public void run() {
            if (NeonPerimeterGlintView.this.isAttachedToWindow() && NeonPerimeterGlintView.this.isShown() && motionAllowed()) {
                startOrbit();
                postDelayed(this, pulseIntervalMs);
            } else if (NeonPerimeterGlintView.this.isAttachedToWindow()) {
                postDelayed(this, pulseIntervalMs);
            }
        }
    };

    public NeonPerimeterGlintView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        halo.setStyle(Paint.Style.FILL);
        core.setStyle(Paint.Style.FILL);
        halo.setColor(Color.rgb(174, 241, 255));
        core.setColor(Color.WHITE);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Each argument is raised to a floor, so an interval of 1000 becomes 4500. The delay is read
     * when the first pulse is posted and the outline values when the path is built, so calls made
     * after attach or sizing take effect only at the next attach or size change.
     */
    public void configure(long firstDelayMs, long intervalMs, long travelDurationMs,
                          float cornerRadiusDp, float edgeInsetDp) {
        firstPulseDelayMs = Math.max(200L, firstDelayMs);
        pulseIntervalMs = Math.max(4_500L, intervalMs);
        travelMs = Math.max(350L, travelDurationMs);
        this.cornerRadiusDp = Math.max(1f, cornerRadiusDp);
        this.edgeInsetDp = Math.max(0.5f, edgeInsetDp);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        perimeter.reset();
        float inset = dp(edgeInsetDp);
        // Too small for an outline: with density 2 and a 1dp inset, inset is 2px, so a side under
        // 6px leaves pathLength at 0 and disables drawing and laps.
        if (w < inset * 3f || h < inset * 3f) {
            pathLength = 0f;
            return;
        }
        RectF rect = new RectF(inset, inset, w - inset, h - inset);
        // The radius is capped at half the shorter side, so a 10px-tall rect gets a 5px radius
        // even if 7dp is larger.
        float radius = Math.min(dp(cornerRadiusDp), Math.min(rect.width(), rect.height()) / 2f);
        perimeter.addRoundRect(rect, radius, radius, Path.Direction.CW);
        measure.setPath(perimeter, true);
        pathLength = measure.getLength();

        // Begin each pulse at the point of the perimeter nearest the top-right corner.
        float targetX = rect.right - radius;
        float targetY = rect.top;
        float bestD = Float.MAX_VALUE;
        // Coarse search: 720 evenly spaced distances, each pathLength/720 apart, keeping the one
        // whose point has the smallest squared distance to the target.
        final int samples = 720;
        for (int i = 0; i < samples; i++) {
            float distance = pathLength * i / samples;
            if (!measure.getPosTan(distance, probe, probeTan)) continue;
            float dx = probe[0] - targetX, dy = probe[1] - targetY;
            float d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; startDistance = distance; }
        }
    }

    private boolean motionAllowed() {
        if (!ValueAnimator.areAnimatorsEnabled()) return false;
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return pm == null || !pm.isPowerSaveMode();
    }

    private void startOrbit() {
        // No outline yet, or a lap already running, means this pulse is skipped.
        if (pathLength <= 0f || orbit != null) return;
        // Skip this pulse if another accent started within the minimum interval.
        if (!reserveAccent(Math.max(1_350L, travelMs + 360L))) return;
        orbit = ValueAnimator.ofFloat(0f, 1f);
        orbit.setDuration(travelMs);
        orbit.setInterpolator(new LinearInterpolator());
        orbit.addUpdateListener(animation -> {
            travel = (float) animation.getAnimatedValue();
            active = true;
            invalidate();
        });
        orbit.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { finishOrbit(); }
            @Override public void onAnimationCancel(Animator animation) { finishOrbit(); }
        });
        orbit.start();
    }

    /** Process-wide accent slot. Returns true and records the start time when no accent
     * started within the given interval, false otherwise. */
    static synchronized boolean reserveAccent(long minimumIntervalMs) {
        long now = SystemClock.uptimeMillis();
        if (now - lastAccentStartUptime < minimumIntervalMs) return false;
        lastAccentStartUptime = now;
        return true;
    }

    private void finishOrbit() {
        active = false;
        travel = 0f;
        orbit = null;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active || pathLength <= 0f) return;
        // The modulo wraps past the end of the closed path; for example startDistance 900 on a
        // 1000-long path at travel 0.5 gives 1400 % 1000 = 400.
        float distance = (startDistance + travel * pathLength) % pathLength;
        if (!measure.getPosTan(distance, xy, tangent)) return;
        // Full strength until 82% of the lap, then a linear fade: at travel 0.91 alpha is
        // 0.09/0.18 = 0.5, giving halo 65 and core 128.
        float alpha = travel > 0.82f ? Math.max(0f, (1f - travel) / 0.18f) : 1f;
        halo.setAlpha(Math.round(130f * alpha));
        core.setAlpha(Math.round(255f * alpha));
        canvas.drawCircle(xy[0], xy[1], dp(3.2f), halo);
        canvas.drawCircle(xy[0], xy[1], dp(1.65f), core);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first keeps only one pending pulse if attach happens again before it fires.
        removeCallbacks(pulseTask);
        postDelayed(pulseTask, firstPulseDelayMs);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(pulseTask);
        // Becoming visible restarts the schedule from the first-pulse delay; any other visibility
        // stops a running lap at once.
        if (visibility == VISIBLE) postDelayed(pulseTask, firstPulseDelayMs);
        else stopOrbit();
    }

    private void stopOrbit() {
        if (orbit != null) {
            // orbit is cleared before cancel, so the cancel and end callbacks, which call
            // finishOrbit, find the field already empty.
            ValueAnimator old = orbit;
            orbit = null;
            old.cancel();
        }
        active = false;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(pulseTask);
        stopOrbit();
        super.onDetachedFromWindow();
    }
}
