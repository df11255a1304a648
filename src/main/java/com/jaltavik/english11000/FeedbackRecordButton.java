/*
 * Draws a record button entirely in onDraw. It paints a red gradient disc with a light ring, then
 * a white microphone when idle or a rounded stop square while recording, and a bold label beneath.
 * setRecording is the only state change; it updates the accessibility description and invalidates
 * the view to force a redraw.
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

/** Round microphone button that shows whether voice feedback is being recorded. */
public final class FeedbackRecordButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface persianTypeface;
    /**
     * Changed only through setRecording; it selects the gradient colors, the glyph and the label.
     */
    private boolean recording = false;

    public FeedbackRecordButton(Context context, Typeface persianTypeface) {
        super(context);
        this.persianTypeface = persianTypeface;
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Called here so the content description is set before the first user interaction.
        setRecording(false);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    /**
     * Uses scaledDensity, so label size follows the user's font scale.
     */
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }

    public void setRecording(boolean active) {
        recording = active;
        setContentDescription(active ? "پایان ضبط بازخورد صوتی" : "شروع ضبط بازخورد صوتی");
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        // Keeps a 5dp margin; e.g. a 100x80 px view at density 2 gives 40 - 10 = 30 px, and views
        // too small for a positive radius draw nothing.
        float radius = Math.min(getWidth(), getHeight()) * 0.5f - dp(5f);
        if (radius <= 0f) return;

        // The paint is reused across frames, so reset clears the previous shader, stroke, cap and
        // typeface.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Vertical gradient from the top to the bottom of the disc; the recording state uses
        // brighter shades.
        Shader shader = new LinearGradient(cx, cy - radius, cx, cy + radius,
                recording ? Color.rgb(227, 68, 92) : Color.rgb(210, 43, 65),
                recording ? Color.rgb(147, 18, 43) : Color.rgb(125, 23, 47),
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, radius - dp(2f), paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2f));
        paint.setColor(Color.rgb(250, 244, 248));
        canvas.drawCircle(cx, cy, radius - dp(2f), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        if (recording) {
            // side is half the width, so the shape spans 0.44r horizontally and from -0.48r to
            // -0.04r vertically, a square.
            float side = radius * 0.22f;
            canvas.drawRoundRect(new RectF(cx - side, cy - radius * 0.48f, cx + side, cy - radius * 0.04f), dp(4f), dp(4f), paint);
        } else {
            float half = radius * 0.17f;
            // Corner radius equal to half the width gives the capsule fully rounded ends.
            canvas.drawRoundRect(new RectF(cx - half, cy - radius * 0.67f, cx + half, cy - radius * 0.11f), half, half, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3.1f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float stand = radius * 0.31f;
            // Android angles run clockwise from three o'clock, so sweeping 0 to 180 degrees draws
            // the lower half, the holder beneath the capsule.
            canvas.drawArc(new RectF(cx - stand, cy - radius * 0.52f, cx + stand, cy + radius * 0.23f), 0f, 180f, false, paint);
            canvas.drawLine(cx, cy + radius * 0.23f, cx, cy + radius * 0.34f, paint);
            float foot = radius * 0.18f;
            canvas.drawLine(cx - foot, cy + radius * 0.34f, cx + foot, cy + radius * 0.34f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(persianTypeface == null ? Typeface.DEFAULT_BOLD : Typeface.create(persianTypeface, Typeface.BOLD));
        // Text size is the smaller of 14sp and a third of the radius, so the label fits small
        // buttons.
        paint.setTextSize(Math.min(sp(14f), radius * 0.33f));
        // The baseline sits 0.66r below the center, under the glyph.
        canvas.drawText(recording ? "پایان ضبط" : "شروع ضبط", cx, cy + radius * 0.66f, paint);
    }
}
