/*
 * Draws a gold trophy (glow, handles, cup, rim, stem, base, star and a sparkle) from Canvas
 * primitives laid out in a 40 by 40 unit square that is scaled to fit the bounds. One Paint and
 * one Path are shared by every shape, so each step first resets shader, style, color and alpha
 * through color(), metal() or inline setters. The drawable's alpha is multiplied into each paint's
 * alpha instead of drawing into a layer. The sparkle's strength is read from the uptime clock, but
 * draw never invalidates itself, so it changes only when something else triggers a redraw.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class ChallengeTrophyDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * 144 dp in pixels, used for both width and height; density 2.0 gives 288.
     */
    private final int intrinsic;
    private int alpha = 255;

    ChallengeTrophyDrawable(Context context) {
        this.intrinsic = Math.round(context.getResources().getDisplayMetrics().density * 144f);
    }

    @Override public int getIntrinsicWidth() { return intrinsic; }
    @Override public int getIntrinsicHeight() { return intrinsic; }

    /**
     * Clears any gradient left by metal() so the solid color shows, then scales the color's own
     * alpha by the drawable alpha: 0x50 (80) at alpha 128 gives round(40.16) = 40.
     */
    private void color(int color) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * alpha / 255f));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The gradient colors are opaque, so the paint alpha set afterwards is what fades them; CLAMP
     * repeats the end colors beyond the given line.
     */
    private void metal(float x0, float y0, float x1, float y1) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(x0, y0, x1, y1,
                new int[] { 0xFF754007, 0xFFD28C18, 0xFFFFCF48, 0xFFFFF8D7, 0xFFF1AE28, 0xFF9A510B },
                new float[] { 0f, 0.18f, 0.36f, 0.49f, 0.69f, 1f }, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
    }

    /**
     * Mirroring maps x to 40 - x, reflecting the handle about the centre line x = 20. A wide dark
     * stroke and then a thinner light stroke shifted up 0.45 give a bevel, and the paint is left
     * in STROKE style for the next step to reset.
     */
    private void handle(Canvas canvas, boolean mirrored) {
        canvas.save();
        if (mirrored) {
            canvas.translate(40f, 0f);
            canvas.scale(-1f, 1f);
        }
        path.reset();
        path.moveTo(10f, 9f);
        path.cubicTo(0f, 6f, 1f, 18f, 8f, 21f);
        path.lineTo(12f, 22f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3.3f);
        paint.setColor(0xFF8A5417);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1.7f);
        paint.setColor(0xFFFFD67B);
        paint.setAlpha(alpha);
        canvas.translate(0f, -0.45f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        canvas.save();
        // The smaller side keeps the trophy square and centered: bounds 200x100 give size 100, an
        // offset of 50 from each centre and a scale of 2.5.
        float size = Math.min(bounds.width(), bounds.height());
        float half = size / 2f;
        canvas.translate(bounds.exactCenterX() - half, bounds.exactCenterY() - half);
        float scale = size / 40f;
        canvas.scale(scale, scale);

        color(0x16FFC66A);
        canvas.drawCircle(20f, 19f, 17f, paint);
        handle(canvas, false);
        handle(canvas, true);

        metal(10f, 0f, 30f, 0f);
        path.reset();
        path.moveTo(9f, 6f);
        path.lineTo(31f, 6f);
        path.cubicTo(31f, 15f, 29f, 21f, 24f, 24f);
        path.cubicTo(22f, 25f, 18f, 25f, 16f, 24f);
        path.cubicTo(11f, 21f, 9f, 15f, 9f, 6f);
        path.close();
        canvas.drawPath(path, paint);

        // Translucent highlight streak on the left of the cup.
        color(0x50FFF7D2);
        path.reset();
        path.moveTo(12f, 8f);
        path.cubicTo(12f, 15f, 14f, 20f, 17f, 22f);
        path.lineTo(18f, 20f);
        path.cubicTo(15f, 16f, 15f, 11f, 15f, 8f);
        path.close();
        canvas.drawPath(path, paint);

        metal(8f, 4f, 32f, 8f);
        canvas.drawRoundRect(8f, 4.8f, 32f, 8f, 1.2f, 1.2f, paint);

        color(0xFF6E4216);
        canvas.drawOval(10f, 4.8f, 30f, 7.1f, paint);
        color(0xFFF9D98B);
        canvas.drawOval(11f, 5f, 29f, 6.1f, paint);

        metal(16f, 24f, 24f, 26f);
        canvas.drawRoundRect(18f, 24f, 22f, 31f, 1.2f, 1.2f, paint);
        canvas.drawOval(14.5f, 29f, 25.5f, 33f, paint);

        metal(11f, 32f, 29f, 36f);
        canvas.drawRoundRect(11f, 32f, 29f, 35.4f, 1.2f, 1.2f, paint);
        color(0xFF8A561E);
        canvas.drawRoundRect(10f, 35f, 30f, 37f, 1f, 1f, paint);
        color(0xFFC18A32);
        canvas.drawRoundRect(14f, 33.2f, 26f, 34.8f, 0.4f, 0.4f, paint);

        // Ten vertices alternate outer radius 5.7 and inner 2.5, 36 degrees apart, starting
        // straight up, so the first point is (20, 9.8).
        color(0xFFFFD96A);
        path.reset();
        for (int i = 0; i < 10; i++) {
            double angle = -Math.PI / 2.0 + i * Math.PI / 5.0;
            float radius = i % 2 == 0 ? 5.7f : 2.5f;
            float x = 20f + (float) Math.cos(angle) * radius;
            float y = 15.5f + (float) Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
        // Reuses the star path for an outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.55f);
        paint.setColor(0xFFFFE7A4);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);

        boolean enabled = ValueAnimator.areAnimatorsEnabled();
        // cycle runs 0 to 1 every 4.2 s; the pulse peaks at 0.15 and is zero outside 0.02 to 0.28,
        // so cycle 0.2 gives 1 - 0.05/0.13 ≈ 0.62. With animators disabled it is held at 0.45.
        float cycle = (SystemClock.uptimeMillis() % 4_200L) / 4_200f;
        float sparkle = enabled ? Math.max(0f, 1f - Math.abs(cycle - 0.15f) / 0.13f) : 0.45f;
        if (sparkle > 0f) {
            color(0xFFFFF9E8);
            // Caps the sparkle at 225 before the drawable alpha; the cast truncates.
            paint.setAlpha((int) (sparkle * 225f * alpha / 255f));
            path.reset();
            path.moveTo(29f, 1.0999999f);
            path.lineTo(29.7f, 4.8f);
            path.lineTo(33.4f, 5.5f);
            path.lineTo(29.7f, 6.2f);
            path.lineTo(29f, 9.9f);
            path.lineTo(28.3f, 6.2f);
            path.lineTo(24.6f, 5.5f);
            path.lineTo(28.3f, 4.8f);
            path.close();
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    /**
     * Only stores the value; it is applied on the next draw.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
