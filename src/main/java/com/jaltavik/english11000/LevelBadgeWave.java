/*
 * Draws a small glowing dot that runs once around the view's rounded border during a 100 ms slot
 * set by the badge index, and repeats every 7 seconds from a start time given to startAt.
 * onSizeChanged builds the border path and measures its length, and dispatchDraw uses both on each
 * frame. Inside the slot it draws the dot and asks for the next animation frame. Outside the slot
 * it posts one delayed redraw timed for the next slot start. Posted wakeups are cancelled on
 * restart, on window-visibility change and on detach.
 */
package com.jaltavik.english11000;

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
import android.widget.FrameLayout;

final class LevelBadgeWave extends FrameLayout {
    /**
     * Badge i owns the window from i×100 to i×100+100 ms within each 7000 ms cycle, so badges
     * sharing an epoch light up one after another.
     */
    private static final long PERIOD = 7000L, SLOT = 100L;
    private final int index;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final float[] xy = new float[2];
    private float length;
    /**
     * Stays negative until startAt is called, and dispatchDraw draws nothing while it is negative.
     */
    private long epoch = -1L;
    private final Runnable redraw = () -> invalidate();

    LevelBadgeWave(Context context, int badgeIndex) {
        super(context);
        index = badgeIndex;
        setWillNotDraw(false);
        setClipChildren(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void startAt(long epoch) {
        this.epoch = epoch;
        removeCallbacks(redraw);
        invalidate();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        path.reset();
        float inset = dp(1.0f), radius = dp(9.0f);
        // A length of 0 marks a view too small for the 1 dp inset and turns drawing off.
        if (w <= inset * 2 || h <= inset * 2) length = 0f;
        else {
            path.addRoundRect(new RectF(inset, inset, w - inset, h - inset), radius, radius, Path.Direction.CW);
            measure.setPath(path, true);
            length = measure.getLength();
        }
    }

    private boolean allowed() {
        if (!ValueAnimator.areAnimatorsEnabled()) return false;
        PowerManager manager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return manager == null || !manager.isPowerSaveMode();
    }

    @Override protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        if (epoch < 0L || !isAttachedToWindow() || getWindowVisibility() != VISIBLE || !isShown() || length <= 0f || !allowed()) return;
        removeCallbacks(redraw);
        long elapsed = SystemClock.uptimeMillis() - epoch;
        long start = index * SLOT;
        if (elapsed < 0L) { postDelayed(redraw, -elapsed + start); return; }
        long position = elapsed % PERIOD;
        long delta = position - start;
        // Example: index 3 starts at 300 ms, so position 250 waits 50 ms and position 500 waits
        // 300+7000−500 = 6800 ms.
        if (delta < 0L || delta >= SLOT) {
            postDelayed(redraw, position < start ? start - position : start + PERIOD - position);
            return;
        }
        // The fraction of the slot already used maps to distance along the border, so delta 50
        // puts the dot halfway round.
        if (measure.getPosTan(length * (delta / (float) SLOT), xy, null)) {
            ink.setColor(Color.argb(145, 174, 241, 255));
            c.drawCircle(xy[0], xy[1], dp(3.2f), ink);
            ink.setColor(Color.WHITE);
            c.drawCircle(xy[0], xy[1], dp(1.65f), ink);
        }
        postInvalidateOnAnimation();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(redraw);
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(redraw);
        super.onDetachedFromWindow();
    }
}
