/*
 * Draws a round microphone button entirely in onDraw: a gradient face, a white outline, a faint
 * track ring with a white countdown arc, a mic glyph and a short label. setCountdownFraction and
 * setReady only store state and invalidate. Ready also switches the enabled state, the alpha, the
 * face colours and the label.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/**
 * Microphone button with a red gradient face, a white outline and an outer ring
 * that shows the remaining countdown until the button becomes ready.
 */
public final class ChallengeMicButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface persianTypeface;
    private float remaining = 1f;
    private boolean ready = false;
    private final int white = Color.rgb(255, 250, 250);

    public ChallengeMicButton(Context context, Typeface persianTypeface) {
        super(context);
        this.persianTypeface = persianTypeface;
        setClickable(true); setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A software layer lets the ready face's shadow layer show on the drawn circle, which
        // hardware rendering skips for shapes on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The button starts not ready, so it is disabled and drawn at 76% alpha until
        // setReady(true).
        setReady(false);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }

    public void setCountdownFraction(float value) {
        // Clamped to 0–1. A value of 1 means the countdown has just begun, and no arc is drawn.
        remaining = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setReady(boolean value) {
        ready = value;
        setEnabled(value);
        setAlpha(value ? 1f : .76f);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() * .5f, cy = getHeight() * .5f;
        // The 13 dp margin leaves room for the outer ring at radius + 5 dp with its 4.5 dp stroke.
        // A view under 26 dp on its shorter side draws nothing.
        float radius = Math.min(getWidth(), getHeight()) * .5f - dp(13f);
        if (radius <= 0f) return;

        // The shared Paint is reset on each pass because later steps leave typeface, alignment,
        // stroke and colour set.
        paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx, cy - radius, cx, cy + radius,
                ready ? Color.rgb(243, 54, 75) : Color.rgb(181, 49, 69),
                ready ? Color.rgb(170, 13, 36) : Color.rgb(117, 24, 40),
                Shader.TileMode.CLAMP));
        if (ready) paint.setShadowLayer(dp(8f), 0, dp(2f), Color.argb(125, 248, 65, 95));
        canvas.drawCircle(cx, cy, radius - dp(3f), paint);
        paint.clearShadowLayer(); paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.3f)); paint.setColor(white);
        canvas.drawCircle(cx, cy, radius - dp(3f), paint);

        // Ready draws a full ring; otherwise the ring fills as the countdown runs out.
        // No minute/second number is drawn inside.
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(dp(4.5f));
        // This faint full circle is the track that lies beneath the white arc.
        paint.setColor(Color.argb(90, 238, 244, 255));
        canvas.drawCircle(cx, cy, radius + dp(5f), paint);
        paint.setColor(white);
        RectF oval = new RectF(cx - radius - dp(5f), cy - radius - dp(5f), cx + radius + dp(5f), cy + radius + dp(5f));
        // The arc starts at 12 o'clock and sweeps clockwise, so remaining .25 sweeps 270°.
        if (ready) canvas.drawArc(oval, -90, 360, false, paint);
        else if (remaining < 1f) canvas.drawArc(oval, -90, 360 * (1f - remaining), false, paint);

        paint.setStyle(Paint.Style.FILL); paint.setColor(white);
        // Mic glyph parts are sized as fractions of the radius so they scale with the button.
        float mw = radius * .115f;
        canvas.drawRoundRect(new RectF(cx - mw, cy - radius * .58f, cx + mw, cy - radius * .12f), mw, mw, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3.4f)); paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawArc(new RectF(cx - radius * .27f, cy - radius * .42f, cx + radius * .27f, cy + radius * .14f), 0, 180, false, paint);
        canvas.drawLine(cx, cy + radius * .14f, cx, cy + radius * .31f, paint);
        canvas.drawLine(cx - radius * .16f, cy + radius * .31f, cx + radius * .16f, cy + radius * .31f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(persianTypeface == null ? Typeface.DEFAULT_BOLD : persianTypeface);
        // Text size is capped at 37% of the radius so the label fits small buttons.
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(Math.min(sp(19f), radius * .37f)); paint.setColor(white);
        // The label is one of two fixed strings, chosen by ready.
        String text = ready ? "\u062d\u0627\u0644\u0627 \u0628\u06af\u0648!" : "\u0622\u0645\u0627\u062f\u0647 \u0634\u0648!";
        canvas.drawText(text, cx, cy + radius * .65f, paint);
    }
}
