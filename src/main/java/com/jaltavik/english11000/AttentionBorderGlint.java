/*
 * Draws a small glowing dot that runs once around a view's rounded border, as a temporary drawable
 * in the view's overlay. flashOnce clamps the timing, and the returned Handle posts a delayed
 * start. The Handle then drives a linear 0 to 1 animator whose value moves the dot along a
 * precomputed border path. It removes everything once the animation ends or is cancelled, and its
 * cancelled and finished flags keep start and cleanup from running twice.
 */
package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * One-shot dot that travels once around a view's border. It is drawn in an overlay so the target is
 * neither resized nor decorated permanently; detaching the view cancels and cleans it up.
 */
public final class AttentionBorderGlint {
    private AttentionBorderGlint() {}

    public static Handle flashOnce(View target, long delayMs, long durationMs, float cornerDp) {
        if (target == null) return null;
        // Delay is floored at 0, duration is kept between 500 and 1500 ms and the corner is at
        // least 2 dp; for example, a 3000 ms request runs for 1500 ms.
        Handle handle = new Handle(target, Math.max(0L, delayMs),
                Math.max(500L, Math.min(1_500L, durationMs)), Math.max(2f, cornerDp));
        handle.schedule();
        return handle;
    }

    public static final class Handle implements View.OnAttachStateChangeListener {
        private final View target;
        private final long delayMs;
        private final long durationMs;
        private final BorderDot dot;
        private final Runnable starter = this::start;
        private ValueAnimator animator;
        private boolean cancelled;
        private boolean finished;

        private Handle(View target, long delayMs, long durationMs, float cornerDp) {
            this.target = target;
            this.delayMs = delayMs;
            this.durationMs = durationMs;
            this.dot = new BorderDot(target, cornerDp);
        }

        private void schedule() {
            // The attach listener lets a detach cancel the glint, including before the delayed
            // start has run.
            target.addOnAttachStateChangeListener(this);
            target.postDelayed(starter, delayMs);
        }

        private void start() {
            // Each Handle runs at most once: a cancelled, finished or already running handle
            // ignores a late start.
            if (cancelled || finished || animator != null) return;
            // Views that are hidden, detached or under 8 px on a side get no glint, nor do devices
            // with animations off or power saving on; the handle is then cleaned up at once.
            if (!target.isAttachedToWindow() || !target.isShown() || target.getWidth() < 8
                    || target.getHeight() < 8 || !motionAllowed(target.getContext())) {
                cancel();
                return;
            }
            // Setting the bounds triggers onBoundsChange, which builds the border path before the
            // dot is added to the overlay.
            dot.setBounds(0, 0, target.getWidth(), target.getHeight());
            target.getOverlay().add(dot);
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(durationMs);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> { dot.setProgress((float) value.getAnimatedValue()); dot.invalidateSelf(); });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { finish(); }
                @Override public void onAnimationCancel(Animator animation) { finish(); }
            });
            animator.start();
        }

        private void finish() {
            // Animation end, cancel and direct calls all reach this method, so the flag makes
            // cleanup run once; it also drops a start that is still pending.
            if (finished) return;
            finished = true;
            target.removeCallbacks(starter);
            target.getOverlay().remove(dot);
            target.removeOnAttachStateChangeListener(this);
            animator = null;
        }

        public void cancel() {
            if (finished) return;
            cancelled = true;
            // Cancelling the animator calls finish through its listener; the finish call after it
            // covers the case where the animator never started.
            if (animator != null) animator.cancel();
            finish();
        }

        @Override public void onViewAttachedToWindow(View v) {}
        @Override public void onViewDetachedFromWindow(View v) { cancel(); }
    }

    /** Dot with a soft halo and a small white core; fades out over the last part of the loop. */
    private static final class BorderDot extends Drawable {
        private final View target;
        private final float cornerDp;
        private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final PathMeasure measure = new PathMeasure();
        private final float[] xy = new float[2];
        private float length;
        private float progress;

        BorderDot(View target, float cornerDp) {
            this.target = target;
            this.cornerDp = cornerDp;
            halo.setStyle(Paint.Style.FILL);
            core.setStyle(Paint.Style.FILL);
            halo.setColor(Color.rgb(183, 240, 255));
            core.setColor(Color.WHITE);
        }

        private float dp(float value) {
            return value * target.getResources().getDisplayMetrics().density;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            path.reset();
            float inset = dp(3.2f);
            RectF rect = new RectF(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            // Too small a rect leaves length at 0, and draw then paints nothing.
            if (rect.width() <= 0f || rect.height() <= 0f) { length = 0f; return; }
            // The radius is capped at half the shorter side: at density 2, a 100 by 40 px view
            // gives an 87.2 by 27.2 px rect, so a 12 dp corner of 24 px becomes 13.6 px.
            float radius = Math.min(dp(cornerDp), Math.min(rect.width(), rect.height()) / 2f);
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            measure.setPath(path, true);
            length = measure.getLength();
        }

        void setProgress(float progress) { this.progress = progress; }

        @Override public void draw(Canvas canvas) {
            // Progress is capped just below 1 so the distance stays inside the path length.
            if (length <= 0f || !measure.getPosTan(Math.min(0.9999f, progress) * length, xy, null)) return;
            // Full opacity holds up to 0.82, then fades linearly to zero at 1: at progress 0.91
            // the fade is 0.5, giving halo alpha 56 and core alpha 126.
            float fade = progress <= 0.82f ? 1f : Math.max(0f, (1f - progress) / 0.18f);
            halo.setAlpha(Math.round(112f * fade));
            core.setAlpha(Math.round(fade * 252f));
            canvas.drawCircle(xy[0], xy[1], dp(3.3f), halo);
            canvas.drawCircle(xy[0], xy[1], dp(1.7f), core);
        }

        /**
         * Alpha and colour filter requests are ignored; the dot's own fade controls its
         * transparency.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static boolean motionAllowed(Context context) {
        // Animators are disabled when the system animation scale is zero; a missing PowerManager
        // counts as allowed.
        if (!ValueAnimator.areAnimatorsEnabled()) return false;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power == null || !power.isPowerSaveMode();
    }
}
