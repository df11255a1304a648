/*
 * Plays a one-shot confetti burst. celebrate restarts a 1.35 s animator that moves phase from 0 to
 * 1 and redraws on each frame, and onDraw computes 25 rotated, coloured rectangles from phase
 * alone. stop, which also runs on detach, cancels the animator and zeroes phase so nothing is
 * drawn.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Lightweight confetti burst. */
final class ChallengeCelebrationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] palette = new int[] {
            Color.rgb(255, 211, 64), Color.rgb(0, 198, 255), Color.rgb(42, 207, 127),
            Color.rgb(255, 120, 155), Color.WHITE
    };
    private ValueAnimator animator;
    private float phase;

    ChallengeCelebrationView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    void celebrate() {
        stop();
        // With system animations off, phase stays at 0 after stop, so no confetti appears.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1350L);
        animator.addUpdateListener(a -> { phase = (Float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    void stop() {
        if (animator != null) { animator.cancel(); animator = null; }
        phase = 0f; invalidate();
    }

    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn at rest (0) or on the final frame (1).
        if (phase <= 0f || phase >= 1f) return;
        float w = getWidth(), h = getHeight();
        if (w <= 0f || h <= 0f) return;
        paint.setAlpha((int) (Math.min(1f, (1f - phase) * 2.8f) * 255));
        for (int i = 0; i < 25; i++) {
            float angle = (float) (i * 2.399963229728653 + 0.35);
            // Each piece travels outward to one of five radii, from 13% to 35.4% of the width at
            // the end, stepping by 5.6% with i % 5. Vertical spread is squashed to 56%, and a drop
            // of 55% of the height grows with phase squared.
            float burst = (0.13f + (i % 5) * 0.056f) * w * phase;
            float x = w * 0.5f + (float) Math.cos(angle) * burst;
            float y = h * 0.16f + (float) Math.sin(angle) * burst * 0.56f + h * 0.55f * phase * phase;
            paint.setColor(palette[i % palette.length]);
            // This per-piece alpha replaces the earlier one: it holds at 240 until phase 2/3, then
            // falls linearly; for example, phase 0.8 gives 144.
            paint.setAlpha((int) (Math.min(1f, (1f - phase) * 3f) * 240));
            canvas.save();
            canvas.rotate((i * 53f) + phase * 205f, x, y);
            float width = 5f + 3f * getResources().getDisplayMetrics().density;
            float height = 4f;
            canvas.drawRoundRect(x - width * 0.5f, y - height * 0.5f, x + width * 0.5f, y + height * 0.5f,
                    1.5f, 1.5f, paint);
            canvas.restore();
        }
    }
}
