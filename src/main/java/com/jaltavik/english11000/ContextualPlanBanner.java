/*
 * Draws a plan badge banner: a rounded gradient box with a custom-drawn icon on the left and up to
 * two lines of centred bold text in the rest. setPlanMessage picks the colours and background from
 * the plan string ("gold", "silver", or anything else as the default) and styles the text.
 * onSizeChanged sizes the left padding to fit the icon. onDraw reads that padding to place the
 * glow, shield, plan mark and separator, then lets TextView draw the text on top. The plan, accent
 * and light fields are shared by setPlanMessage and onDraw, so a plan change must go through
 * setPlanMessage.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class ContextualPlanBanner extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int accent = 0xffffd468;
    private int light = 0xffffe8a5;
    /**
     * Never null after setPlanMessage, which maps null to ""; onDraw compares it with "gold" and
     * "silver" to choose the icon.
     */
    private String plan = "";

    ContextualPlanBanner(Context context, Typeface typeface) {
        super(context);
        setTypeface(typeface, Typeface.BOLD);
        setGravity(Gravity.CENTER);
        setTextDirection(View.TEXT_DIRECTION_RTL);
        // Layout direction is fixed to LTR so the icon padding set in onSizeChanged stays on the
        // left, while the RTL text direction governs only the text.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setIncludeFontPadding(false);
        setMaxLines(2);
        setEllipsize(null);
        setTextSize(16f);
        setFocusable(true);
        // Uniform auto-size lets the text shrink between 10 and 17 sp in 1 sp steps to fit the two
        // allowed lines.
        setAutoSizeTextTypeUniformWithConfiguration(10, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        // Running the setter once gives the view its background, default colours and empty text
        // before any caller sets a plan.
        setPlanMessage("", "");
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    void setPlanMessage(String nextPlan, String text) {
        plan = nextPlan == null ? "" : nextPlan;
        boolean gold = "gold".equals(plan);
        boolean silver = "silver".equals(plan);
        // Any plan other than "gold" or "silver", including null or "", gets the cyan pair.
        accent = gold ? 0xffffce5a : (silver ? 0xffbcd3e7 : 0xff71d9ef);
        light = gold ? 0xffffe9a3 : (silver ? 0xffe5f3ff : 0xffc7f5ff);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                gold
                        ? new int[]{0xff132d47, 0xff061b32, 0xff17324a}
                        : new int[]{0xff0c3659, 0xff061d36, 0xff0c2a48});
        background.setCornerRadius(dp(15));
        // The border is at least 1 px: at density 1, dp(1.15) rounds to 1; at density 3, 3.45
        // rounds to 3.
        background.setStroke(Math.max(1, Math.round(dp(1.15f))), gold ? 0xffdcb867 : accent);
        setBackground(background);
        setTextColor(Color.WHITE);
        String value = text == null ? "" : text;
        SpannableString spannable = new SpannableString(value);
        int lineBreak = value.indexOf('\n');
        // A newline at index 0, or no newline, leaves the text unspanned, so all of it shows white
        // in bold. For "Gold\nActive", lineBreak is 4: chars 0–4 get the light colour, and 5–11
        // get the pale colour, 0.82 size and normal style.
        if (lineBreak > 0) {
            spannable.setSpan(new ForegroundColorSpan(light), 0,
                    lineBreak, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(0xffe6eef8), lineBreak + 1,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.82f), lineBreak + 1,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), lineBreak + 1,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
        // The icon colours come from fields that setText does not track, so a redraw is requested
        // explicitly.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        // The icon area is the smaller of 28% of the width and 1.18× the height. Example at
        // density 1, 300×60: min(84, 70.8) = 70.8, so the left padding rounds to 78 and onDraw
        // centres the icon at 78 × 0.43 ≈ 33.5.
        float iconWidth = Math.min(width * 0.28f, height * 1.18f);
        setPadding(Math.round(iconWidth + dp(7)), Math.round(dp(4)),
                Math.round(dp(12)), Math.round(dp(4)));
    }

    /**
     * The shader is cleared first because paint is shared, and a leftover gradient would override
     * the stroke colour.
     */
    private void stroke(int color, float width) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float width = getWidth();
        if (height <= 0 || width <= 0) { super.onDraw(canvas); return; }
        // For 300×60 this gives min(23.4, 31.5) = 23.4 px, so the glow radius is about 36 px.
        float iconHalfSize = Math.min(height * 0.39f, width * 0.105f);
        float centerX = getPaddingLeft() * 0.43f;
        float centerY = height * 0.5f;
        // Gold adds faint hairlines 1.5 dp inside the top and bottom edges, from 15% to 85% of the
        // width. They fade from transparent at the ends to a peak at 46%.
        if ("gold".equals(plan)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, dp(1f)));
            // Opaque white leaves the gradient's colours unchanged, since the paint colour's alpha
            // modulates the shader.
            paint.setColor(Color.WHITE);
            paint.setShader(new LinearGradient(0f, 0f, width, 0f,
                    new int[]{0x00e6b94e, 0x77fbd88b, 0x00e6b94e},
                    new float[]{0f, .46f, 1f},
                    Shader.TileMode.CLAMP));
            float left = width * .15f;
            float right = width * .85f;
            canvas.drawLine(left, dp(1.5f), right, dp(1.5f), paint);
            canvas.drawLine(left, height - dp(1.5f), right, height - dp(1.5f), paint);
            paint.setShader(null);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The glow keeps the accent's RGB but forces the alpha to 0x33, fading to transparent at
        // 1.55x the icon half-size.
        paint.setShader(new RadialGradient(centerX, centerY, iconHalfSize * 1.55f,
                new int[]{(accent & 0x00ffffff) | 0x33000000, 0x00000000},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, iconHalfSize * 1.55f, paint);
        paint.setShader(null);
        // The save lets restoreToCount undo the translate and scale, so the separator is drawn in
        // view pixels.
        int saved = canvas.save();
        canvas.translate(centerX, centerY);
        // The icon paths are authored in a box from -26 to 26. This scale maps 26 units to
        // iconHalfSize.
        float scale = iconHalfSize / 26f;
        canvas.scale(scale, scale);

        path.reset();
        path.moveTo(0f, -26f);
        path.lineTo(22f, -15f);
        path.lineTo(22f, 11f);
        path.quadTo(16f, 19f, 0f, 26f);
        path.quadTo(-16f, 19f, -22f, 11f);
        path.lineTo(-22f, -15f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff102b46);
        if ("gold".equals(plan)) {
            paint.setShader(new LinearGradient(0f, -26f, 0f, 26f,
                    0xff29445d, 0xff081a30, Shader.TileMode.CLAMP));
        }
        canvas.drawPath(path, paint);
        paint.setShader(null);
        // Widths here are in icon units and scale with the icon: 1.8 × 23.4/26 ≈ 1.62 px in the
        // example above.
        stroke(accent, 1.8f);
        canvas.drawPath(path, paint);

        // Gold draws a filled pointed shape with a bar below it, silver draws a faceted gem
        // outline, and every other plan draws a check mark inside an open circle.
        if ("gold".equals(plan)) {
            path.reset();
            path.moveTo(-13f, -7f);
            path.lineTo(-8f, -1f);
            path.lineTo(0f, -12f);
            path.lineTo(8f, -1f);
            path.lineTo(13f, -7f);
            path.lineTo(10f, 9f);
            path.lineTo(-10f, 9f);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(light);
            paint.setShader(new LinearGradient(0f, -13f, 0f, 12f,
                    new int[]{0xfffff4c7, 0xffffd66d, 0xffcf902c},
                    null, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            paint.setShader(null);
            stroke(0xffffe7a2, .65f);
            canvas.drawPath(path, paint);
            stroke(accent, 1.5f);
            canvas.drawLine(-10f, 13f, 10f, 13f, paint);
        } else if ("silver".equals(plan)) {
            path.reset();
            path.moveTo(-14f, -6f);
            path.lineTo(-7f, -13f);
            path.lineTo(7f, -13f);
            path.lineTo(14f, -6f);
            path.lineTo(0f, 13f);
            path.close();
            stroke(light, 2f);
            canvas.drawPath(path, paint);
            canvas.drawLine(-14f, -6f, 14f, -6f, paint);
            canvas.drawLine(-7f, -13f, 0f, 13f, paint);
            canvas.drawLine(7f, -13f, 0f, 13f, paint);
        } else {
            stroke(light, 2.5f);
            // The arc starts at the top (-90°) and sweeps 280° clockwise, leaving an 80° gap.
            canvas.drawArc(-12f, -12f, 12f, 12f, -90f, 280f, false, paint);
            canvas.drawLine(-5f, 1f, -1f, 6f, paint);
            canvas.drawLine(-1f, 6f, 8f, -5f, paint);
        }
        canvas.restoreToCount(saved);

        // With the padding at iconWidth + 7 dp, the separator's x of paddingLeft − 6 dp lands 1 dp
        // past the icon area. It is drawn at the accent RGB with alpha 0x77 and spans 23%–77% of
        // the height.
        stroke((accent & 0x00ffffff) | 0x77000000,
                Math.max(1f, dp(1f)));
        float separatorX = getPaddingLeft() - dp(6);
        canvas.drawLine(separatorX, height * 0.23f, separatorX,
                height * 0.77f, paint);
        super.onDraw(canvas);
    }
}
