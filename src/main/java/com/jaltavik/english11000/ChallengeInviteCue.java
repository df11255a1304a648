/*
 * Runs a timed invite animation over a tab icon. A Session decides when the next showing is due,
 * check re-posts itself until that time, and play runs a 900 ms animator that fades the icon and
 * overlay out and back while onDraw strokes the rings and check mark. A Session allows at most
 * three showings. Window focus, attach state, the inactive supplier and eligible gate each step,
 * and losing focus or detaching cancels the pending check and restores full alpha.
 */
package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

// Periodically fades the icon and draws a check-mark ring over it as a gentle invite.
final class ChallengeInviteCue extends View {
    static final class Session {
        final Random random = new Random();
        /**
         * The first showing falls 30–60 s after the Session is created, and record pushes each
         * later one 90–180 s past that showing.
         */
        long due = SystemClock.elapsedRealtime() + 30_000 + random.nextInt(30_001);
        int shown;
        void record(long now) {
            shown += 1;
            due = now + 90_000 + random.nextInt(90_001);
        }
    }

    final MainActivity activity;
    final Session session;
    final BooleanSupplier inactive;
    final View icon;
    final Supplier<View> overlay;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final Path segment = new Path();
    final PathMeasure measure = new PathMeasure();
    ValueAnimator motion;
    float progress = -1f;
    final Runnable check = this::check;

    ChallengeInviteCue(MainActivity activity, Session session, BooleanSupplier inactive,
                       View icon, Supplier<View> overlay) {
        super(activity);
        this.activity = activity; this.session = session; this.inactive = inactive;
        this.icon = icon; this.overlay = overlay;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
    }

    /**
     * Because && binds tighter than ||, the cue is allowed when the user hasn't joined, or has an
     * active challenge with today's count below its target.
     */
    boolean eligible() {
        if (!inactive.getAsBoolean() || !isShown() || !hasWindowFocus()
                || !activity.gentleNeonMotionEnabled() || activity.neonLifecyclePaused
                || activity.learningPromoPaused() || activity.manualSentenceAudioActive) return false;
        ChallengeProgress challenge = activity.challengeProgress();
        return !challenge.joined() || challenge.activeChallenge()
                && challenge.realToday() < challenge.target();
    }

    void schedule() {
        removeCallbacks(check);
        if (!isAttachedToWindow() || !hasWindowFocus() || !inactive.getAsBoolean()
                || session.shown >= 3) return;
        // Removing first keeps at most one check pending. The 100 ms floor means an overdue time
        // still waits briefly: a due time 5 s ago gives a 100 ms delay.
        postDelayed(check, Math.max(100, session.due - SystemClock.elapsedRealtime()));
    }

    void check() {
        if (!isAttachedToWindow() || !hasWindowFocus() || !inactive.getAsBoolean()
                || session.shown >= 3) return;
        long now = SystemClock.elapsedRealtime();
        if (now < session.due) { schedule(); return; }
        // An ineligible moment retries every 7 s without counting as a showing or moving the due
        // time.
        if (!eligible()) { postDelayed(check, 7000); return; }
        session.record(now); play(); schedule();
    }

    void restore() {
        icon.setAlpha(1);
        View v = overlay.get(); if (v != null) v.setAlpha(1);
        progress = -1; invalidate();
    }

    void stop() {
        // Listeners are removed before cancel so the end listener doesn't run, and restore then
        // resets alpha directly.
        if (motion != null) { motion.removeAllListeners(); motion.removeAllUpdateListeners(); motion.cancel(); motion = null; }
        restore();
    }

    void play() {
        // Stopping first cancels any running cue and resets alpha, so two animations never
        // overlap.
        stop();
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(900);
        motion.addUpdateListener(a -> {
            if (!eligible()) { stop(); return; }
            progress = (float) a.getAnimatedValue();
            // The fade rises over the first 18% of the run, holds at 1, and falls over the last
            // 22%. At progress .9 this gives min(5, .45) = .45, so the icon alpha is .55.
            float p = Math.min(1f, Math.min(progress / .18f, (1f - progress) / .22f));
            icon.setAlpha(1f - p);
            View v = overlay.get(); if (v != null) v.setAlpha(1f - p);
            invalidate();
        });
        motion.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { restore(); motion = null; }
        });
        motion.start();
    }

    void selectionChanged() { // انتخاب تب یک فرصت مستقل تازه می‌دهد، اما زمان را باز نشانی نمی‌کند.
        // While inactive is false, schedule returns at once, so only the stop takes effect.
        if (!inactive.getAsBoolean()) stop();
        schedule();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); schedule(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(check); stop(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) schedule(); else { removeCallbacks(check); stop(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Negative progress marks that no cue is running, so nothing is drawn.
        if (progress < 0) return;
        float unit = Math.min(getWidth(), getHeight()) / 32f;
        float p = Math.min(1f, Math.min(progress / .18f, (1f - progress) / .22f));
        // Drawing uses a 32-unit box centred in the view. A 64×48 view gives unit 1.5, a 48×48 box
        // and an x offset of 8.
        canvas.save(); canvas.translate((getWidth() - 32f * unit) / 2f, (getHeight() - 32f * unit) / 2f);
        canvas.scale(unit, unit); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.argb((int) (42 * p), 240, 204, 121)); paint.setStrokeWidth(2.4f);
        canvas.drawCircle(16, 16, 14, paint);
        paint.setColor(Color.argb((int) (255 * p), 240, 204, 121)); paint.setStrokeWidth(1.7f);
        canvas.drawCircle(16, 16, 11.6f, paint);
        path.reset(); path.moveTo(10, 16); path.lineTo(14.2f, 20); path.lineTo(22, 11.8f);
        measure.setPath(path, false); segment.reset();
        // The check mark starts at 12% progress and is fully drawn by 52%, so progress .32 draws
        // half its length.
        float length = measure.getLength() * Math.max(0, Math.min(1, (progress - .12f) / .4f));
        measure.getSegment(0, length, segment, true);
        paint.setStrokeWidth(2.1f); canvas.drawPath(segment, paint); canvas.restore();
    }
}
