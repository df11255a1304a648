/*
 * Shows a stage countdown one second at a time. startSecond records the remaining and total
 * seconds and runs a 960 ms animator that moves fractional from 1 to 0. onDraw turns those three
 * values into a red disk, a shrinking ring and a centred number. stop cancels the animator but
 * keeps the last values, so the last frame stays drawn.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** A red disk whose arc drains over the stage, with the remaining seconds as white digits. */
final class ChallengeCountdownView extends View {
    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private ValueAnimator animator;
    private float fractional = 1f;
    private int remaining = 5;
    private int total = 5;

    ChallengeCountdownView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        face.setColor(Color.rgb(174, 33, 52));
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeCap(Paint.Cap.ROUND);
        edge.setStrokeWidth(3f * density);
        edge.setColor(Color.rgb(255, 220, 223));
        digit.setColor(Color.WHITE);
        digit.setTextAlign(Paint.Align.CENTER);
        digit.setTextSize(31f * getResources().getDisplayMetrics().scaledDensity);
        digit.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // Prefer the bundled condensed face; keep the system fallback above if it can't be loaded.
        try {
            digit.setTypeface(getResources().getFont(R.font.roboto_condensed_bold));
        } catch (Exception ignored) {
        }
        digit.setFakeBoldText(true);
        digit.setStyle(Paint.Style.FILL_AND_STROKE);
        digit.setStrokeWidth(0.5f * density);
        digit.setShadowLayer(2.2f * density, 0, 1.4f * density, 0xFF000000);
        setContentDescription("شمارش معکوس");
    }

    void startSecond(int secondsRemaining, int stageSeconds) {
        stop();
        // Both values are floored at 1, so a zero or negative stage cannot cause a division by
        // zero in onDraw.
        remaining = Math.max(1, secondsRemaining);
        total = Math.max(1, stageSeconds);
        fractional = 1f;
        // The content description carries the current count for accessibility services.
        setContentDescription("شمارش معکوس " + remaining);
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(960L);
        animator.addUpdateListener(v -> {
            fractional = (Float) v.getAnimatedValue();
            invalidate();
        });
        animator.start();
        invalidate();
    }

    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w < 1f || h < 1f) return;
        float cx = w / 2f, cy = h / 2f;
        float radius = Math.min(w, h) * 0.43f;
        canvas.drawCircle(cx, cy, radius, face);

        arc.set(cx - radius + 2f * density, cy - radius + 2f * density,
                cx + radius - 2f * density, cy + radius - 2f * density);
        // For example, total 5, remaining 3 and fractional 0.5 give consumed 2.5 and ratio 0.5, a
        // half ring drawn clockwise from the top. At the end of the last second, consumed reaches
        // total and the 0.025 floor still leaves a 9-degree stub.
        float consumed = (total - remaining) + (1f - fractional);
        float ratio = Math.max(0.025f, 1f - consumed / total);
        canvas.drawArc(arc, -90f, 360f * ratio, false, edge);

        String text = String.valueOf(remaining);
        // The size is reset to 31 sp on every draw, so the squeeze below never compounds across
        // frames.
        digit.setTextSize(31f * getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics metrics = digit.getFontMetrics();
        // Shrink the text so its width and ascent/descent fit inside the disk.
        float maxChar = Math.max(1f, radius - 6f * density);
        float textHeight = metrics.descent - metrics.ascent;
        float heightFit = maxChar * 1.5f / Math.max(1f, textHeight);
        float widthFit = maxChar * 1.65f / Math.max(1f, digit.measureText(text));
        // Capping at 1 means text only shrinks, and the 0.35 floor limits how far. For example,
        // radius 40 px at density 2 gives maxChar 28 px; with an 80 px tall line, heightFit is
        // 0.525, which wins if widthFit is larger.
        float squeeze = Math.min(1f, Math.min(heightFit, widthFit));
        digit.setTextSize(digit.getTextSize() * Math.max(0.35f, squeeze));
        metrics = digit.getFontMetrics();
        // Offsetting by half of ascent plus descent centres the glyphs vertically on cy rather
        // than placing the baseline there.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, digit);
    }
}
