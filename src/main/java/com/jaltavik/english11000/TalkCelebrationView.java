/*
 * Draws a static golden sparkle badge at the view's centre. After burst() is called, it also
 * animates four waves of rings and confetti that fly outward from the badge. burst() runs a
 * ValueAnimator that moves the shared phase from 0 to 1 and invalidates on every frame. onDraw
 * reads phase and places each particle from angle, travel, scale and colour arrays fixed in the
 * constructor. phase rests at 1, which draws only the badge, and detaching the view cancels any
 * running animation.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.Random;

/** Passive confetti burst celebration drawn around the view's centre. */
public final class TalkCelebrationView extends View {
  /**
   * Each per-particle array below is indexed 0 to PARTICLES-1, and each wave in onDraw takes every
   * third index.
   */
  private static final int PARTICLES = 72;
  private static final int[] COLORS = new int[] {
      Color.rgb(255, 210, 98),
      Color.rgb(246, 130, 185),
      Color.rgb(118, 222, 247),
      Color.rgb(246, 238, 204),
      Color.rgb(179, 158, 255),
  };

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float[] theta = new float[PARTICLES];
  private final float[] travel = new float[PARTICLES];
  private final float[] scale = new float[PARTICLES];
  private final int[] color = new int[PARTICLES];
  private ValueAnimator animator;
  /**
   * Animation progress from 0 to 1; starting at 1 means only the badge is drawn until burst()
   * runs.
   */
  private float phase = 1f;

  public TalkCelebrationView(@NonNull Context context) {
    super(context);
    setClickable(false);
    setFocusable(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The fixed seed gives every instance the same jitter, so the burst always has the same
    // layout. Angles are evenly spaced around the circle with up to 0.07 radians of jitter either
    // way. Travel is 0.56 to 0.99 of the maximum reach and scale is 0.65 to 1.30.
    Random random = new Random(11000L);
    for (int i = 0; i < PARTICLES; i++) {
      theta[i] = (float) ((Math.PI * 2 * i) / PARTICLES
          + (random.nextFloat() - 0.5f) * 0.14f);
      travel[i] = 0.56f + random.nextFloat() * 0.43f;
      scale[i] = 0.65f + random.nextFloat() * 0.65f;
      color[i] = COLORS[i % COLORS.length];
    }
  }

  public void burst() {
    // Cancelling first stops an older animator from writing phase alongside the new one.
    if (animator != null) animator.cancel();
    // With animations turned off system-wide, phase jumps straight to the resting state, so only
    // the badge shows.
    if (!ValueAnimator.areAnimatorsEnabled()) {
      phase = 1f;
      invalidate();
      return;
    }
    phase = 0f;
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(5600L);
    animator.setInterpolator(new DecelerateInterpolator());
    animator.addUpdateListener(a -> {
      phase = (float) a.getAnimatedValue();
      invalidate();
    });
    animator.start();
  }

  /**
   * Fills a four-pointed star in which each quadratic curve runs from one tip to the next. Its
   * control point is pulled toward the centre (0.18 of the radius across, 0.17 along), which
   * pinches the sides. The alpha is set after the colour because setColor also replaces the alpha.
   */
  private void sparkle(@NonNull Canvas canvas, float cx, float cy, float radius,
      int fill, int alpha) {
    if (radius <= 0f) return;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    paint.setAlpha(alpha);
    Path path = new Path();
    float waist = radius * 0.18f;
    path.moveTo(cx, cy - radius);
    path.quadTo(cx + waist, cy - radius * 0.17f, cx + radius, cy);
    path.quadTo(cx + waist, cy + radius * 0.17f, cx, cy + radius);
    path.quadTo(cx - waist, cy + radius * 0.17f, cx - radius, cy);
    path.quadTo(cx - waist, cy - radius * 0.17f, cx, cy - radius);
    path.close();
    canvas.drawPath(path, paint);
  }

  @Override protected void onDraw(@NonNull Canvas canvas) {
    super.onDraw(canvas);
    float w = getWidth(), h = getHeight();
    if (w <= 0 || h <= 0) return;
    float density = getResources().getDisplayMetrics().density;
    float cx = w * 0.5f, cy = h * 0.5f;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(255, 215, 116));
    paint.setAlpha(40);
    canvas.drawCircle(cx, cy, density * 29f, paint);
    sparkle(canvas, cx, cy, density * 23f, Color.rgb(255, 215, 116), 255);
    sparkle(canvas, cx - density * 32f, cy + density * 4f, density * 6f, COLORS[2], 210);
    sparkle(canvas, cx + density * 35f, cy - density * 9f, density * 7f, COLORS[1], 210);
    // At rest, no waves are drawn.
    if (phase >= 0.999f) return;

    // Four staggered burst waves, each a ring plus a spread of particles.
    float maxX = w * 0.47f, maxY = h * 0.43f;
    for (int wave = 0; wave < 4; wave++) {
      // Each wave lasts 0.49 of the phase and starts 0.17 after the previous one, so wave 0 covers
      // 0 to 0.49 and wave 3 covers 0.51 to 1.0. The ease-out 1-(1-p)^2 makes particles fast at
      // first. Alpha rises over the first seventh of the wave, then fades as (1-p)^0.42. At p=0.5,
      // eased is 0.75, alpha is about 0.75 and the ring radius is 37 dp.
      float waveProgress = (phase - wave * 0.17f) / 0.49f;
      if (waveProgress < 0f || waveProgress > 1f) continue;
      float eased = 1f - (1f - waveProgress) * (1f - waveProgress);
      float alpha = Math.min(1f, waveProgress * 7f) * (float) Math.pow(1f - waveProgress, 0.42f);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(density * 2f);
      paint.setColor(COLORS[wave % COLORS.length]);
      paint.setAlpha((int) (105f * alpha));
      canvas.drawCircle(cx, cy, density * (10f + 36f * eased), paint);
      paint.setStyle(Paint.Style.FILL);
      // Wave w draws indices w, w+3, w+6 and so on, so waves 0 and 3 draw the same particles.
      for (int i = wave; i < PARTICLES; i += 3) {
        float dist = travel[i] * eased;
        float x = cx + (float) Math.cos(theta[i]) * maxX * dist;
        float y = cy + (float) Math.sin(theta[i]) * maxY * dist;
        // Particles that would land within 8 dp of a side or 6 dp of the top or bottom are skipped
        // rather than clipped.
        if (x < density * 8f || x > w - density * 8f
            || y < density * 6f || y > h - density * 6f) continue;
        // Shape 0 is a rotating rectangle, 1 a dot, and 2 or 3 a sparkle; higher shapes are
        // larger. For example, shape 2 at scale 1 has a size of 4.66 dp and is drawn as a 6.5 dp
        // sparkle.
        int shape = i % 4;
        float size = density * (3.1f + shape * 0.78f) * scale[i];
        int a = (int) (250f * alpha);
        paint.setColor(color[i]);
        paint.setAlpha(a);
        if (shape == 0) {
          canvas.save();
          canvas.rotate(35f + waveProgress * 145f, x, y);
          canvas.drawRect(x - size * 0.76f, y - size * 1.48f,
              x + size * 0.76f, y + size * 1.48f, paint);
          canvas.restore();
        } else if (shape == 1) {
          canvas.drawCircle(x, y, size * 0.8f, paint);
        } else {
          sparkle(canvas, x, y, size * 1.4f, color[i], a);
        }
      }
    }
    paint.setAlpha(255);
  }

  /**
   * Cancelling stops update callbacks from invalidating a view that is no longer attached.
   */
  @Override protected void onDetachedFromWindow() {
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
    super.onDetachedFromWindow();
  }
}
