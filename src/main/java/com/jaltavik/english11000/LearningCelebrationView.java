/*
 * Draws a short, non-interactive celebration overlay over the learning screen. celebrate() runs a
 * linear animator from 0 to 1, stores each frame's value in progress and invalidates the view.
 * onDraw paints only while progress is strictly between 0 and 1. CHALLENGE draws a firework-style
 * burst; other kinds draw the bottle pop when the policy enables it, then confetti and twinkling
 * sparks. Every position comes from progress and the deterministic rand(), so each frame rebuilds
 * the scene with no per-particle state. stop() cancels the animator and sets progress back to 0,
 * which blanks the view, and detaching the view calls it.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.ThreadLocalRandom;

final class LearningCelebrationView extends View {
    private static final int[] PALETTE = {
            Color.rgb(255, 216, 90), Color.rgb(51, 207, 255), Color.rgb(82, 238, 171),
            Color.rgb(198, 150, 255), Color.rgb(255, 137, 161), Color.rgb(245, 250, 255)
    };
    /**
     * Shared by every draw routine; each one sets style, colour and alpha before drawing, because
     * the previous shape may have left STROKE or a faded alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawSpark on each call, so drawing many sparks in a frame allocates no new paths.
     */
    private final Path star = new Path();
    private int kind = 1;
    /**
     * Chooses one of five launch layouts (0 to 4) in drawChallengeBurst; it is only reassigned for
     * CHALLENGE.
     */
    private int burstMode;
    /**
     * Animated value in [0, 1]; 0 means idle or stopped, and onDraw draws nothing at 0 or at 1.
     */
    private float progress;
    /**
     * Static so consecutive CHALLENGE bursts differ even when each celebration uses a new view
     * instance.
     */
    private static int lastBurst = -1;
    private ValueAnimator animator;

    LearningCelebrationView(Context context) {
        super(context);
        // A view that is not clickable and has no touch listener returns false from onTouchEvent,
        // so touches reach the views beneath the overlay.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void celebrate(int kind) {
        // Cancels any running animation first, so an old animator cannot keep writing progress
        // while the new one runs.
        stop();
        this.kind = kind;
        if (kind == LearningCelebrationPolicy.CHALLENGE) {
            // Rolls 0..4 and moves a repeat on to the next mode, wrapping at 5; for example, last
            // 4 and roll 4 gives 0, so two CHALLENGE bursts in a row never share a layout.
            int next = ThreadLocalRandom.current().nextInt(5);
            if (next == lastBurst) next = (next + 1) % 5;
            lastBurst = next;
            burstMode = next;
        }
        // With animator effects turned off system-wide, progress stays at the 0 set by stop(), so
        // nothing is drawn.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(LearningCelebrationPolicy.animationDurationMs(this.kind));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    /**
     * Returns the fractional part in [0, 1), also for negative input: -0.25 gives 0.75.
     */
    private static float fract(float value) { return value - (float) Math.floor(value); }
    /**
     * Sine-based hash: the same index and seed always give the same value in [0, 1), so a particle
     * keeps its path from frame to frame, and a different seed gives an unrelated value for the
     * same index.
     */
    private float rand(int index, float seed) {
        return fract((float) Math.sin(index * 19.173f + seed * 39.719f) * 16463.336f);
    }

    /**
     * Builds a four-pointed star with tips at radius on the axes and inner corners at 0.24 ×
     * radius on the diagonals, filled white, with alpha clamped to 0..255.
     */
    private void drawSpark(Canvas canvas, float cx, float cy, float radius, int alpha) {
        star.reset();
        star.moveTo(cx, cy - radius);
        star.lineTo(cx + radius * .24f, cy - radius * .24f);
        star.lineTo(cx + radius, cy);
        star.lineTo(cx + radius * .24f, cy + radius * .24f);
        star.lineTo(cx, cy + radius);
        star.lineTo(cx - radius * .24f, cy + radius * .24f);
        star.lineTo(cx - radius, cy);
        star.lineTo(cx - radius * .24f, cy - radius * .24f);
        star.close();
        paint.setColor(Color.WHITE);
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(star, paint);
    }

    private void drawChampagnePop(Canvas canvas, float width, float height, float density) {
        if (!LearningCelebrationPolicy.champagneEnabled(kind)) return;
        // Fades in over the first twelfth of progress and out over roughly the last 17%; progress
        // 0.05 gives appear 0.6, and progress 0.9 gives disappear 0.58.
        float appear = Math.min(1f, progress * 12f);
        float disappear = Math.min(1f, (1f - progress) * 5.8f);
        float alpha = Math.min(appear, disappear);
        if (alpha <= 0f) return;
        // When the view is shorter than 160 dp the bottle is centred near the bottom at up to 80%
        // of the height (capped at 75 dp); otherwise it stands at the left. Example: 240 px high
        // at density 2 is under 320, so bottleScale = min(192, 150) = 150.
        boolean full = height < 160f * density;
        float bottleScale = Math.min(full ? height * .80f : height * .24f,
                (full ? 75f : 92f) * density);
        float x = full ? width * .50f : width * .16f;
        float y = full ? height * .91f : height * .49f;
        float bodyW = bottleScale * .33f;
        float neckW = bodyW * .41f;
        float capW = bodyW * .33f;
        // Moves the origin to the bottle's base and tilts it 16° counterclockwise; all parts are
        // then drawn in local units where negative y points up the bottle.
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(-16f);
        paint.setStyle(Paint.Style.FILL);
        // Dark glass body.
        paint.setColor(Color.argb((int) (230f * alpha), 7, 70, 62));
        canvas.drawRoundRect(-bodyW * .50f, -bottleScale * .61f, bodyW * .50f, 0f,
                bodyW * .19f, bodyW * .19f, paint);
        Path bottleNeck = new Path();
        bottleNeck.moveTo(-bodyW * .50f, -bottleScale * .57f);
        bottleNeck.lineTo(-neckW * .52f, -bottleScale * .80f);
        bottleNeck.lineTo(neckW * .52f, -bottleScale * .80f);
        bottleNeck.lineTo(bodyW * .50f, -bottleScale * .57f);
        bottleNeck.close();
        paint.setColor(Color.argb((int) (240f * alpha), 12, 104, 79));
        canvas.drawPath(bottleNeck, paint);
        paint.setColor(Color.argb((int) (240f * alpha), 12, 78, 67));
        canvas.drawRoundRect(-neckW * .50f, -bottleScale * .97f, neckW * .50f,
                -bottleScale * .76f, neckW * .22f, neckW * .22f, paint);
        paint.setColor(Color.argb((int) (210f * alpha), 91, 195, 149));
        canvas.drawRoundRect(-bodyW * .35f, -bottleScale * .53f, -bodyW * .25f,
                -bottleScale * .09f, bodyW * .04f, bodyW * .04f, paint);
        paint.setColor(Color.argb((int) (245f * alpha), 226, 183, 76));
        canvas.drawRoundRect(-bodyW * .39f, -bottleScale * .39f, bodyW * .39f,
                -bottleScale * .17f, bodyW * .09f, bodyW * .09f, paint);
        paint.setColor(Color.argb((int) (230f * alpha), 255, 235, 153));
        canvas.drawRoundRect(-neckW * .60f, -bottleScale * .99f, neckW * .60f,
                -bottleScale * .90f, neckW * .18f, neckW * .18f, paint);
        // Foil, wire and cork.
        float foil = Math.max(0f, Math.min(1f, (progress - .028f) / .19f));
        float pulled = foil * bottleScale;
        float capX = neckW * .08f + pulled * .63f;
        float capY = -bottleScale * 1.04f - pulled * .73f + foil * foil * bottleScale * .20f;
        paint.setColor(Color.argb((int) (245f * alpha), 208, 166, 90));
        // The inner save/restore limits the cap's extra rotation to the cap alone.
        canvas.save();
        canvas.rotate(foil * 85f, capX, capY);
        canvas.drawRoundRect(capX - capW * .55f, capY - capW * .42f,
                capX + capW * .55f, capY + capW * .42f, capW * .24f, capW * .24f, paint);
        paint.setColor(Color.argb((int) (235f * alpha), 255, 221, 157));
        canvas.drawRoundRect(capX - capW * .56f, capY - capW * .52f,
                capX + capW * .56f, capY - capW * .30f, capW * .19f, capW * .19f, paint);
        canvas.restore();
        // Cork and popping ribbon of bubbles.
        float corkPhase = Math.max(0f, Math.min(1f, (progress - .075f) / .42f));
        for (int i = 0; i < 20; i++) {
            float birth = i % 4 * .06f;
            float phase = Math.max(0f, (corkPhase - birth) / .82f);
            if (phase <= 0f || phase >= 1f) continue;
            float spread = .21f + rand(i + 17, 5.9f) * .82f;
            // The range runs from -0.88π to -0.20π, so every bubble leaves in an upward direction;
            // the phase² term below then pulls it down like gravity.
            float angle = (float) (rand(i + 31, 7.2f) * Math.PI * .68f - .88f * Math.PI);
            float distance = bottleScale * spread * phase;
            float px = (float) Math.cos(angle) * distance;
            float py = -bottleScale * 1.02f + (float) Math.sin(angle) * distance
                    + phase * phase * bottleScale * .31f;
            float bubbleAlpha = alpha * (1f - phase);
            paint.setColor(i % 3 == 0 ? Color.rgb(244, 215, 97) : Color.rgb(229, 247, 216));
            paint.setAlpha(Math.max(0, (int) (bubbleAlpha * 220f)));
            canvas.drawCircle(px, py, density * (1.15f + rand(i, 4.2f) * 2f), paint);
        }
        canvas.restore();
    }

    /**
     * Mode 0 launches from the bottom right, 1 from the top centre, 2 from the bottom left, and 3
     * from both bottom edges in turn. Mode 4 starts at the screen centre and skips the launch
     * phase.
     */
    private void drawChallengeBurst(Canvas canvas, float width, float height, float density) {
        float t = progress;
        float launchX = width * (burstMode == 0 ? .965f : burstMode == 1 ? .50f :
                burstMode == 2 ? .035f : .50f);
        float launchY = height * (burstMode == 1 ? .025f : burstMode == 4 ? .50f : .94f);
        float centerX = width * (burstMode == 0 ? .770f : burstMode == 2 ? .230f : .50f);
        float centerY = height * (burstMode == 1 ? .260f : burstMode == 4 ? .50f : .64f);
        // During the first 32% two rings grow from 8 dp to 64 dp around the burst centre (the
        // inner one at 64%) while fading out.
        if (t < .32f) {
            float flash = t / .32f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * density);
            paint.setColor(Color.argb((int) (115f * (1f - flash)), 182, 229, 255));
            canvas.drawCircle(centerX, centerY, (8f + flash * 56f) * density, paint);
            paint.setColor(Color.argb((int) (75f * (1f - flash)), 255, 220, 123));
            canvas.drawCircle(centerX, centerY, (8f + flash * 56f) * density * .64f, paint);
        }
        int count = 182;
        for (int i = 0; i < count; i++) {
            // Eleven staggered start groups, 0.006 apart, up to 0.06; local rescales each
            // particle's remaining time back to 0..1.
            float delay = i % 11 * .006f;
            float local = Math.max(0f, Math.min(1f, (t - delay) / (1f - delay)));
            if (local <= 0f || local >= 1f) continue;
            float finalX, finalY;
            // Mode 3 rewrites launchX and centerX on every iteration: even indices fly from the
            // left edge to 30% of the width, odd ones from the right edge to 70%.
            if (burstMode == 3) {
                float side = i % 2 == 0 ? .035f : .965f;
                launchX = width * side;
                centerX = width * (i % 2 == 0 ? .30f : .70f);
            }
            // In the first 14% of its life a particle flies in a straight line from the launch
            // point to the centre, with jitter that grows to 3.5% of the width.
            if (local < .14f && burstMode != 4) {
                float launch = local / .14f;
                finalX = launchX + (centerX - launchX) * launch +
                        (rand(i, 11f) - .5f) * width * .035f * launch;
                finalY = launchY + (centerY - launchY) * launch +
                        (rand(i, 12f) - .5f) * height * .025f * launch;
            } else {
                // Remaps 0.14..1 to 0..1. The easing 1 - (1 - b)^2.3 starts fast and slows, so
                // burst 0.5 gives about 0.80 of the way to the target.
                float burst = (local - .14f) / .86f;
                if (burstMode == 4) burst = local;
                float eased = 1f - (float) Math.pow(1f - burst, 2.3);
                float targetX = width * (.04f + rand(i, 1.2f) * .92f);
                float targetY = height * (.035f + rand(i, 2.5f) * .78f);
                float drift = 4f * density * (float) Math.sin(burst * 7f + i);
                finalX = centerX + (targetX - centerX) * eased + drift;
                // The sine term lifts particles by up to 23% of the height mid-burst; the burst²
                // term then drops each one by 10% to 30% of the height.
                finalY = centerY + (targetY - centerY) * eased -
                        height * .23f * (float) Math.sin(burst * Math.PI) +
                        burst * burst * height * (.10f + rand(i, 4.7f) * .20f);
            }
            // Fully opaque once local passes 1/14, then faded out over roughly the last 19% of its
            // life.
            float entry = Math.min(1f, local * 14f);
            float exit = Math.min(1f, (1f - local) * 5.2f);
            float particleAlpha = Math.min(entry, exit);
            float rotate = i * 29f + local * 420f;
            float size = density * (2.8f + rand(i, 5.5f) * 4.4f);
            // The last 32 particles (150 to 181) are white sparks whose size pulses between about
            // 0.7 and 1.4 times normal; they are not rotated.
            if (i >= 150) {
                float pulse = 1.05f + (float) Math.sin(local * 12f + i) * .35f;
                drawSpark(canvas, finalX, finalY, size * pulse, (int) (particleAlpha * 245f));
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PALETTE[i % PALETTE.length]);
            paint.setAlpha((int) (particleAlpha * 245f));
            canvas.save();
            canvas.rotate(rotate, finalX, finalY);
            // Rings are checked first, so multiples of 35 draw as rings. Other multiples of 5 are
            // sparks, and the rest are rounded slips turned i × 29° plus up to 420° over their
            // life.
            if (i % 7 == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f * density);
                canvas.drawCircle(finalX, finalY, size * .65f, paint);
            } else if (i % 5 == 0) {
                drawSpark(canvas, finalX, finalY, size, (int) (particleAlpha * 245f));
            } else {
                canvas.drawRoundRect(finalX - size * .43f, finalY - size * .78f,
                        finalX + size * .43f, finalY + size * .78f,
                        size * .16f, size * .16f, paint);
            }
            canvas.restore();
        }
        // The ring branch leaves STROKE set, so this restores FILL for later drawing.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0f || progress >= 1f) return;
        float w = getWidth(), h = getHeight();
        // Skips drawing before layout, when there is no area to place particles in.
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // CHALLENGE shows only the burst, without bottle or confetti.
        if (kind == LearningCelebrationPolicy.CHALLENGE) {
            drawChallengeBurst(canvas, w, h, density);
            return;
        }
        drawChampagnePop(canvas, w, h, density);
        int count = LearningCelebrationPolicy.particleCount(kind);
        boolean corners = kind == LearningCelebrationPolicy.CHALLENGE;
        for (int i = 0; i < count; i++) {
            // Small deterministic stagger.
            float delay = i % 5 == 0 ? .20f : i % 7 == 0 ? .34f : 0f;
            float local = Math.min(1f, Math.max(0f, (progress - delay) / (1f - delay)));
            if (local <= 0f || local >= 1f) continue;
            // The start point and sideways drift are fixed per index by rand with distinct seeds,
            // so each piece keeps one path.
            float startX = corners ? w * (.025f + rand(i, 1.2f) * .95f) : w * (.16f + rand(i, 1.2f) * .68f);
            float startY = corners ? h * (.04f + rand(i, 2.5f) * .72f) : h * (.24f + rand(i, 2.5f) * .24f);
            float endX = startX + (rand(i, 3.1f) - .5f) * w * (corners ? .48f : .90f);
            float fall = h * (corners ? .19f + rand(i, 4.7f) * .46f : .28f + rand(i, 4.7f) * .60f);
            float sway = 7f * density * (float) Math.sin(local * 10f + i);
            float x = startX + (endX - startX) * local + sway;
            // Pieces arc upward first, then fall.
            float y = startY + fall * local * local - .14f * h * (float) Math.sin(local * Math.PI);
            // Full opacity after the first ninth of a piece's life, fading over roughly the last
            // quarter.
            float entry = Math.min(1f, local * 9f);
            float exit = Math.min(1f, (1f - local) * 4.1f);
            float alpha = Math.min(entry, exit);
            float size = density * (3.8f + rand(i, 5.5f) * 4.2f);
            int color = PALETTE[i % PALETTE.length];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha(Math.max(0, Math.min(255, (int) (alpha * 235f))));
            canvas.save();
            canvas.rotate(i * 29f + local * 370f, x, y);
            // Every sixth piece is an outlined ring, other multiples of 4 are sparks, and the rest
            // are rounded slips; all spin 29° per index plus 370° over their life.
            if (i % 6 == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(density, 1.5f * density));
                canvas.drawCircle(x, y, size * .65f, paint);
                paint.setStyle(Paint.Style.FILL);
            } else if (i % 4 == 0) {
                paint.setColor(Color.WHITE);
                paint.setAlpha((int) (alpha * 235f));
                drawSpark(canvas, x, y, size * 1.12f, (int) (alpha * 235f));
            } else {
                canvas.drawRoundRect(x - size * .45f, y - size * .90f,
                        x + size * .45f, y + size * .90f, size * .18f, size * .18f, paint);
            }
            canvas.restore();
        }
        int earlySparks = corners ? 32 : 8;
        for (int i = 0; i < earlySparks; i++) {
            // Each spark twinkles from 0 to 1 and back once every 1/1.3 of progress, offset by
            // 0.31 per index; at the zero points it is skipped.
            float sparkle = (float) Math.sin(fract(progress * 1.3f + i * .31f) * Math.PI);
            if (sparkle <= 0f) continue;
            // The shifted indices (+80, +70, +50) keep these positions from matching the confetti
            // drawn with the same seeds.
            float x = w * (corners ? .04f + rand(i + 80, 9.3f) * .92f : .24f + rand(i + 80, 9.3f) * .54f);
            float y = h * (corners ? .05f + rand(i + 70, 8.8f) * .88f : .31f + rand(i + 70, 8.8f) * .23f);
            drawSpark(canvas, x, y, density * (2.8f + rand(i + 50, 1.8f) * 4.2f) * sparkle,
                    (int) (180f * sparkle));
        }
    }
}
