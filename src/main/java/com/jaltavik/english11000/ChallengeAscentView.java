/*
 * Draws a vertically scrolling 21-stage trail and moves a gem token from stage to stage,
 * optionally replaying the climb from an earlier day up to today. Three layers are stacked: a
 * backdrop whose gradient follows the scroll fraction, a ScrollView holding a fixed-height trail
 * canvas, and an optional bottom-right button that scrolls back to today. Stage positions are
 * computed in dp from the day number and turned into pixels only where the view meets the scroll
 * offset. onLayout calls begin once the sizes are known, and begin either parks the token or
 * starts a ValueAnimator whose updates move `position`, `jump` and the scroll offset together.
 * Touches, a reward hold and detaching all stop or suspend that replay through the shared
 * `replaying`, `rewardHold` and `touched` flags.
 */
package com.jaltavik.english11000;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Scrollable 21-day challenge trail with platforms, milestone rewards and a
 * token marking the current day.
 */
final class ChallengeAscentView extends FrameLayout {
    /**
     * Number of stages; milestone logic elsewhere treats every seventh day as a reward stage, so
     * days 7, 14 and 21 carry chests or the trophy.
     */
    private static final int DAYS = 21;
    /**
     * Vertical spacing between consecutive stages in dp; with SUMMIT, day 21 sits at y = 118 and
     * day 1 at 118 + 108 * 20 = 2278.
     */
    private static final float STEP = 108f;
    private static final float SUMMIT = 118f;
    /**
     * Total trail height in dp, leaving 96 dp below day 1's centre at 2278 for its platform,
     * shadow and label.
     */
    private static final float WORLD = 2374f;
    /**
     * Palette colours are taken from ChallengeProgress so this view matches the surrounding
     * screen.
     */
    private static final int BG = ChallengeProgress.BG;
    private static final int PANEL = ChallengeProgress.PANEL;
    private static final int WHITE = 0xffffffff;
    private static final int EDGE = ChallengeProgress.STROKE;
    private static final int CYAN = ChallengeProgress.CYAN;
    private static final int GOLD = ChallengeProgress.GOLD;
    private static final int GREEN = ChallengeProgress.GREEN;
    private static final int MUTED = ChallengeProgress.MUTED;
    /**
     * Horizontal stage positions as fractions of the width, indexed by day - 1; stageX mirrors
     * them, so day 1's 0.26 puts it at 74% of the width.
     */
    private static final float[] STAGE_OFFSETS = {
            0.26f, 0.49f, 0.74f, 0.57f, 0.29f, 0.45f, 0.73f, 0.55f,
            0.26f, 0.43f, 0.72f, 0.57f, 0.3f, 0.47f, 0.74f, 0.56f,
            0.28f, 0.44f, 0.71f, 0.55f, 0.7f
    };

    /**
     * Backdrop layer added first, so it draws beneath the scrolling trail.
     */
    private final Mountain mountain;
    private final ScrollView scroll;
    /**
     * Tall canvas inside the ScrollView; all stages, bridges and the token are drawn on it.
     */
    private final Trail trail;
    /**
     * Completed days, clamped to 0..21; drives the green platforms and passed bridges when no
     * replay or hold is active.
     */
    private final int done;
    /**
     * Today's stage, clamped to 1..21; where the token rests and the stage a tap or the today
     * button returns to.
     */
    private final int current;
    private final int target;
    /**
     * Today's finished count, clamped to 0..target, shown as a fraction of the ring around the
     * active platform.
     */
    private final int todayCount;
    /**
     * When true, begin animates the token from replayStart up to current instead of placing it
     * there.
     */
    private final boolean replay;
    private final boolean fullPreview;
    /**
     * First stage of a replay; setReplayStart clamps it to 1..current, and it defaults to day 1.
     */
    private float replayStart = 1f;
    /**
     * Called once a replay is started, or immediately when one was requested but is skipped, so
     * the caller can record it as seen.
     */
    private final Runnable replaySeen;
    /**
     * Callback for the today action; when null no today button is created and taps on the current
     * stage do nothing.
     */
    private final Runnable onToday;
    /**
     * Field initialisers run after super(c) returns, so getResources is usable here; dp-to-pixel
     * conversion in px and in the drawing code depends on it.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /**
     * Token location in stages, fractional during a replay; 6.5 means halfway between days 6 and
     * 7.
     */
    private float position = 1f;
    /**
     * Extra upward lift in dp during a replay hop, from 0 at each stage to 28 midway between two
     * stages.
     */
    private float jump;
    /**
     * True only while the replay animator owns `position`; platforms then show no active state and
     * breathe returns 0.
     */
    private boolean replaying;
    /**
     * While set, touches are swallowed, completed stages follow the token and begin parks the
     * token at replayStart until releaseRewardHold.
     */
    private boolean rewardHold;
    /**
     * Guards onLayout so the first positioning and begin run once, after both this view and the
     * trail have a height.
     */
    private boolean initialized;
    /**
     * Set by any touch-down; afterwards begin snaps straight to today and later layout changes no
     * longer re-centre the camera.
     */
    private boolean touched;
    private TextView todayButton;
    /**
     * Live replay animator, or null; stopReplay and the end listener both clear it.
     */
    private ValueAnimator animator;

    /**
     * Stores clamped inputs, builds the layers in drawing order and adds the today button only
     * when a today callback exists.
     */
    ChallengeAscentView(Context c, Typeface typeface, int doneDays, int currentDay,
                        int todayDone, int todayTarget, boolean replay, boolean fullPreview,
                        Runnable replaySeen, Runnable onToday) {
        super(c);
        // Clamping here keeps every later stageX, stageY and progress calculation inside the 21
        // defined stages and avoids a zero divisor for target.
        this.done = max(0, min(DAYS, doneDays));
        this.current = max(1, min(DAYS, currentDay));
        this.target = max(1, todayTarget);
        this.todayCount = max(0, min(this.target, todayDone));
        this.replay = replay;
        this.fullPreview = fullPreview;
        this.replaySeen = replaySeen;
        this.onToday = onToday;

        // Forcing left-to-right keeps the mirrored stage offsets and the right-aligned today
        // button in the same place under right-to-left locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setClipChildren(true);
        setClipToPadding(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColors(new int[]{0xff10406c, 0xff06182f, 0xff08284a});
        bg.setCornerRadius(px(18));
        bg.setStroke(px(1), 0xff246b9b);
        setBackground(bg);
        // Clips children to the rounded background outline so the trail and backdrop do not spill
        // past the 18 dp corners.
        setClipToOutline(true);

        mountain = new Mountain(c);
        addView(mountain, new LayoutParams(-1, -1));

        // Any scroll change repaints the backdrop, whose gradient depends on scroll progress, and
        // re-evaluates whether the today button should appear.
        scroll = new ScrollView(c) {
            @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
                super.onScrollChanged(x, y, oldX, oldY);
                mountain.invalidate();
                updateTodayButton();
            }
        };
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.setClipToPadding(true);
        trail = new Trail(c, typeface);
        // Trail height is fixed at WORLD in pixels; Trail.onMeasure reports the same height, so
        // the scroll range is WORLD minus the viewport.
        scroll.addView(trail, new LayoutParams(-1, px(WORLD)));
        addView(scroll, new LayoutParams(-1, -1));
        // The button starts hidden; updateTodayButton shows it only when today's stage has
        // scrolled out of view.
        if (onToday != null) {
            todayButton = new TextView(c);
            todayButton.setText("امروز");
            todayButton.setTextColor(CYAN);
            todayButton.setTextSize(13);
            todayButton.setTypeface(typeface);
            todayButton.setGravity(Gravity.CENTER);
            todayButton.setContentDescription("بازگشت به مرحله امروز");
            GradientDrawable b = new GradientDrawable();
            b.setColor(BG);
            b.setCornerRadius(px(16));
            b.setStroke(px(1), CYAN);
            todayButton.setBackground(b);
            todayButton.setVisibility(GONE);
            // Stops any replay and snaps the token to today, then scrolls there.
            todayButton.setOnClickListener(v -> {
                stopReplay(true);
                camera(currentDay);
            });
            LayoutParams lp = new LayoutParams(px(76), px(48), Gravity.BOTTOM | Gravity.RIGHT);
            lp.setMargins(px(8), px(8), px(8), px(8));
            addView(todayButton, lp);
        }
        // Summary for accessibility services, with the day and completion counts written in the
        // same digit form as the stage labels.
        setContentDescription("مسیر صعودی چالش ۲۱ روزه؛ روز "
                + toFarsiDigits(current) + "؛ " + toFarsiDigits(done) + " روز موفق");
    }

    /**
     * Must be called before begin runs to take effect; values are clamped to 1..current so a
     * replay never runs backwards or past today.
     */
    void setReplayStart(float day) {
        replayStart = max(1f, min(current, day));
    }

    /**
     * Lets callers wait until both a reward hold and a replay have finished.
     */
    boolean isTransitioning() {
        return rewardHold || replaying;
    }

    /**
     * Only sets the flag; the view reacts on its next begin, draw or touch.
     */
    void setRewardHold(boolean held) {
        rewardHold = held;
    }

    /**
     * Clearing `touched` keeps begin from snapping to today, so the deferred replay from
     * replayStart can run; nothing starts while detached.
     */
    void releaseRewardHold() {
        rewardHold = false;
        if (isAttachedToWindow()) {
            touched = false;
            begin();
        }
    }

    /**
     * Returns a stage centre in this view's pixel coordinates: the dp x is converted to pixels,
     * the scroll offset is subtracted from y, and y is clamped to stay 16 dp inside the top and
     * bottom edges; day 7 at 360 dp width gives x = 97.2 dp.
     */
    PointF stageAnchor(int day) {
        int safeDay = Math.max(1, Math.min(DAYS, day));
        float localX = stageX(safeDay, getWidth() / density);
        float localY = px(stageY(safeDay)) - scroll.getScrollY();
        return new PointF(
                px(localX),
                Math.max(px(16), Math.min(getHeight() - px(16), localY)));
    }

    /**
     * Rounds to whole pixels, so layout sizes and scroll offsets derived from dp values are
     * integers.
     */
    private int px(float dp) { return Math.round(dp * density); }

    /**
     * Converts a non-negative number to its decimal string and shifts each digit character by a
     * fixed offset into the digit set used in the Persian labels.
     */
    private static String toFarsiDigits(int value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) out.append((char) (s.charAt(i) + 1728));
        return out.toString();
    }

    /**
     * Linear in day, so fractional token positions map to points between stages; day 21 gives 118
     * and day 20 gives 226.
     */
    private static float stageY(float day) {
        return SUMMIT + STEP * (DAYS - day);
    }

    /**
     * Index is clamped to 0..20, so out-of-range days reuse the first or last offset rather than
     * failing.
     */
    private float stageX(int day, float width) {
        float offset = STAGE_OFFSETS[max(0, min(DAYS - 1, day - 1))];
        // Offsets are mirrored horizontally.
        return width * (1f - offset);
    }

    /**
     * Interpolates each RGB channel linearly, t = 0 giving a and t = 1 giving b; the result is
     * always opaque because alpha is dropped.
     */
    private static int blend(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Skips work until the scroll view has a height, since before that there is no viewport to
     * compare against.
     */
    private void updateTodayButton() {
        if (todayButton == null || scroll == null || scroll.getHeight() <= 0) return;
        int y = px(stageY(current));
        int top = scroll.getScrollY();
        int bottom = top + scroll.getHeight();
        // Today counts as visible while any part of a 22 dp band around its centre overlaps the
        // viewport; the button is hidden during a replay.
        boolean visible = y + px(22) >= top && y - px(22) <= bottom;
        todayButton.setVisibility(replaying || visible ? GONE : VISIBLE);
    }

    /**
     * Canvas for the whole trail, drawn in dp after onDraw scales by density; one Paint and one
     * Path are reused by every helper, so each helper sets the paint state it needs.
     */
    private final class Trail extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path q = new Path();
        final Rect clip = new Rect();
        final Typeface face;
        /**
         * Platform-top shaders are built once around the origin, because platforms are drawn after
         * translating the canvas to their centre.
         */
        final Shader completed = new LinearGradient(0, -25, 0, 25, blend(GREEN, WHITE, 0.27f), GREEN, Shader.TileMode.CLAMP);
        final Shader active = new LinearGradient(0, -25, 0, 25,
                new int[]{0xff2987b5, 0xff104d7d, 0xff032345}, null, Shader.TileMode.CLAMP);
        final Shader locked = new LinearGradient(0, -25, 0, 25,
                new int[]{0xff3c78a5, 0xff174972, 0xff0a284a}, null, Shader.TileMode.CLAMP);
        final Shader gem = new LinearGradient(-12, -19, 13, 18, WHITE, CYAN, Shader.TileMode.CLAMP);
        final Shader gold = new LinearGradient(0, -24, 0, 24, blend(GOLD, WHITE, 0.35f), GOLD, Shader.TileMode.CLAMP);
        /**
         * Touch-down position in pixels, compared on release to tell a tap from a drag.
         */
        float downX;
        float downY;

        Trail(Context c, Typeface typeface) {
            super(c);
            face = typeface;
            setClickable(true);
            setContentDescription("مسیر صعود از روز ۱ تا روز ۲۱؛ برای تمرین امروز از دکمه تمرین استفاده کن");
        }

        /**
         * Clearing the shader first means callers that want a gradient must set it after calling
         * fill.
         */
        void fill(int c) { p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c); }
        /**
         * Like fill, clears the shader; it does not touch the path effect, which bridge resets
         * itself.
         */
        void stroke(int c, float w) {
            p.setShader(null); p.setColor(c); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(w); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        }
        void oval(Canvas cv, float x, float y, float rx, float ry, int c) {
            fill(c); cv.drawOval(x - rx, y - ry, x + rx, y + ry, p);
        }

        /**
         * Centre-aligned, so x is the middle of the text and y its baseline.
         */
        void words(Canvas cv, String value, float x, float y, float size, int color) {
            fill(color); p.setTypeface(face); p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(size); cv.drawText(value, x, y, p);
        }

        /**
         * Tick mark scaled by size around (x, y), stroked 3 dp wide.
         */
        void check(Canvas cv, float x, float y, float size, int color) {
            stroke(color, 3f); q.reset();
            q.moveTo(x - .48f * size, y); q.lineTo(x - .12f * size, y + .34f * size);
            q.lineTo(x + .55f * size, y - .35f * size); cv.drawPath(q, p);
        }

        /**
         * Connects stage `from` to `from + 1` with a cubic curve whose control points sit
         * vertically below and above the ends, so the path leaves and enters each platform
         * vertically.
         */
        void bridge(Canvas cv, int from, float width, boolean passed) {
            float x1 = stageX(from, width), y1 = stageY(from);
            float x2 = stageX(from + 1, width), y2 = stageY(from + 1), c = 60.48f;
            q.reset(); q.moveTo(x1, y1); q.cubicTo(x1, y1 - c, x2, y2 + c, x2, y2);
            // A wide dark underlay is drawn first so the thinner coloured line reads clearly over
            // the backdrop.
            stroke(alpha(BG, 210), 11f); cv.drawPath(q, p);
            stroke(passed ? blend(GREEN, WHITE, 0.15f) : blend(PANEL, MUTED, 0.35f),
                    passed ? 4f : 2.5f);
            // Unpassed bridges are dashed 5 dp on and 7 dp off, and drawn thinner than passed
            // ones.
            if (!passed) p.setPathEffect(new DashPathEffect(new float[]{5f, 7f}, 0));
            cv.drawPath(q, p);
            // The paint is shared, so the dash effect must be removed before any later stroke.
            p.setPathEffect(null);
        }

        /**
         * Draws one stage centred at its dp position: shadow, side face, top face, rim highlight,
         * optional reward above, then a check mark or day number.
         */
        void platform(Canvas cv, int day, float width) {
            float x = stageX(day, width), y = stageY(day);
            // During a replay or hold, animatedDone follows the token, so platforms turn green as
            // it passes them.
            boolean finished = day <= animatedDone();
            boolean active = !replaying && !rewardHold && day == current;
            // Milestone platforms are wider: rx caps at 42 dp instead of 36 dp, and below those
            // caps it is 14% of the width, e.g. 250 dp wide gives 35 dp for every stage.
            boolean milestone = day % 7 == 0;
            // Scale wide tablets without making phone badges dominate the stage.
            float rx = Math.min(width * 0.14f, milestone ? 42f : 36f), ry = rx * .60f;
            // Today's platform gets two cyan halos that grow and fade with the breathing cycle.
            if (active) {
                float breath = breathe();
                float halo = 5f * breath;
                oval(cv, x, y, rx + 6f + halo, ry + 5f + breath * 4f,
                        alpha(CYAN, 24 + Math.round(14f * (1f - breath))));
                oval(cv, x, y, rx + 3f + breath * 2f, ry + 3f + breath * 2f,
                        alpha(CYAN, 45));
            }
            // Soft shadow offset down and right beneath the platform.
            oval(cv, x + 2f, y + ry * .65f, rx + 5f, ry * .85f, alpha(BG, 190));
            // From here drawing is relative to the stage centre until the restore below.
            cv.save(); cv.translate(x, y);
            fill(blend(BG, finished ? GREEN : PANEL, finished ? 0.63f : 0.64f));
            // Unfinished platforms replace the flat side colour with a horizontal gradient; fill
            // set the colour first, so the shader takes over.
            if (!finished) {
                p.setShader(new LinearGradient(-rx, 0, rx, 0,
                    new int[]{0xff071e3a, 0xff1d6491, 0xff0b3158, 0xff061d38}, null,
                    Shader.TileMode.CLAMP));
            }
            // Side face is the same width as the top but shifted down 9 to 11 dp, so it shows as
            // thickness under the oval.
            cv.drawRoundRect(-rx, -ry + 9f, rx, ry + 11f, ry, ry, p);
            stroke(blend(EDGE, active ? CYAN : MUTED, 0.28f), 1.1f);
            cv.drawRoundRect(-rx, -ry + 9f, rx, ry + 11f, ry, ry, p);
            // `this.active` is the Shader field while the unqualified `active` is the local
            // boolean; fill is called before setShader because fill clears any shader.
            fill(finished ? GREEN : PANEL); p.setShader(finished ? completed : active ? this.active : locked);
            cv.drawOval(-rx, -ry, rx, ry, p); p.setShader(null);
            stroke(finished ? blend(GREEN, WHITE, 0.34f) : active ? 0xff50f1ff : 0xff6ba3cb,
                    active ? 2.8f : 1.3f);
            cv.drawOval(-rx, -ry, rx, ry, p);
            stroke(alpha(WHITE, finished || active ? 150 : 95), 1.4f);
            // Arc from 202 degrees sweeping 112 degrees lies along the upper rim, giving a
            // highlight on the top face.
            cv.drawArc(-rx + 4, -ry + 3, rx - 4, ry - 3, 202f, 112f, false, p);
            // Reward sits just above the top face, 3 dp over its upper edge.
            if (milestone) reward(cv, day, 0f, -ry - 3f, finished);
            if (finished) check(cv, 0f, 0f, 22f, WHITE);
            else words(cv, toFarsiDigits(day), 0f, 6f, 19f, active ? WHITE : 0xffd1e4f4);
            if (active) {
                // Ring fraction of today's work: 3 of 5 done gives 0.6 and a 216 degree arc.
                float progress = replaying ? 0f : todayCount / (float) target;
                stroke(alpha(CYAN, 100), 2.4f);
                cv.drawOval(-rx - 5, -ry - 5, rx + 5, ry + 5, p);
                if (progress > 0f) {
                    stroke(CYAN, 3.8f);
                    // Today's progress ring, starting at the top.
                    cv.drawArc(-rx - 5, -ry - 5, rx + 5, ry + 5, -90f, 360f * progress, false, p);
                }
            }
            cv.restore();
            // Reward label is placed on the side facing the middle and clamped so its 102 dp pill
            // stays inside the width.
            if (milestone) {
                // Stages in the left half put the label to the right, others to the left, rx + 58
                // dp from the centre.
                float side = x < width * .5f ? 1f : -1f, tx = x + side * (rx + 58f);
                tx = max(54f, min(width - 54f, tx)); float ty = y + 2f;
                fill(alpha(BG, 237)); cv.drawRoundRect(tx - 51, ty - 15, tx + 51, ty + 15, 7, 7, p);
                // The summit stage shows a different amount string from days 7 and 14.
                String coins = day == DAYS ? "+۳۰۰" : "+۲۰۰";
                fill(WHITE); p.setTypeface(face); p.setTextSize(15f);
                // Typeface and size are set before measuring so the widths match the text that
                // words then draws.
                float coinWidth = p.measureText(coins), wordWidth = p.measureText("جمله");
                // Word and amount are laid out side by side with a 4 dp gap, the pair centred on
                // tx; each piece is drawn at its own centre because words centre-aligns.
                float left = tx - (coinWidth + wordWidth + 4f) / 2f;
                words(cv, "جمله", left + wordWidth / 2f, ty + 5f, 15f, WHITE);
                words(cv, coins, left + wordWidth + 4f + coinWidth / 2f, ty + 5f, 15f, WHITE);
            }
        }

        /**
         * Draws the milestone prize relative to (x, y): a bobbing glow, then the trophy on day 21,
         * an open chest once completed, or a closed chest, then sparkles.
         */
        void reward(Canvas cv, int day, float x, float y, boolean completed) {
            // With animator effects disabled, every time-based value below falls back to a fixed
            // pose.
            boolean motion = ValueAnimator.areAnimatorsEnabled();
            double seconds = SystemClock.uptimeMillis() / 1000.0;
            // Bob of 0 to 3.2 dp upward on a 2.4 s sine cycle, phase-shifted per day so milestones
            // do not move in step.
            float level = motion ? (float) ((Math.sin(seconds * Math.PI * 2 / 2.4 + day * .24) + 1) * 1.6) : 0f;
            cv.save(); cv.translate(x, y - level);
            // Glow pulse from 0 to 1 on a 3.2 s cycle, feeding the middle stop of the radial
            // gradient.
            float pulse = motion ? (float) (.5 + .5 * Math.sin(seconds * Math.PI * 2 / 3.2 + day * .2)) : .5f;
            float glow = completed ? 51f : 44f;
            fill(GOLD); p.setShader(new RadialGradient(0, -14f, glow,
                    new int[]{alpha(GOLD, completed ? 77 : 58),
                            alpha(GOLD, 26 + Math.round(20f * pulse)), alpha(GOLD, 0)},
                    new float[]{0f, .46f, 1f}, Shader.TileMode.CLAMP));
            cv.drawCircle(0f, -14f, glow, p); p.setShader(null);
            // Gold shades are mixed from the palette each call and shared with openTreasure
            // through its parameters.
            int deepGold = blend(BG, GOLD, .5f);
            int midGold = blend(GOLD, BG, .17f), light = blend(GOLD, WHITE, .72f);
            int topGold = blend(GOLD, WHITE, .38f);
            Shader goldShade = new LinearGradient(-25, 0, 25, 0,
                    new int[]{deepGold, midGold, light, GOLD, deepGold},
                    new float[]{0f, .22f, .42f, .64f, 1f}, Shader.TileMode.CLAMP);
            // Summit trophy: mirrored handles, cup, rim, highlight, stem and base, drawn back to
            // front.
            if (day == DAYS) {
                oval(cv, 0, 17, 20, 4f, alpha(BG, 155));
                // Scaling x by -1 mirrors the same handle path for the left side; save and restore
                // undo the flip each pass.
                for (int side : new int[]{-1, 1}) {
                    cv.save(); cv.scale(side, 1); q.reset();
                    q.moveTo(16f, -29f);
                    q.cubicTo(38f, -34f, 34f, -7f, 15f, -10f);
                    stroke(deepGold, 5.5f);
                    cv.drawPath(q, p);
                    stroke(GOLD, 3.8f);
                    cv.drawPath(q, p);
                    stroke(light, 1.05f);
                    cv.drawPath(q, p);
                    cv.restore();
                }
                fill(GOLD); p.setShader(goldShade); q.reset();
                q.moveTo(-20, -32); q.cubicTo(-19, -17, -13, -5, -4, -1);
                q.quadTo(0, 2, 4, -1); q.cubicTo(13, -5, 19, -17, 20, -32); q.close();
                cv.drawPath(q, p); p.setShader(null);
                stroke(blend(GOLD, WHITE, 0.38f), 0.9f);
                cv.drawPath(q, p);
                fill(deepGold); cv.drawOval(-20, -35, 20, -28, p);
                fill(midGold); cv.drawOval(-17.8f, -33.8f, 17.8f, -29.7f, p);
                stroke(light, 1.2f); cv.drawOval(-20, -35, 20, -28, p);
                fill(alpha(WHITE, 102)); q.reset();
                q.moveTo(-13, -27); q.cubicTo(-12, -13, -8, -7, -3, -5);
                q.cubicTo(-8, -13, -9, -21, -9, -27); q.close(); cv.drawPath(q, p);
                fill(GOLD); p.setShader(goldShade); q.reset();
                q.moveTo(-4, -1); q.quadTo(-2, 6, -5, 10); q.lineTo(5, 10);
                q.quadTo(2, 6, 4, -1); q.close(); cv.drawPath(q, p);
                cv.drawRoundRect(-13, 9, 13, 14, 2, 2, p); p.setShader(null);
                fill(deepGold); cv.drawRoundRect(-20, 14, 20, 21, 3, 3, p);
                fill(GOLD); p.setShader(goldShade);
                cv.drawRoundRect(-20, 14, 20, 18, 2, 2, p); p.setShader(null);
                stroke(light, 0.9f); cv.drawLine(-16, 15, 16, 15, p);
                fill(light); cv.drawRoundRect(-7, 17, 7, 20, 1, 1, p);
            } else if (completed) {
                openTreasure(cv, day, deepGold, midGold, light, topGold, goldShade);
            } else {
                // Day 14's chest is 3 dp wider on each side than day 7's; the same rule sizes the
                // open chest.
                float hw = day == 14 ? 24f : 21f;
                oval(cv, 2f, 13f, hw + 6f, 4f, alpha(BG, 160));
                fill(midGold); p.setShader(new LinearGradient(0, -12, 0, 13,
                        midGold, deepGold, Shader.TileMode.CLAMP));
                cv.drawRoundRect(-hw, -12f, hw, 12f, 3f, 3f, p); p.setShader(null);
                q.reset(); q.moveTo(hw, -12f);
                q.lineTo(hw + 7f, -17f); q.lineTo(hw + 7f, 6f); q.lineTo(hw, 12f); q.close();
                fill(deepGold); cv.drawPath(q, p); stroke(midGold, .8f); cv.drawPath(q, p);
                q.reset(); q.moveTo(-hw, -12f); q.quadTo(-hw, -30f, -hw + 12f, -30f);
                q.lineTo(hw - 10f, -30f); q.quadTo(hw, -30f, hw, -12f); q.close();
                fill(GOLD);
                p.setShader(new LinearGradient(0, -30f, 0, -12f,
                        new int[]{light, GOLD, midGold}, null, Shader.TileMode.CLAMP));
                cv.drawPath(q, p); p.setShader(null);
                stroke(topGold, .8f); cv.drawPath(q, p);
                q.reset(); q.moveTo(hw, -12f); q.quadTo(hw, -29f, hw - 10f, -30f);
                q.lineTo(hw - 3f, -34f); q.quadTo(hw + 7f, -32f, hw + 7f, -17f); q.close();
                fill(midGold); cv.drawPath(q, p); stroke(topGold, .7f); cv.drawPath(q, p);
                stroke(deepGold, .85f); cv.drawLine(-hw, -11f, hw, -11f, p);
                cv.drawLine(-hw + 1f, -3f, hw - 1f, -3f, p);
                cv.drawLine(-hw + 1f, 4f, hw - 1f, 4f, p);
                for (float left : new float[]{-hw + 4f, hw - 8f}) {
                    fill(GOLD); p.setShader(goldShade);
                    cv.drawRoundRect(left, -28f, left + 5f, 12f, 1f, 1f, p); p.setShader(null);
                    for (float puncY : new float[]{-22f, 8f}) {
                        fill(deepGold);
                        cv.drawCircle(left + 2.5f, puncY, .9f, p);
                    }
                }
                stroke(light, .85f); cv.drawLine(-hw + 11, -27, hw - 11, -27, p);
                cv.drawLine(-hw + 2, 10, hw - 2, 10, p);
                // Lock plate of the closed chest.
                fill(deepGold); cv.drawRoundRect(-7f, -12f, 7f, 6f, 2f, 2f, p);
                fill(light); cv.drawRoundRect(-5.5f, -11f, 5.5f, 4f, 2f, 2f, p);
                fill(deepGold); cv.drawCircle(0f, -5f, 2f, p); cv.drawRect(-.8f, -5f, .8f, -1f, p);
                // Day 14's closed lid carries an extra round stud.
                if (day == 14) {
                    fill(topGold); cv.drawCircle(0f, -21f, 3f, p);
                    stroke(deepGold, .8f); cv.drawCircle(0f, -21f, 3f, p);
                }
            }
            // Sparkle timing repeats every 3.4 s, offset by day; without motion a fixed moment of
            // the cycle is used.
            float cyclePos = motion ? (float) ((seconds + day * .17) % 3.4) : .35f;
            // Rises from 0 to 1 and back to 0 over the first 0.72 s of each cycle, e.g. 0.36 s in
            // gives 1 and a 4.7 dp sparkle.
            float burst = motion ? (float) Math.sin(Math.min(1f, cyclePos / .72f) * Math.PI) : .7f;
            // Sparkles appear only in that 0.72 s window, or always in the fixed pose when motion
            // is off.
            if (cyclePos < .72f || !motion) {
                spark(cv, day == DAYS ? 14f : 19f, -29f, burst * 4.7f, burst);
                if (completed) spark(cv, -13f, -38f, burst * 3.5f, burst);
            }
            // Open chests also emit a spark that drifts 13 dp right and 12 dp up, fading in and
            // out over each pass.
            if (completed && day != DAYS) {
                // A pass lasts about 1.43 s because seconds is scaled by 0.7 before taking the
                // fraction.
                float travel = motion ? (float) ((seconds * .7 + day * .12) % 1f) : .45f;
                float fade = (float) Math.sin(travel * Math.PI);
                spark(cv, -4f + travel * 13f, -37f - travel * 12f, fade * 3.1f, fade);
            }
            cv.restore();
        }

        /**
         * Draws a four-pointed star with a faint gold halo; size is the horizontal arm length and
         * the vertical arms are 1.5 times longer.
         */
        void spark(Canvas cv, float x, float y, float size, float alpha) {
            // Skips stars too small to see, which happens at the ends of each burst.
            if (size < .3f) return;
            // Opacity is capped at 230 of 255, and the halo uses 16% of that.
            int a = Math.max(0, Math.min(230, Math.round(alpha * 230f)));
            fill(alpha(GOLD, Math.round(a * .16f))); cv.drawCircle(x, y, 1.9f * size, p);
            fill(alpha(WHITE, a)); q.reset();
            q.moveTo(x, y - 1.5f * size); q.lineTo(x + .25f * size, y - .25f * size);
            q.lineTo(x + size, y); q.lineTo(x + .25f * size, y + .25f * size);
            q.lineTo(x, y + 1.5f * size); q.lineTo(x - .25f * size, y + .25f * size);
            q.lineTo(x - size, y); q.lineTo(x - .25f * size, y - .25f * size);
            q.close(); cv.drawPath(q, p);
        }

        /**
         * Draws an opened chest back to front: raised lid, dark interior, coin stacks, two gems,
         * then the front face that hides the lower coins.
         */
        void openTreasure(Canvas cv, int day, int dark, int mid, int light,
                          int shine, Shader goldShade) {
            float hw = day == 14 ? 24f : 21f;
            oval(cv, 2f, 14f, hw + 6f, 4f, alpha(BG, 145));
            // Raised lid extends up to y = -44 behind the chest opening.
            q.reset(); q.moveTo(-hw, -13f); q.lineTo(-hw + 3f, -40f);
            q.quadTo(-hw + 4f, -44f, -hw + 10f, -44f); q.lineTo(hw + 1f, -44f);
            q.quadTo(hw + 7f, -44f, hw + 7f, -38f); q.lineTo(hw, -13f); q.close();
            fill(GOLD); p.setShader(goldShade); cv.drawPath(q, p); p.setShader(null);
            stroke(shine, 1.1f); cv.drawPath(q, p);
            q.reset(); q.moveTo(-hw + 4f, -17f); q.lineTo(-hw + 7f, -37f);
            q.lineTo(hw + 2f, -37f); q.lineTo(hw - 2f, -17f); q.close();
            fill(dark); cv.drawPath(q, p); stroke(mid, .8f); cv.drawPath(q, p);
            for (float sx : new float[]{-hw + 7f, hw - 5f}) {
                stroke(light, 1.5f); cv.drawLine(sx, -41f, sx - 2f, -18f, p);
            }
            // Dark oval for the chest mouth, drawn before the coins so they sit on top of it.
            fill(dark); cv.drawOval(-hw, -18f, hw + 7f, -2f, p);
            for (int col = 0; col < 5; col++) {
                // Five coin columns spaced evenly across the width; with hw = 21 they sit at -13,
                // -5.5, 2, 9.5 and 17.
                float coinX = -hw + 8f + col * (2f * hw - 12f) / 4f;
                // Column heights of 2 to 5 coins depend on column and day, e.g. day 7 gives 5
                // coins in column 0 and 4 in column 1, and are the same on every frame.
                int stack = 2 + ((col * 3 + day) % 4);
                for (int row = 0; row < stack; row++) {
                    float coinY = -8f - row * 3.3f;
                    fill(mid);
                    cv.drawRoundRect(coinX - 5f, coinY - 1f, coinX + 5f, coinY + 3f,
                            1f, 1f, p);
                    oval(cv, coinX, coinY - 1f, 5f, 2.3f, GOLD);
                    stroke(light, .65f); cv.drawOval(coinX - 5f, coinY - 3.3f, coinX + 5f, coinY + 1.3f, p);
                }
            }
            // Two gems resting on the coins.
            for (int i = 0; i < 2; i++) {
                // Left gem is cyan and higher, right gem green and lower.
                float rx = i == 0 ? -9f : 11f, ry = i == 0 ? -26f : -20f;
                int color = i == 0 ? CYAN : GREEN;
                q.reset(); q.moveTo(rx, ry - 6f); q.lineTo(rx + 6f, ry - 2f);
                q.lineTo(rx + 4f, ry + 5f); q.lineTo(rx - 4f, ry + 5f);
                q.lineTo(rx - 6f, ry - 2f); q.close();
                fill(color); cv.drawPath(q, p); stroke(WHITE, .8f); cv.drawPath(q, p);
                fill(alpha(WHITE, 180)); q.reset(); q.moveTo(rx, ry - 6f);
                q.lineTo(rx - 6f, ry - 2f); q.lineTo(rx, ry + 1f); q.close();
                cv.drawPath(q, p);
            }
            // Side panel is drawn before the front face so the front's edge covers their join.
            q.reset(); q.moveTo(hw, -8f); q.lineTo(hw + 7f, -13f);
            q.lineTo(hw + 7f, 7f); q.lineTo(hw, 13f); q.close();
            fill(dark); cv.drawPath(q, p); stroke(shine, .7f);
            cv.drawPath(q, p);
            // Front face drawn last among the shapes so it overlaps the base of the coin stacks.
            fill(GOLD); p.setShader(new LinearGradient(0, -8f, 0, 13f,
                    mid, dark, Shader.TileMode.CLAMP));
            cv.drawRoundRect(-hw, -8f, hw, 13f, 3f, 3f, p); p.setShader(null);
            stroke(shine, .9f); cv.drawRoundRect(-hw, -8f, hw, 13f, 3f, 3f, p);
            stroke(light, 1.1f); cv.drawLine(-hw + 2f, -7f, hw - 2f, -7f, p);
            for (float hx : new float[]{-hw + 4f, hw - 8f}) {
                fill(GOLD); p.setShader(goldShade);
                cv.drawRoundRect(hx, -8f, hx + 5f, 13f, 1f, 1f, p); p.setShader(null);
            }
            fill(dark); cv.drawRoundRect(-15f, -5f, 15f, 9f, 3f, 3f, p);
            words(cv, "باز شد", 0f, 5f, 9f, WHITE);
        }

        /**
         * Draws the token between stage `leg` and `next`: a ground shadow on the trail, then a
         * glowing gem hovering above.
         */
        void token(Canvas cv, float width) {
            // `leg` is the stage the token left, clamped to 1..21; at position 21, leg and next
            // are both 21 and t is 0.
            int leg = max(1, min(DAYS, (int) Math.floor(position)));
            int next = min(DAYS, leg + 1);
            float t = position - leg;
            // x moves linearly between the two stage x positions, while y uses stageY(position)
            // directly, which is already linear.
            float x = stageX(leg, width) + (stageX(next, width) - stageX(leg, width)) * t;
            float breath = breathe();
            // Lift the token higher over milestone platforms.
            float y = stageY(position) - 46f - jump - 7f * breath
                    - ((leg % 7 == 0 ? 30f : 0f) * (1f - t)
                    + (next % 7 == 0 ? 30f : 0f) * t);
            // Tier colour by stage reached: cyan before day 7, muted from 7, a gold-tinted muted
            // colour from 14 and gold at 21.
            int tierColor = leg >= DAYS ? GOLD : leg >= 14 ? blend(MUTED, GOLD, .28f)
                    : leg >= 7 ? MUTED : CYAN;
            // Shadow stays on the trail and shrinks as the token rises, e.g. jump 28 with breath 0
            // gives an 8.2 dp radius, never below 4 dp.
            oval(cv, x, stageY(position) - 12f,
                    max(4f, 11f - jump * .10f - 3f * breath), 3.2f - .7f * breath,
                    alpha(BG, 95 - Math.round(28f * breath)));
            // The milestone lift is blended by t, so at position 6.5 the token is 15 dp higher,
            // and 30 dp at 7.0.
            cv.save(); cv.translate(x, y);
            fill(alpha(tierColor, 34 + Math.round(12f * breath)));
            cv.drawCircle(0f, 0f, 23f + 2f * breath, p);
            fill(tierColor); p.setShader(new LinearGradient(-12, -19, 13, 18, WHITE, tierColor, Shader.TileMode.CLAMP));
            q.reset();
            q.moveTo(0, -18); q.lineTo(13, -7); q.lineTo(11, 8); q.lineTo(0, 17);
            q.lineTo(-11, 8); q.lineTo(-13, -7); q.close();
            cv.drawPath(q, p); p.setShader(null);
            fill(blend(PANEL, tierColor, 0.76f));
            q.reset(); q.moveTo(0, -18); q.lineTo(13, -7); q.lineTo(0, 1); q.close(); cv.drawPath(q, p);
            fill(alpha(WHITE, 180)); q.reset(); q.moveTo(0, -18); q.lineTo(-13, -7); q.lineTo(0, 1); q.close(); cv.drawPath(q, p);
            fill(blend(PANEL, tierColor, 0.35f)); q.reset(); q.moveTo(0, 1); q.lineTo(11, 8); q.lineTo(0, 17); q.close(); cv.drawPath(q, p);
            fill(alpha(WHITE, 110 + Math.round(breath * 100f))); cv.drawCircle(-5f, -9f, 1.7f, p);
            stroke(WHITE, 1.2f); q.reset(); q.moveTo(-13, -7); q.lineTo(0, -18); q.lineTo(13, -7); q.lineTo(11, 8); q.lineTo(0, 17); q.lineTo(-11, 8); q.close(); cv.drawPath(q, p);
            cv.restore();
        }

        /**
         * Ignores the height spec and always reports WORLD, so the ScrollView scrolls across the
         * full trail whatever it offers.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            setMeasuredDimension(MeasureSpec.getSize(wSpec), px(WORLD));
        }

        /**
         * Draws only the stages and bridges near the visible band, then schedules its own redraw
         * while idle animation is on screen.
         */
        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            // Width in dp; layout code works in dp and the canvas is scaled below.
            float w = getWidth() / density;
            if (w <= 0 || getHeight() <= 0) return;
            cv.getClipBounds(clip);
            // The clip bounds give the visible part of the trail; the band is widened by 118.8 dp
            // each way so shapes whose centres lie just outside are still drawn.
            float top = clip.top / density - 118.8f, bottom = clip.bottom / density + 118.8f;
            // After this scale all coordinates are dp, matching stageX and stageY.
            cv.save(); cv.scale(density, density);
            for (int i = 1; i < DAYS; i++) {
                int from = i + 1;
                // A bridge is skipped only when both ends lie beyond the same side of the band:
                // its top end below it or its bottom end above it.
                if (stageY(from) > bottom || stageY(i) < top) continue;
                // The last bridge lights up only once the token has reached the summit.
                boolean passed = from <= animatedDone()
                        || (i == DAYS - 1 && position >= DAYS && animatedDone() >= DAYS - 1);
                bridge(cv, i, w, passed);
            }
            // Platforms are drawn after all bridges so bridge ends sit under them, and the token
            // is drawn last on top.
            for (int day = 1; day <= DAYS; day++) {
                if (stageY(day) < top || stageY(day) > bottom) continue;
                platform(cv, day, w);
            }
            if (stageY(position) >= top && stageY(position) <= bottom) token(cv, w);
            cv.restore();
            // Idle animation is worth redrawing only if the token or one of the milestone rewards
            // is in the band.
            boolean visible = stageY(position) >= top && stageY(position) <= bottom;
            for (int day = 7; day <= DAYS; day += 7) {
                visible = visible || (stageY(day) >= top && stageY(day) <= bottom);
            }
            // Skipped during a replay because each animator update already redraws through camera.
            if (!replaying && ValueAnimator.areAnimatorsEnabled()
                    && isShown() && getWindowVisibility() == VISIBLE && visible) {
                // Keep idle animations running while animated content is on screen.
                postInvalidateDelayed(33L);
            }
        }

        /**
         * Claims the touch-down so the release reaches this view, then counts the release as a
         * click only for short taps on today's stage or token.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Offsets are measured in dp from today's stage centre.
                float dx = event.getX() / density - stageX(current, getWidth() / density);
                float dy = event.getY() / density - stageY(current);
                // Converts to an offset from the resting token, which hovers 46 dp above the stage
                // and a further 30 dp on milestones.
                float tokenDy = dy + 46f + (current % 7 == 0 ? 30f : 0f);
                boolean nearPlatform = Math.abs(dx) < 48f && Math.abs(dy) < 42f;
                boolean nearToken = Math.abs(dx) < 32f && Math.abs(tokenDy) < 32f;
                // Finger movement under 10 dp counts as a tap; the hit area is a 96 by 84 dp box
                // on the platform or a 64 dp square on the token.
                if (onToday != null && Math.abs(event.getX() - downX) < px(10)
                        && Math.abs(event.getY() - downY) < px(10)
                        && (nearPlatform || nearToken)) performClick();
            }
            return true;
        }

        /**
         * Shared by taps and accessibility clicks; both lead to the today callback.
         */
        @Override public boolean performClick() {
            super.performClick();
            if (onToday != null) onToday.run();
            return true;
        }
    }

    /**
     * Full-size backdrop whose diagonal gradient gets lighter as the trail is scrolled toward the
     * summit.
     */
    private final class Mountain extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Mountain(Context c) {
            super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Scroll range is kept at least 1 to avoid dividing by zero; the null checks cover
            // draws before the trail and scroll fields are assigned.
            float range = Math.max(1, trail == null ? 1 : trail.getHeight() - scroll.getHeight());
            // Ascent is 1 at scroll offset 0, where the summit is shown, and 0 at the bottom of
            // the trail.
            float ascent = scroll == null ? 0f
                    : 1f - max(0f, min(1f, scroll.getScrollY() / range));
            // Blend weight runs from 0.36 at the bottom to 0.54 at the top, e.g. 0.45 halfway.
            float shoulder = .36f + .18f * ascent;
            int shoulderColor = blend(BG, PANEL, shoulder);
            int horizonColor = blend(BG, PANEL, .22f);
            p.setShader(new LinearGradient(0, 0, w * .25f, h,
                    new int[]{shoulderColor, BG, horizonColor}, null, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, p); p.setShader(null);
        }
    }

    /**
     * Standalone gem icon in the token's shape, usable elsewhere; when floating it bobs and keeps
     * scheduling its own redraws.
     */
    static final class GemIcon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path q = new Path();
        private final boolean floating;
        private final BooleanSupplier motionAllowed;

        GemIcon(Context c, boolean floating, BooleanSupplier motionAllowed) {
            super(c);
            this.floating = floating;
            this.motionAllowed = motionAllowed;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Default icon is static: not floating and motion never allowed.
         */
        GemIcon(Context c) { this(c, false, () -> false); }

        void fill(int c) { p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c); }
        void stroke(int c, float w) {
            p.setShader(null); p.setColor(c); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(w); p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override protected void onDraw(Canvas cv) {
            // Design units fit a 32 by 40 box, scaled uniformly to the smaller of the two fits and
            // centred.
            super.onDraw(cv); float s = Math.min(getWidth() / 32f, getHeight() / 40f);
            if (s <= 0) return;
            // Bobbing needs the floating flag, visibility, animator effects enabled and the
            // caller's supplier to agree, checked on every draw.
            boolean move = floating && isShown() && getWindowVisibility() == VISIBLE
                    && ValueAnimator.areAnimatorsEnabled() && motionAllowed.getAsBoolean();
            // Vertical bob of up to 2.5 dp either way on a 2.2 s sine cycle.
            float floatOffset = move
                    ? (float) Math.sin(SystemClock.uptimeMillis() * 2 * Math.PI / 2200.0)
                    * 2.5f * getResources().getDisplayMetrics().density : 0f;
            cv.save(); cv.translate(getWidth() / 2f, getHeight() / 2f + floatOffset); cv.scale(s, s);
            fill(CYAN); p.setShader(new LinearGradient(-12,-19,13,18,
                    WHITE,CYAN,Shader.TileMode.CLAMP)); q.reset(); q.moveTo(0,-18);
            q.lineTo(13,-7); q.lineTo(11,8); q.lineTo(0,17); q.lineTo(-11,8); q.lineTo(-13,-7);
            q.close(); cv.drawPath(q,p); p.setShader(null);
            fill(blend(PANEL,CYAN,.76f)); q.reset(); q.moveTo(0,-18); q.lineTo(13,-7);
            q.lineTo(0,1); q.close(); cv.drawPath(q,p);
            fill(alpha(WHITE,180)); q.reset(); q.moveTo(0,-18); q.lineTo(-13,-7);
            q.lineTo(0,1); q.close(); cv.drawPath(q,p);
            fill(blend(PANEL,CYAN,.35f)); q.reset(); q.moveTo(0,1); q.lineTo(11,8);
            q.lineTo(0,17); q.close(); cv.drawPath(q,p);
            // Fixed highlight opacity of 160, the value the token's breathing highlight has at
            // breath 0.5.
            fill(alpha(WHITE,110+Math.round(50f))); cv.drawCircle(-5,-9,1.7f,p);
            stroke(WHITE,1.2f); q.reset(); q.moveTo(-13,-7); q.lineTo(0,-18); q.lineTo(13,-7);
            q.lineTo(11,8); q.lineTo(0,17); q.lineTo(-11,8); q.close(); cv.drawPath(q,p);
            cv.restore();
            // A floating icon keeps polling even without motion, at 180 ms instead of 33 ms, so it
            // resumes bobbing once motion is allowed again.
            if (floating && isShown() && getWindowVisibility() == VISIBLE) {
                postInvalidateDelayed(move ? 33L : 180L);
            }
        }
    }

    /**
     * Places the token for the current state or starts the replay animation; called after first
     * layout and from releaseRewardHold.
     */
    private void begin() {
        // A held reward parks the token at the replay start and waits for releaseRewardHold.
        if (rewardHold) { position = replayStart; camera(position); return; }
        // After a user touch no replay runs; the token goes straight to today.
        if (touched) { position = current; jump = 0f; camera(position); return; }
        // With no replay requested, nothing to replay on day 1, or animator effects disabled, the
        // token is placed at today without animation.
        if (!replay || current == 1 || !ValueAnimator.areAnimatorsEnabled()) {
            position = current; jump = 0; camera(position);
            // A requested replay that was skipped is still reported as seen.
            if (replay && replaySeen != null) replaySeen.run();
            return;
        }
        // Reported as seen when it starts, so an interrupted replay is not shown again.
        position = replayStart; jump = 0f; camera(position); replaying = true;
        if (replaySeen != null) replaySeen.run(); updateTodayButton();
        // Animates a stage value from replayStart to current at constant speed; per-stage easing
        // is applied in the update listener.
        animator = ValueAnimator.ofFloat(replayStart, current);
        // Short delay before the token starts moving.
        animator.setStartDelay(140);
        // Duration grows with the replayed distance; the full preview runs longer.
        animator.setDuration(fullPreview ? 4400L
                : Math.min(2050L, Math.max(240L, Math.round((current - replayStart) * 700f))));
        animator.setInterpolator(new LinearInterpolator());
        // Each update moves the token, computes the hop height and scrolls the camera to follow
        // it.
        animator.addUpdateListener(v -> {
            float value = (float) v.getAnimatedValue();
            int leg = (int) Math.floor(value); float t = value - leg;
            // Smoothstep within each leg eases the token in and out at every stage, e.g. t = 0.25
            // gives 0.156; min stops it overshooting today.
            position = min(current, leg + t * t * (3f - 2f * t));
            // Hop height peaks at 28 dp midway between stages, e.g. t = 0.5 gives 28 and t = 0.25
            // about 19.8.
            jump = (float) Math.sin(t * Math.PI) * 28f; camera(position);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // On a natural finish everything settles on today and the today button is re-evaluated
            // via camera.
            @Override public void onAnimationEnd(Animator a) {
                replaying = false; animator = null; position = current;
                jump = 0; camera(position);
            }
        });
        animator.start();
    }

    /**
     * Cancels any replay; finishAtToday also moves the token and camera to today, which detaching
     * does not need.
     */
    private void stopReplay(boolean finishAtToday) {
        ValueAnimator a = animator; animator = null; replaying = false;
        if (a != null) {
            // Detach listeners so cancelling does not run the end handler.
            a.removeAllListeners();
            a.removeAllUpdateListeners();
            a.cancel();
        }
        if (finishAtToday) { position = current; jump = 0; camera(position); }
    }

    /**
     * Scrolls so the target stage sits 57% of the way down the viewport, clamped to the scroll
     * range, then redraws both layers and updates the today button.
     */
    private void camera(float target) {
        int maxY = Math.max(0, trail.getHeight() - scroll.getHeight());
        // E.g. density 2, viewport 600 px, day 7: 3260 - 342 = 2918 px, inside the maximum of 4748
        // - 600 = 4148.
        int y = Math.max(0, Math.min(maxY, px(stageY(target)) - Math.round(scroll.getHeight() * .57f)));
        // Redraws are requested directly because scrollTo to an unchanged offset raises no scroll
        // callback, yet the token may still have moved.
        scroll.scrollTo(0, y); mountain.invalidate(); trail.invalidate(); updateTodayButton();
    }

    /**
     * The first layout with real heights positions the token and defers begin; later size changes
     * re-centre on today unless a replay is running or the user has touched.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!initialized && getHeight() > 0 && trail.getHeight() > 0) {
            initialized = true;
            position = replay && ValueAnimator.areAnimatorsEnabled() ? replayStart : current;
            camera(position);
            // begin is deferred to the message queue so it runs after this layout pass, and only
            // if the view is still attached.
            post(() -> { if (isAttachedToWindow()) begin(); });
        } else if (changed && initialized && !replaying && !touched) camera(current);
    }

    /**
     * Intercepts touches before children so any touch can interrupt a replay.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are swallowed while a reward is held.
        if (rewardHold) return true;
        // Only the first finger down counts; it marks user control so begin and layout no longer
        // move the camera on their own.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = true;
            // Snaps to today if a replay is running or the token was left elsewhere, e.g. at
            // replayStart.
            if (replaying || position != current) stopReplay(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The replay is stopped without snapping so no animator updates reach a detached view.
     */
    @Override protected void onDetachedFromWindow() {
        stopReplay(false);
        super.onDetachedFromWindow();
    }

    /**
     * Breathing phase from 0 to 1 on a 1.8 s sine cycle; 0 when motion is off or during a replay,
     * which freezes the halos and token bob.
     */
    private float breathe() {
        if (!ValueAnimator.areAnimatorsEnabled() || replaying) return 0f;
        return (float) (.5 + .5 * Math.sin(SystemClock.uptimeMillis()
                * 2 * Math.PI / 1800.0));
    }

    /**
     * Completed count used for drawing: the real count normally, but during a replay or hold only
     * stages below the token's stage count, so progress appears as the token climbs.
     */
    private int animatedDone() {
        if (!replaying && !rewardHold) return done;
        // E.g. position 9.4 gives 8, capped by done; at position 1 it is 0.
        int completedBeforeRun = Math.max(0, (int) Math.floor(position) - 1);
        return Math.min(done, completedBeforeRun);
    }

    /**
     * Replaces the alpha byte of c with a, keeping RGB; a is expected in 0..255.
     */
    private static int alpha(int c, int a) { return (c & 0x00ffffff) | (a << 24); }
}
