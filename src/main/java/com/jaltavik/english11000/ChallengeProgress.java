package com.jaltavik.english11000;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class ChallengeProgress {
    /**
     * Colour palette shared by every page and custom view below; MUTED and CYAN are taken from
     * SharedPageHeader rather than defined here.
     */
    static final int WHITE = 0xffffffff;
    static final int BG = 0xff020d20;
    static final int PANEL = 0xff04274e;
    static final int STROKE = 0xff194f79;
    static final int GOLD = 0xfff7d281;
    static final int MUTED = SharedPageHeader.SECONDARY;
    static final int GREEN = 0xff168d5b;
    static final int CYAN = SharedPageHeader.CYAN;
    /**
     * Correct sentences needed for one day to count as successful; most daily checks read it
     * through target().
     */
    static final int TARGET = 20;
    /**
     * Successful days needed to finish one climb; it also caps stage(), currentDay() and the stage
     * passed to finishStage().
     */
    static final int DAYS = 21;
    /**
     * Bonus runs: each needs BONUS_TARGET correct sentences, at most BONUS_LIMIT runs can be
     * started per local day, and each costs BONUS_COST diamonds, deducted in launchBonus() when
     * the run starts rather than when it ends.
     */
    static final int BONUS_TARGET = 20;
    static final int BONUS_LIMIT = 3;
    static final int BONUS_COST = 10;

    /**
     * The host activity supplies sizing, fonts, dialogs, study data, analytics and navigation;
     * prefs holds the challenge ledger and the diamond balance, while learning holds the per-day
     * speaking flags read by progressSpeaking().
     */
    final MainActivity activity;
    final SharedPreferences prefs;
    final SharedPreferences learning;
    /**
     * Views of the page dialog that page() last built; they are replaced each time page() builds a
     * new dialog and keep pointing at the old views after it closes, so callers check attachment
     * before animating them.
     */
    ImageView pageBack;
    FrameLayout pageHost;
    ScrollView pageScroll;
    TextView pageHelp;
    TextView gemNumber;
    /**
     * The ascent map currently on screen; posted callbacks compare against it so a map left over
     * from an earlier rebuild never starts a reward flight.
     */
    ChallengeAscentView activeMap;
    /**
     * The in-flight reward overlay and the counter animator are kept so stopRewardMotion() and a
     * newer flight can cancel them.
     */
    DiamondRewardFlight rewardFlight;
    ValueAnimator gemAnimator;
    LinearLayout gemHeader;
    ChallengeAscentView.GemIcon headerGem;
    Ring navRing;
    /**
     * Diamonds awarded by finishStage() but not yet animated into the header; the header shows the
     * balance minus this value until flyReward()/animateGemCounter() consume it. Example: a stored
     * balance of 130 with 30 pending shows 100, then counts up to 130.
     */
    int pendingGemDelta = 0;
    /**
     * True while a reward flight or counter count-up runs; it blocks stage launches, bonus
     * launches and the next-climb button, and keeps the header gem icon still.
     */
    boolean rewardAnimating = false;
    /**
     * One-shot flag set by showCompletedAscent() and cleared by the next addAscent(), which then
     * replays the map from the stage before the current one.
     */
    boolean completedAscent = false;
    Dialog dialog;
    int demo = -1; // -1 for the real challenge; other values are preview states
    /**
     * Chooses the month calendar instead of the week chart on the progress page;
     * selectProgressPeriod() flips it and rebuilds the page.
     */
    boolean month = false;
    boolean details = false;
    boolean future = false;
    boolean rules = false;
    /**
     * Whether pageBody currently sits directly in pageHost (true) or inside pageScroll (false);
     * mountChallengeBody() flips it, and layout code reads it to choose weighted or fixed heights.
     */
    boolean fixedChallengeBody = false;
    boolean previewMenu = false;
    LinearLayout pageRoot;
    TextView pageTitle;
    LinearLayout pageBody;
    SharedBottomNav pageNav;
    Ring pageRing;
    /**
     * Copies of the page navigation's icon and label views, filled after SharedBottomNav is built;
     * index 2 is the challenge slot, whose icon is hidden while the progress ring shows.
     */
    final ImageView[] pageIcons = new ImageView[5];
    final TextView[] pageLabels = new TextView[5];
    /**
     * Title of the page currently shown in the dialog, or empty when closed. Swipe handling,
     * back(), the navigation slots and trophyRefresh compare it against literal titles to tell
     * which page is up, so any title change has to be mirrored in all of those comparisons.
     */
    String visiblePage = "";
    /**
     * Calendar system for the month view, loaded from prefs in the constructor and saved whenever
     * the toggle in renderCalendar() flips it.
     */
    boolean persianCalendar = true;
    /**
     * Attempt-and-day stamp of the last reconcileChallengeLogs() pass whose sends were all
     * accepted; it lets repeated refreshNav() calls skip the day walk for the rest of that day.
     */
    String lastReconciled = "";

    /**
     * Self-re-posting redraw loop for the title's trophy image: each run invalidates the title and
     * schedules the next run in 65 ms, and the loop ends on its own once the title detaches,
     * another page shows or motion is turned off. updateHeader() removes pending runs before
     * posting, so two loops never overlap.
     */
    final Runnable trophyRefresh = new Runnable() {
        @Override public void run() {
            // Repaints the animated trophy while the challenge title is
            // attached and visible and motion is enabled.
            if (pageTitle != null && pageTitle.isAttachedToWindow()
                    && "\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647".equals(visiblePage)
                    && activity.gentleNeonMotionEnabled()) {
                pageTitle.invalidate();
                pageTitle.postDelayed(this, 65L);
            }
        }
    };

    /**
     * Single clock for the challenge's day arithmetic; bonus timing and the bonus queue seed read
     * System.currentTimeMillis() directly instead.
     */
    long challengeNow() { return System.currentTimeMillis(); }
    ChallengeProgress(MainActivity activity) {
        this.activity = activity;
        // Challenge data lives in its own preferences file; practice data written by other screens
        // is read from the learning file.
        prefs = activity.getSharedPreferences("challenge_b358_diamond_live", Context.MODE_PRIVATE);
        learning = activity.getSharedPreferences("learning", Context.MODE_PRIVATE);
        persianCalendar = prefs.getBoolean("calendar_persian", true);
        // practice_cutover is written only once: the first construction stores that day's key and
        // later constructions leave it as it is.
        if (!prefs.contains("practice_cutover")) {
            prefs.edit().putString("practice_cutover", key(day(challengeNow()))).apply();
        }
    }

    /**
     * Converts dp to pixels through the activity; sizes throughout this class are written in dp
     * and pass through here.
     */
    int toPixels(int value) { return activity.dp(value); }
    /**
     * Cycle and attempt default to 1 and are clamped to at least 1, so a missing or zero value
     * still yields a usable ledger prefix.
     */
    int cycle() { return Math.max(1, prefs.getInt("diamond_cycle", 1)); }
    int attempt() { return Math.max(1, prefs.getInt("diamond_attempt", 1)); }
    /**
     * Stored stage clamped to 1..DAYS; it feeds remainingDailyQueue()'s shuffle seed and supplies
     * the stage when oneSentenceQa() holds.
     */
    int stage() { return Math.max(1, Math.min(DAYS, prefs.getInt("qa_stage", 1))); }
    /**
     * True when started_live_v1 lies in the future, which happens after beginChallenge(true)
     * schedules the next climb for tomorrow's midnight; until then pendingDay(), activeChallenge()
     * and the page's main button treat the climb as not yet begun.
     */
    boolean awaitingNextDay() {
        return !oneSentenceQa() && prefs.getLong("started_live_v1", 0L) > challengeNow();
    }
    /**
     * Every ledger key starts with the attempt number, so beginChallenge() raising the attempt
     * starts an empty ledger without deleting the old keys.
     */
    String ledgerPrefix() { return "diamond_attempt_" + attempt() + "_"; }
    static boolean oneSentenceQa() { return false; }
    static boolean developerPreview() { return false; }
    static boolean progressEnabled() { return enabled(); }
    static boolean enabled() { return "direct".equals("direct"); }
    int target() { return TARGET; }
    /**
     * True only on the local calendar day that contains the current start timestamp;
     * showChallenge() uses it to show the full absence allowance on day one.
     */
    boolean firstCalendarDay() {
        long started = prefs.getLong("started_live_v1", 0L);
        return started > 0L && key(day(started)).equals(key(day(challengeNow())));
    }
    /**
     * Day number for the navigation badge, or 0 when there is nothing to do today: not joined, all
     * 21 days done, failed, waiting for a scheduled start, or today's goal already met.
     */
    int pendingDay() {
        int[] real = realState();
        if (!joined() || real[0] >= DAYS || real[3] != 0 || awaitingNextDay() || real[2] >= target()) return 0;
        return currentDay(real);
    }
    boolean joined() { return prefs.getLong("started_live_v1", 0L) > 0L; }
    /**
     * Copies the instant into a local-time Calendar truncated to midnight, so two instants on the
     * same local day compare equal and DAY_OF_YEAR steps move by whole civil days.
     */
    Calendar day(long time) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(time); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c; }
    /**
     * Eight-digit year-month-day key with ASCII digits forced by Locale.US; MONTH is zero-based,
     * hence the +1. Because fields are zero-padded, keys sort in date order, and they are embedded
     * in every per-day ledger key.
     */
    String key(Calendar c) { return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)); }
    String dayPrefix(Calendar c) { return ledgerPrefix() + "day_" + key(c) + "_"; }
    /**
     * Counts a day's passed sentences by scanning every stored preference for the day's pass_
     * prefix with a true value; each sentence id has one key, so repeats of the same sentence
     * count once, and the cost grows with the total number of stored keys.
     */
    int count(Calendar c) { String base = dayPrefix(c) + "pass_"; int n = 0; for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) if (e.getKey().startsWith(base) && Boolean.TRUE.equals(e.getValue())) n++; return n; }
    /**
     * The goal flag is written by finishStage() when the target is reached, so the day stays
     * successful independently of the pass count.
     */
    boolean successful(Calendar c) { return prefs.getBoolean(dayPrefix(c) + "goal", false); }
    /**
     * Stage being worked on: successes plus one while today's goal is open, otherwise the
     * successes themselves, clamped to 1..DAYS. Example: 4 successes and 12 passes today give 5;
     * with 20 passes today realState already counts today, so success is 5 and the result stays 5.
     */
    int currentDay(int[] real) { return Math.min(DAYS, Math.max(1, real[0] + (real[2] < target() ? 1 : 0))); }
    /**
     * A climb is active when joined, its start is not in the future, fewer than DAYS are done and
     * the absence limit has not been exceeded.
     */
    boolean activeChallenge() { int[] real = realState(); return joined() && !awaitingNextDay() && real[0] < DAYS && real[3] == 0; }
    int realToday() { return count(day(challengeNow())); }
    /**
     * Recomputes the climb from the ledger on every call by walking day by day from the start date
     * through today. A day with its goal flag or 20 passes is a success; an earlier day without
     * either is an absence, and a fourth absence marks the climb expired. Today can only add a
     * success, never an absence. Result: {successes, absences, today's passes, expired as 0/1,
     * absences again}.
     */
    int[] realState() {
        long started = prefs.getLong("started_live_v1", 0L);
        // Before joining only today's pass count is filled; the other slots are zero.
        if (started <= 0L) return new int[]{0, 0, realToday(), 0, 0};
        int success = 0, used = 0, blocked = 0, expired = 0;
        Calendar cursor = day(started), end = day(challengeNow());
        // At most 24 iterations, enough for 21 successes plus the three allowed absences.
        for (int i = 0; i < 24 && !cursor.after(end); i++, cursor.add(Calendar.DAY_OF_YEAR, 1)) {
            // Example: started four days ago, days 1, 2 and 4 passed, day 3 missed, and 12 passes
            // so far today: success 3, used 1, expired 0, so the result is {3, 1, 12, 0, 1}.
            if (successful(cursor) || count(cursor) >= target()) success++;
            else if (cursor.before(end)) { used++; blocked = used; if (used > 3) expired = 1; }
            // Stops once the climb is complete or has failed, so later days neither add successes
            // nor absences.
            if (success >= DAYS || expired != 0) break;
        }
        return new int[]{success, used, realToday(), expired, blocked};
    }


    String persianDigits(int value) { return activity.toPersianDigits(value); }
    /**
     * Builds a right-aligned, right-to-left label in the app's font with 2dp vertical padding;
     * most text on these pages starts here, and callers override gravity, direction or padding as
     * they need.
     */
    TextView text(String value, int size, int color, boolean bold) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setTypeface(font(bold)); v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); v.setTextDirection(View.TEXT_DIRECTION_RTL); v.setPadding(0, toPixels(2), 0, toPixels(2)); return v; }
    Typeface font(boolean bold) {
        // Looks the bundled font up by resource name at run time; if it is absent or fails to
        // load, the activity's typeface is used, with weight 600 or 500 synthesised on API 28 and
        // later.
        int id = activity.getResources().getIdentifier(bold ? "vazirmatn_semibold" : "vazirmatn_medium", "font", activity.getPackageName());
        if (id != 0) try { return activity.getResources().getFont(id); } catch (Exception ignored) {}
        return Build.VERSION.SDK_INT >= 28 ? Typeface.create(activity.persianTypeface(), bold ? 600 : 500, false) : activity.persianTypeface();
    }
    /**
     * Layouts default to right-to-left; rows that need physical left/right order switch themselves
     * to LTR afterwards.
     */
    LinearLayout col() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return v; }
    LinearLayout row() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return v; }
    /**
     * Rounded fill with an optional 1-pixel border; a stroke colour of 0 means no border at all.
     */
    GradientDrawable roundedBackground(int fill, int radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(toPixels(radius)); if (stroke != 0) d.setStroke(1, stroke); return d; }

    /**
     * Like roundedBackground, but the border is always drawn and is one dp wide, never thinner
     * than one pixel.
     */
    GradientDrawable progressSurface(int fill, int radius, int stroke) {
        GradientDrawable d = roundedBackground(fill, radius, 0);
        d.setStroke(Math.max(1, toPixels(1)), stroke);
        return d;
    }
    /**
     * Adds a full-width child; a non-negative height is taken as dp, while -1 and -2 pass through
     * unchanged as MATCH_PARENT and WRAP_CONTENT. Every child gets a 6dp gap below it.
     */
    void add(LinearLayout parent, View child, int height) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, height >= 0 ? toPixels(height) : height); p.bottomMargin = toPixels(6); parent.addView(child, p); }
    /**
     * Adds a child that shares the row's width by weight 1, using the same height convention as
     * add().
     */
    void weight(LinearLayout parent, View child, int height) { parent.addView(child, new LinearLayout.LayoutParams(0, height >= 0 ? toPixels(height) : height, 1f)); }
    /**
     * A panel-coloured rounded card appended to parent and returned so callers can fill it.
     */
    LinearLayout card(LinearLayout parent) { LinearLayout v = col(); v.setPadding(toPixels(12), toPixels(8), toPixels(12), toPixels(4)); v.setBackground(roundedBackground(PANEL, 16, STROKE)); add(parent, v, -2); return v; }
    TextView line(LinearLayout parent, String value, int size, int color, boolean bold) { TextView v = text(value, size, color, bold); add(parent, v, -2); return v; }
    /**
     * Buttons come from the activity's dialog style with a bold font and at least a 48dp touch
     * height, then are added 46dp tall; several callers replace these layout params afterwards.
     */
    Button button(LinearLayout parent, String value, int color, Runnable action) { Button b = activity.dialogAction(value, color); b.setTypeface(font(true)); b.setMinHeight(toPixels(48)); b.setOnClickListener(x -> action.run()); add(parent, b, 46); return b; }
    /**
     * A 48dp-tall bordered text link that runs action when tapped.
     */
    TextView link(LinearLayout parent, String value, Runnable action) { TextView v = text(value, 13, MUTED, true); v.setGravity(Gravity.CENTER); v.setMinHeight(toPixels(48)); v.setBackground(roundedBackground(BG, 10, STROKE)); v.setOnClickListener(x -> action.run()); add(parent, v, 48); return v; }

    /**
     * Moves pageBody between the two hosting modes. Fixed mode puts it straight into pageHost at
     * full height so weighted children can fill the screen; scroll mode wraps it in pageScroll
     * with wrap-content height. It does nothing until page() has built the views.
     */
    void mountChallengeBody(boolean fixed) {
        if (pageHost == null || pageBody == null || pageScroll == null) return;
        // The view tree is rebuilt only when the mode changes or the host is empty; the padding
        // below is reapplied on every call.
        if (fixedChallengeBody != fixed || pageHost.getChildCount() == 0) {
            // A view can have only one parent, so pageBody is detached from the scroll view or
            // host before being added again.
            if (pageBody.getParent() instanceof ViewGroup) ((ViewGroup) pageBody.getParent()).removeView(pageBody);
            pageHost.removeAllViews();
            if (fixed) pageHost.addView(pageBody, new FrameLayout.LayoutParams(-1, -1));
            else {
                pageScroll.addView(pageBody, new FrameLayout.LayoutParams(-1, -2));
                pageHost.addView(pageScroll, new FrameLayout.LayoutParams(-1, -1));
            }
            fixedChallengeBody = fixed;
        }
        int side = toPixels(fixed ? 12 : 16);
        pageBody.setPadding(side, toPixels(fixed ? 2 : 6), side, toPixels(fixed ? 2 : 8));
    }

    /**
     * completed is successful days, currentDay the stage shown, todayCount today's passes; preview
     * stops the replay stamp from being stored, launch allows the climb replay at all, and action
     * is the map's tap handler.
     */
    void addAscent(LinearLayout parent, int completed, int currentDay, int todayCount, boolean preview, boolean launch, Runnable action) {
        // The map replays its climb once per start, day and stage combination: the seed is stored
        // in ascent_replay_stamp when the map runs consume, so later rebuilds on the same day show
        // the map at rest. Previews and a just-completed climb replay regardless, and previews
        // never store the stamp.
        String replaySeed = prefs.getLong("started_live_v1", 0L) + ":" + key(day(challengeNow())) + ":" + currentDay;
        // Reading and clearing completedAscent together makes the special replay apply to exactly
        // one build.
        boolean justCompleted = completedAscent;
        completedAscent = false;
        boolean replay = launch && (justCompleted || preview
                || !replaySeed.equals(prefs.getString("ascent_replay_stamp", "")));
        Runnable consume = !preview && launch
                ? () -> prefs.edit().putString("ascent_replay_stamp", replaySeed).apply() : null;
        // Once today's goal is met the map is given 0 as today's count, so it shows no partial
        // progress for a finished day.
        ChallengeAscentView map = new ChallengeAscentView(activity, font(true), completed, currentDay,
                todayCount >= target() ? 0 : todayCount, target(), replay, false, consume, action);
        if (justCompleted) {
            // Replay from the previous day so the newly completed stage animates.
            map.setReplayStart(Math.max(1, currentDay - 1));
        }
        activeMap = map;
        FrameLayout mapFrame = new FrameLayout(activity);
        mapFrame.addView(map, new FrameLayout.LayoutParams(-1, -1));
        // A reward earned since the last build is shown by holding the map at the completed stage
        // and, after its first non-empty layout, flying the diamonds from that stage to the
        // header; the hold is released when the flight and count-up finish.
        int deferredReward = pendingGemDelta;
        if (deferredReward > 0 && completed > 0) {
            map.setRewardHold(true);
            // Start at the completed stage while the reward flight plays.
            map.setReplayStart(Math.max(1, completed));
            // Flight coordinates are only valid after layout, hence waiting for a layout with
            // positive size, removing the listener so it fires once, and posting so positions are
            // final.
            map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right <= left || bottom <= top) return;
                    map.removeOnLayoutChangeListener(this);
                    map.post(() -> {
                        // If the page was rebuilt or closed in the meantime another map is active,
                        // and this flight is dropped.
                        if (map != activeMap || !map.isAttachedToWindow()) return;
                        flyReward(map, completed, deferredReward, () -> map.releaseRewardHold());
                    });
                }
            });
        }
        // In fixed mode the map takes all remaining height by weight; in scroll mode it gets a
        // fixed 350dp.
        int ascentHeight = fixedChallengeBody ? 0 : toPixels(350);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ascentHeight,
                fixedChallengeBody ? 1f : 0f);
        p.bottomMargin = toPixels(3);
        parent.addView(mapFrame, p);
    }
    /**
     * Ends any reward animation at once and shows the stored balance. Listeners are removed before
     * cancel so the counter's end callback does not run, and pendingGemDelta is cleared so the
     * reward is not replayed later.
     */
    void stopRewardMotion() {
        if (rewardFlight != null) { rewardFlight.cancel(); if (pageRoot != null) pageRoot.getOverlay().remove(rewardFlight); rewardFlight = null; }
        if (gemAnimator != null) { gemAnimator.removeAllListeners(); gemAnimator.cancel(); gemAnimator = null; }
        rewardAnimating = false;
        pendingGemDelta = 0;
        if (gemNumber != null) { gemNumber.setText(gemLabel(gemCount())); gemNumber.setTextColor(WHITE); gemNumber.setScaleX(1f); gemNumber.setScaleY(1f); }
    }
    /**
     * Fields are reset before the dialog closes, so the dismiss listener then sees dialog already
     * null and skips its own reset; a running reward is cut short first so the header's balance is
     * final.
     */
    void dismiss() { if (rewardAnimating) stopRewardMotion(); if (dialog != null) { Dialog closing = dialog; dialog = null; visiblePage = ""; demo = -1; previewMenu = false; closing.dismiss(); activity.setBottomNavSelected(0); refreshNav(); } }

    // Opens the shared full-screen page dialog, or reuses it and clears its
    // body when it is already showing.
    LinearLayout page(String titleText, boolean fixedChallengeBody) {
        // Reuse path: header, title and navigation stay; the body is emptied and remounted and the
        // scroll position reset. A running reward is stopped only for scrolling pages, so a fixed
        // challenge page rebuilt mid-flight keeps its animation.
        if (dialog != null && dialog.isShowing() && pageBody != null) {
            if (!fixedChallengeBody && rewardAnimating) stopRewardMotion();
            // visiblePage is set before updateHeader() posts trophyRefresh, which checks it on its
            // first run.
            visiblePage = titleText;
            pageTitle.setText(titleText);
            updateHeader(titleText);
            pageBody.removeAllViews();
            activeMap = null;
            mountChallengeBody(fixedChallengeBody);
            if (!fixedChallengeBody) pageScroll.scrollTo(0, 0);
            selectPage(fixedChallengeBody ? 2 : 1);
            pageBody.setAlpha(1f);
            return pageBody;
        }
        // The dialog gets two callbacks: the first decides whether a swipe of the given offset is
        // taken, the second acts on it. On the progress page ProgressPeriodSwipePolicy maps the
        // swipe to 3 for close, 2 for month view or 1 for week view; on other pages only a
        // negative offset is taken, and it closes.
        dialog = new SwipeNavigationDialog(activity, android.R.style.Theme_Material_NoActionBar,
                // The progress page claims swipes in both directions; other
                // pages only the closing swipe.
                offset -> "\u067e\u06cc\u0634\u0631\u0641\u062a \u0645\u0646".equals(visiblePage) || offset < 0f,
                offset -> {
                    if ("\u067e\u06cc\u0634\u0631\u0641\u062a \u0645\u0646".equals(visiblePage)) {
                        int action = ProgressPeriodSwipePolicy.action(month, offset, 0f, 1f);
                        if (action == 3) dismiss();
                        else if (action == 2) selectProgressPeriod(true);
                        else if (action == 1) selectProgressPeriod(false);
                    } else if (offset < 0f) dismiss();
                }, false);
        visiblePage = titleText;
        pageRoot = col();
        pageRoot.setBackgroundColor(BG);
        // The header is laid out left-to-right so LEFT and RIGHT gravities mean the physical
        // edges: back button on the right, gem chip on the left.
        FrameLayout header = new FrameLayout(activity);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        pageTitle = text(titleText, 22, GOLD, true);
        pageTitle.setGravity(Gravity.CENTER);
        // Keep the page title centered against the whole width, then place
        // only contained tap targets inside the reserved side slots.
        pageTitle.setPadding(toPixels(78), 0, toPixels(78), 0);
        header.addView(pageTitle, new FrameLayout.LayoutParams(-1, -1));
        pageBack = SharedPageHeader.back(activity, () -> back());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                toPixels(48), toPixels(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        backParams.rightMargin = toPixels(9);
        header.addView(pageBack, backParams);
        // Header help glyph; updateHeader(), called below and on every reuse, sets it to GONE, so
        // the visible help entry points are the buttons built by challengeHelpButton().
        pageHelp = text("\u061f", 22, MUTED, true);
        pageHelp.setGravity(Gravity.CENTER);
        pageHelp.setContentDescription("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0686\u0627\u0644\u0634");
        FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(toPixels(44), -1,
                Gravity.RIGHT);
        helpParams.rightMargin = toPixels(10);
        header.addView(pageHelp, helpParams);
        pageHelp.setVisibility("\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647".equals(titleText) ? View.VISIBLE : View.GONE);
        pageHelp.setOnClickListener(v -> showHelp());
        gemHeader = row();
        gemHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        gemHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        gemHeader.setClickable(true);
        gemHeader.setFocusable(true);
        // The header gem animates only while motion is enabled and no reward is in flight.
        headerGem = new ChallengeAscentView.GemIcon(activity, true,
                () -> activity.gentleNeonMotionEnabled() && !rewardAnimating);
        gemHeader.addView(headerGem, new LinearLayout.LayoutParams(toPixels(25), toPixels(40)));
        gemNumber = text("", 16, WHITE, true);
        // The count excludes pendingGemDelta, so a reward that has not flown yet is not shown
        // before its flight adds it.
        gemNumber.setText(gemLabel(Math.max(0, gemCount() - pendingGemDelta)));
        gemNumber.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        gemNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        gemNumber.setSingleLine(true);
        gemNumber.setIncludeFontPadding(false);
        gemNumber.setPadding(0, 0, 0, 0);
        // Auto-size from 10 to 16 in steps of 1; the final 2 is TypedValue.COMPLEX_UNIT_SP, the
        // unit used by every auto-size call in this class.
        gemNumber.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 2);
        // A fixed-size count area keeps the header chip's width stable as the
        // number grows.
        LinearLayout.LayoutParams gemTextParams = new LinearLayout.LayoutParams(
                toPixels(68), toPixels(36));
        gemTextParams.leftMargin = toPixels(1);
        gemHeader.addView(gemNumber, gemTextParams);
        gemHeader.setOnClickListener(v -> showGemInfo());
        FrameLayout.LayoutParams gemRowParams = new FrameLayout.LayoutParams(
                toPixels(99), toPixels(48), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        gemRowParams.leftMargin = toPixels(13);
        header.addView(gemHeader, gemRowParams);
        updateHeader(titleText);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, toPixels(48));
        headerParams.topMargin = toPixels(fixedChallengeBody ? 2 : 5);
        pageRoot.addView(header, headerParams);

        // One host holds either the fixed body or the scrolling body.
        ScrollView scroll = new ScrollView(activity);
        // fillViewport is off, so a short body keeps its wrap-content height inside the scroll
        // view.
        scroll.setFillViewport(false);
        LinearLayout body = col();
        pageHost = new FrameLayout(activity);
        // The host takes all the height between header and navigation by weight.
        pageRoot.addView(pageHost, new LinearLayout.LayoutParams(-1, 0, 1f));
        pageScroll = scroll;
        pageBody = body;
        // this.fixedChallengeBody is reset because the parameter of the same name shadows it; a
        // new body always starts in scroll mode, and callers such as showChallenge() switch to
        // fixed mode themselves.
        this.fixedChallengeBody = false;
        mountChallengeBody(false);

        // Slot 1 opens progress unless it is already shown, slot 2 reopens the challenge through
        // the activity unless it is already shown, and every other slot closes this dialog and
        // hands over to the activity's screens.
        pageNav = new SharedBottomNav(activity, enabled(), slot -> {
            if (slot == 1) {
                if (!"\u067e\u06cc\u0634\u0631\u0641\u062a \u0645\u0646".equals(visiblePage)) {
                    demo = -1; previewMenu = false; activity.showProgress();
                }
            } else if (slot == 2) {
                if (enabled() && !"\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647".equals(visiblePage)) {
                    dismiss(); activity.openChallengeFromNav();
                }
            } else {
                dismiss(); activity.setBottomNavSelected(slot);
                if (slot == 3) activity.showLevels();
                else if (slot == 4) activity.showMoreMenu();
            }
        });
        for (int i = 0; i < 5; i++) { pageIcons[i] = pageNav.icons[i]; pageLabels[i] = pageNav.labels[i]; }
        // When the challenge is enabled a small Ring is laid over the challenge slot; refreshNav()
        // decides whether the ring or the plain icon shows.
        if (enabled()) { pageRing = new Ring(activity, true); pageNav.setChallengeOverlay(pageRing); }
        else pageRing = null;
        // On tablets the navigation is limited to the content width computed by
        // FixedTabletViewport and centred; on phones it spans the full width.
        int navWidth = FixedTabletViewport.isTablet(activity)
                ? FixedTabletViewport.contentWidth(activity, activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels)
                : -1;
        LinearLayout.LayoutParams navParams =
                new LinearLayout.LayoutParams(navWidth, toPixels(60));
        navParams.gravity = Gravity.CENTER_HORIZONTAL;
        pageRoot.addView(pageNav, navParams);

        dialog.setContentView(pageRoot);
        // Back is handled on key-up only; returning true there stops the dialog's default close,
        // so back() can step to the previous page instead.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                back();
                return true;
            }
            return false;
        });
        // Covers closes that do not go through dismiss(); the identity check stops an older
        // dialog's close from clearing the fields of a newer one.
        dialog.setOnDismissListener(d -> {
            if (dialog == d) { dialog = null; visiblePage = ""; demo = -1; previewMenu = false; activity.setBottomNavSelected(0); }
            refreshNav();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is made full-size with system bars painted in the page colour. On API 30
            // and later content is drawn edge to edge and the root is padded by the bar and cutout
            // insets, which are consumed so children are not padded again; older versions rely on
            // fitsSystemWindows.
            window.setBackgroundDrawable(new ColorDrawable(BG));
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(BG);
            window.setNavigationBarColor(BG);
            window.getDecorView().setSystemUiVisibility(0);
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false);
                pageRoot.setOnApplyWindowInsetsListener((root, insets) -> {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsets.CONSUMED;
                });
                // requestApplyInsets() makes the listener run now, since the dialog is already
                // showing.
                pageRoot.requestApplyInsets();
            } else pageRoot.setFitsSystemWindows(true);
            window.setLayout(-1, -1);
        }
        // Navigation slot 2 is the challenge and slot 1 is progress.
        selectPage(fixedChallengeBody ? 2 : 1);
        return this.pageBody;
    }

    /**
     * Reconfigures the shared header for a title: the challenge title gets a trophy image,
     * single-line auto-sized text, asymmetric padding and the gem chip; any other title gets plain
     * fixed-size text with the chip hidden. It must run after page() has created pageTitle,
     * pageBack and pageHelp, which it reads unconditionally.
     */
    void updateHeader(String title) {
        boolean trophy = "\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647".equals(title);
        pageTitle.setTextSize(trophy ? 20 : 22);
        pageTitle.setTextColor(GOLD);
        if (trophy) {
            Drawable cup = new ChallengeTrophyDrawable(activity);
            cup.setBounds(0, 0, toPixels(30), toPixels(30));
            // Two spaces and a trailing placeholder character hold the ImageSpan; the span covers
            // only the last character, so it depends on the placeholder staying at the end of this
            // text.
            SpannableString markup = new SpannableString("\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647  \ufffc");
            markup.setSpan(new ImageSpan(cup,
                            ImageSpan.ALIGN_BASELINE),
                    markup.length() - 1, markup.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pageTitle.setText(markup);
            // Screen readers get the plain title instead of the placeholder character.
            pageTitle.setContentDescription(title);
            // Pending refreshes are removed first so repeated header updates do not start parallel
            // redraw loops.
            pageTitle.removeCallbacks(trophyRefresh);
            pageTitle.post(trophyRefresh);
        } else {
            pageTitle.removeCallbacks(trophyRefresh);
            pageTitle.setText(title);
            pageTitle.setContentDescription(null);
        }
        // Side padding reserves the back-button slot and the gem-chip slot on the challenge page
        // and stays symmetric elsewhere.
        pageTitle.setPadding(toPixels(trophy ? 113 : 78), 0, toPixels(trophy ? 60 : 78), 0);
        if (trophy) {
            pageTitle.setSingleLine(true);
            pageTitle.setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1, 2);
        } else {
            pageTitle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            pageTitle.setTextSize(22);
        }
        FrameLayout.LayoutParams back = (FrameLayout.LayoutParams) pageBack.getLayoutParams();
        back.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        back.leftMargin = 0;
        back.rightMargin = toPixels(9);
        pageBack.setLayoutParams(back);
        FrameLayout.LayoutParams help = (FrameLayout.LayoutParams) pageHelp.getLayoutParams();
        help.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        help.width = toPixels(48);
        help.height = toPixels(48);
        help.leftMargin = toPixels(10);
        help.rightMargin = 0;
        pageHelp.setLayoutParams(help);
        pageHelp.setVisibility(View.GONE);
        if (gemHeader != null) {
            // The gem chip exists only once page() has built the header.
            gemHeader.setVisibility(trophy ? View.VISIBLE : View.GONE);
            // Same pending-delta rule as in page(): the chip shows the balance minus rewards not
            // yet flown in, while its spoken description gives the full balance.
            gemNumber.setText(gemLabel(Math.max(0, gemCount() - pendingGemDelta)));
            gemNumber.setTextColor(WHITE);
            gemHeader.setContentDescription(
                    "\u0627\u0645\u062a\u06cc\u0627\u0632 \u0627\u0644\u0645\u0627\u0633\u060c "
                            + persianDigits(gemCount()));
        }
    }
    
    /**
     * Back steps: settings returns to progress; any other page outside preview closes the dialog;
     * the preview title or a preview state returns to the live challenge page.
     */
    void back() {
        if ("\u0647\u062f\u0641 \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc".equals(visiblePage)) showProgress();
        else if (!"\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0686\u0627\u0644\u0634".equals(visiblePage) && demo < 0) dismiss();
        else { demo = -1; previewMenu = false; showChallenge(); }
    }
    /**
     * True while the settings page is the visible page of a showing dialog.
     */
    boolean settingsVisible() { return dialog != null && dialog.isShowing() && "\u0647\u062f\u0641 \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc".equals(visiblePage); }

    /**
     * Keeps the activity's navigation, this dialog's navigation and both rings in step with the
     * page shown.
     */
    void selectPage(int active) { activity.setBottomNavSelected(active); if (pageNav != null) pageNav.select(active); refreshNav(); }
    /**
     * Animates a child's show or hide inside parent with bounds and fade transitions over 240 ms;
     * the delayed transition has to begin before the visibility change so the change is captured.
     */
    void expand(LinearLayout parent, View child, boolean open) { TransitionSet s = new TransitionSet(); s.addTransition(new ChangeBounds()); s.addTransition(new Fade()); s.setDuration(240); s.setInterpolator(new DecelerateInterpolator()); TransitionManager.beginDelayedTransition(parent, s); child.setVisibility(open ? View.VISIBLE : View.GONE); }

    /**
     * Builds the progress page: streak line, week/month switch, the chart or calendar panel, two
     * totals and links. On screens at least 480dp tall the body is fixed and the chart panel fills
     * the spare height; shorter screens scroll with fixed heights.
     */
    void showProgress() {
        // page() clears the body and mounts scroll mode; the mount call below then picks the mode
        // from screen height, which renderCalendar() later reads back through fixedChallengeBody.
        LinearLayout body = page("\u067e\u06cc\u0634\u0631\u0641\u062a \u0645\u0646", false);
        int screenHeightDp = activity.getResources().getConfiguration().screenHeightDp;
        boolean tallScreen = screenHeightDp >= 480;
        mountChallengeBody(tallScreen);
        // Without a study plan only a notice is shown, since every chart and total below reads
        // activity.studyPlan.
        if (activity.studyPlan == null) { line(body, "\u0647\u0646\u0648\u0632 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062a\u0645\u0631\u06cc\u0646 \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", 15, MUTED, false); return; }

        // Streak: consecutive active days, counting back from today (or
        // yesterday when today has no activity yet).
        Calendar today = day(challengeNow());
        Calendar start = (Calendar) today.clone(); if (!active(start)) start.add(Calendar.DAY_OF_YEAR, -1);
        int streak = 0;
        // Counts consecutive active days backwards, capped at 3650 iterations. Example: active
        // today, yesterday and two days ago but not three days ago gives 3; if today is inactive
        // the count starts from yesterday, so an unfinished today does not break the streak.
        for (int i = 0; i < 3650 && active(start); i++, streak++) start.add(Calendar.DAY_OF_YEAR, -1);

        TextView streakValue = text(streak == 0 ? "\u0627\u0645\u0631\u0648\u0632 \u0627\u0648\u0644\u06cc\u0646 \u0642\u062f\u0645 \u0631\u0627 \u0628\u0631\u062f\u0627\u0631" : persianDigits(streak) + " \u0631\u0648\u0632 \u0645\u062a\u0648\u0627\u0644\u06cc \u062a\u0645\u0631\u06cc\u0646 \u062f\u0627\u0634\u062a\u06cc", 16, GOLD, true);
        streakValue.setGravity(Gravity.CENTER); streakValue.setSingleLine(true); streakValue.setIncludeFontPadding(false); streakValue.setPadding(0, 0, 0, 0);
        body.addView(streakValue, new LinearLayout.LayoutParams(-1, toPixels(25)));

        LinearLayout segment = row(); segment.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // In the week initializer month still means the field, because the local Button of the
        // same name is declared after it; from here on the field has to be written this.month.
        Button week = activity.dialogAction("\u0647\u0641\u062a\u0647", month ? BG : PANEL), month = activity.dialogAction("\u0645\u0627\u0647", this.month ? PANEL : BG);
        // Keeps CYAN's colour channels and replaces its alpha with 0x26, about 15% opacity, for
        // the selected segment's fill; & binds tighter than |, so no parentheses are needed.
        int cyanTint = CYAN & 0x00ffffff | 0x26000000;
        week.setTextColor(this.month ? MUTED : CYAN); month.setTextColor(this.month ? CYAN : MUTED);
        // Inactive is border-only with no fill; active gets a faint cyan fill.
        boolean weekSelected = !this.month;
        week.setBackground(progressSurface(weekSelected ? cyanTint : 0x00000000, 10,
                weekSelected ? CYAN : STROKE));
        month.setBackground(progressSurface(this.month ? cyanTint : 0x00000000, 10,
                this.month ? CYAN : STROKE));
        LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(0, toPixels(44), 1f);
        weekParams.setMarginEnd(toPixels(3));
        segment.addView(week, weekParams);
        LinearLayout.LayoutParams monthParams = new LinearLayout.LayoutParams(0, toPixels(44), 1f);
        monthParams.setMarginStart(toPixels(3));
        segment.addView(month, monthParams);
        week.setOnClickListener(x -> selectProgressPeriod(false));
        month.setOnClickListener(x -> selectProgressPeriod(true));
        add(body, segment, 44);

        // The chart panel takes the remaining height on tall screens and wraps its content
        // otherwise.
        LinearLayout chartPanel = col();
        LinearLayout.LayoutParams chartPanelParams = new LinearLayout.LayoutParams(-1,
                tallScreen ? 0 : -2, tallScreen ? 1f : 0f);
        chartPanelParams.bottomMargin = toPixels(4);
        body.addView(chartPanel, chartPanelParams);
        chartPanel.setBackground(progressSurface(PANEL, 16, STROKE));
        chartPanel.setPadding(toPixels(10), toPixels(5), toPixels(10), toPixels(3));
        TextView detail = line(chartPanel, "", 12, MUTED, false);
        detail.setGravity(Gravity.CENTER); detail.setPadding(0, 0, 0, 0);
        // Week mode: one bar per day of the plan's current week, scaled against the largest active
        // or goal minutes of the week; the maximum starts at 1 so the divisions below never divide
        // by zero.
        if (!this.month) {
            StudyPlanEngine.WeekSnapshot snapshot = activity.studyPlan.currentWeek();
            line(chartPanel, persianDigits(snapshot.activeMinutes) + " \u062f\u0642\u06cc\u0642\u0647 \u062a\u0645\u0631\u06cc\u0646 \u062f\u0631 \u0627\u06cc\u0646 \u0647\u0641\u062a\u0647", 16, MUTED, true);
            int maxMinutes = 1;
            for (StudyPlanEngine.DaySnapshot day : snapshot.days) maxMinutes = Math.max(maxMinutes, Math.max(day.activeMinutes, day.goalMinutes));
            LinearLayout chart = row(); chart.setGravity(Gravity.BOTTOM); chart.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // Indices run 6 down to 0 in a left-to-right row, so index 0 ends up rightmost to
            // match right-to-left reading; the day-name array is indexed the same way as
            // snapshot.days.
            for (int i = 6; i >= 0; i--) {
                StudyPlanEngine.DaySnapshot dayData = snapshot.days[i]; String dayName = PlannerScheduler.PERSIAN_DAY_NAMES[i];
                // Days starting after today's midnight are future: they get a dash, a flat
                // stroke-coloured bar and no activity details.
                boolean future = dayData.dayStart > today.getTimeInMillis();
                LinearLayout barColumn = col(); barColumn.setGravity(Gravity.CENTER_HORIZONTAL);
                int chartMax = maxMinutes;
                LinearLayout area = new LinearLayout(activity) {
                    final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
                    @Override protected void dispatchDraw(Canvas canvas) {
                        super.dispatchDraw(canvas);
                        if (dayData.goalMinutes <= 0) return;
                        dash.setColor(MUTED); dash.setStrokeWidth(Math.max(1, toPixels(1)));
                        dash.setPathEffect(new DashPathEffect(new float[]{toPixels(4), toPixels(3)}, 0));
                        float y = getHeight() - (Math.max(0, getHeight() - toPixels(24)) * dayData.goalMinutes / (float) chartMax);
                        canvas.drawLine(0, y, getWidth(), y, dash);
                    }
                };
                area.setOrientation(LinearLayout.VERTICAL); area.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // A reached day with zero minutes may still have activity.
                String amount = future ? "\u2014" : dayData.activeMinutes == 0 && active(day(dayData.dayStart))
                        ? "\u06a9\u0645\u062a\u0631 \u0627\u0632 \u06f1" : persianDigits(dayData.activeMinutes);
                TextView value = text(amount, 11, MUTED, false); value.setGravity(Gravity.CENTER);
                value.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 2);
                value.setPadding(0, 0, 0, 0);
                area.addView(value, new LinearLayout.LayoutParams(-1, toPixels(20)));
                View bar = new View(activity);
                // Gold marks a day whose goal was met, cyan any other reached day, and the stroke
                // colour a future day.
                bar.setBackground(roundedBackground(future ? STROKE : dayData.goalMinutes > 0 && dayData.activeMinutes >= dayData.goalMinutes ? GOLD : CYAN, 5, 0));
                area.addView(bar, new LinearLayout.LayoutParams(toPixels(24), toPixels(3)));
                // Bar height is set after each layout from the area's height minus 24dp: available
                // × minutes / max, at least 3dp. Example: 150 pixels available and 45 of 60
                // minutes give 112.5, rounded to 113. The height is only written when it changes,
                // which keeps the layout listener from looping.
                area.addOnLayoutChangeListener((bounds, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int available = Math.max(0, bottom - top - toPixels(24));
                    int height = future ? toPixels(3) : Math.max(toPixels(3), Math.round((float) (available * dayData.activeMinutes) / chartMax));
                    if (bar.getLayoutParams().height != height) { bar.getLayoutParams().height = height; bar.requestLayout(); }
                });
                barColumn.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
                TextView day = text(dayName.substring(0, 1), 12, MUTED, false); day.setGravity(Gravity.CENTER); day.setPadding(0, 0, 0, 0); barColumn.addView(day, new LinearLayout.LayoutParams(-1, toPixels(24)));
                barColumn.setContentDescription(dayName + (future ? " \u0647\u0646\u0648\u0632 \u0646\u0631\u0633\u06cc\u062f\u0647" : " " + minuteLabel(day(dayData.dayStart), dayData.activeMinutes) + " \u062f\u0642\u06cc\u0642\u0647"));
                // Tapping a day puts its minutes and its count of speaking flags from the learning
                // store into the detail line above the chart.
                barColumn.setOnClickListener(x -> detail.setText(dayName + " \u2014 " + (future ? "\u0647\u0646\u0648\u0632 \u0646\u0631\u0633\u06cc\u062f\u0647" : minuteLabel(day(dayData.dayStart), dayData.activeMinutes) + " \u062f\u0642\u06cc\u0642\u0647 \u062a\u0645\u0631\u06cc\u0646\u060c " + persianDigits(progressSpeaking(day(dayData.dayStart))) + " \u062c\u0645\u0644\u0647 \u06af\u0641\u062a\u0627\u0631\u06cc \u0645\u062a\u0645\u0627\u06cc\u0632")));
                chart.addView(barColumn, new LinearLayout.LayoutParams(0, -1, 1f));
            }
            // Tall screens let the chart stretch by weight; short screens give it 150dp.
            chartPanel.addView(chart, new LinearLayout.LayoutParams(-1, tallScreen ? 0 : toPixels(150),
                    tallScreen ? 1f : 0f));
            detail.setText("\u0628\u0631\u0627\u06cc \u062c\u0632\u06cc\u06cc\u0627\u062a\u060c \u06cc\u06a9 \u0631\u0648\u0632 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646");
        } else {
            // Month mode hands the panel and the detail line to renderCalendar().
            renderCalendar(chartPanel, detail, today);
        }

        // Vocabulary passed to the practice total is 50 sentences per lesson of the plan and never
        // below 500; for example 12 lessons give 600 and 6 lessons still give 500.
        int vocabulary = Math.max(500, ContentPackManager.maxLessonForPlan(activity) * VoicePackPolicy.SENTENCES_PER_LESSON);
        LinearLayout metrics = row(); metrics.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); metrics.setGravity(Gravity.CENTER);
        progressMetric(metrics, persianDigits(activity.coach.practicedTotal(vocabulary)), "\u06a9\u0644 \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc \u062a\u0645\u0631\u06cc\u0646\u200c\u0634\u062f\u0647");

        progressMetric(metrics, persianDigits(activity.studyPlan.totalActiveLearningMinutes()), "\u06a9\u0644 \u062f\u0642\u06cc\u0642\u0647\u200c\u0647\u0627\u06cc \u062a\u0645\u0631\u06cc\u0646");

        add(body, metrics, -2);
        LinearLayout settingsRows = card(body);
        settingsRows.setBackground(progressSurface(PANEL, 16, STROKE));
        settingsRows.setPadding(toPixels(8), toPixels(2), toPixels(8), toPixels(2));
        // The detailed-progress link leaves this dialog open, while the plan link closes it first.
        menuRow(settingsRows, "\u067e\u06cc\u0634\u0631\u0641\u062a \u062a\u0641\u0635\u06cc\u0644\u06cc", () -> activity.showLegacyProgress(), true);
        menuRow(settingsRows, "\u0628\u0631\u0646\u0627\u0645\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc", () -> { dismiss(); activity.showLegacyPlan(); }, true);
        menuRow(settingsRows, "\u0647\u062f\u0641 \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc", () -> showSettings(), false);
    }
    /**
     * Switches period only while the progress page is showing and the mode really changes; the
     * whole page is rebuilt for the new mode.
     */
    void selectProgressPeriod(boolean monthMode) {
        if ("\u067e\u06cc\u0634\u0631\u0641\u062a \u0645\u0646".equals(visiblePage) && month != monthMode) { month = monthMode; showProgress(); }
    }
    /**
     * One equal-width summary tile: a large auto-sized number over a one-line caption.
     */
    void progressMetric(LinearLayout parent, String number, String label) { LinearLayout v = col(); v.setGravity(Gravity.CENTER); v.setPadding(toPixels(5), toPixels(3), toPixels(5), toPixels(3)); v.setBackground(progressSurface(PANEL, 12, STROKE)); TextView value = text(number, 23, GOLD, true); value.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); value.setIncludeFontPadding(false); value.setPadding(0,0,0,0); value.setSingleLine(true); value.setAutoSizeTextTypeUniformWithConfiguration(15, 23, 1, 2); v.addView(value, new LinearLayout.LayoutParams(-1, toPixels(28))); TextView desc = text(label, 12, MUTED, false); desc.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); desc.setPadding(0,0,0,0); desc.setIncludeFontPadding(false); desc.setSingleLine(true); desc.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2); v.addView(desc, new LinearLayout.LayoutParams(-1, toPixels(22))); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f); p.setMargins(toPixels(3), 0, toPixels(3), 0); parent.addView(v, p); }
    /**
     * A tappable 44dp row with a text and a chevron, optionally followed by a 1dp divider; the
     * row's content description is its text so it reads as one item.
     */
    void menuRow(LinearLayout parent, String value, Runnable action, boolean separator) { LinearLayout r = row(); r.setPadding(toPixels(8), 0, toPixels(8), 0); weight(r, text(value, 15, WHITE, true), 44); TextView chevron = text("\u2039", 23, MUTED, false); chevron.setGravity(Gravity.CENTER); r.addView(chevron, new LinearLayout.LayoutParams(toPixels(26), toPixels(44))); parent.addView(r, new LinearLayout.LayoutParams(-1, toPixels(44))); r.setContentDescription(value); r.setOnClickListener(x -> action.run()); if (separator) { View s = new View(activity); s.setBackgroundColor(STROKE); parent.addView(s, new LinearLayout.LayoutParams(-1, toPixels(1))); } }

    /**
     * Month view: a toolbar with the month title and a calendar-system toggle, then a grid rebuilt
     * by render for the month containing today in the chosen system. Each cell marks active days
     * up to today, outlines today, and writes the day's minutes to detail when tapped.
     */
    void renderCalendar(LinearLayout parent, TextView detail, Calendar today) {
        LinearLayout toolbar = row(); TextView title = text("", 14, GOLD, true); weight(toolbar, title, 30);
        Button mode = activity.dialogAction(persianCalendar ? "\u0634\u0645\u0633\u06cc" : "\u0645\u06cc\u0644\u0627\u062f\u06cc", BG); mode.setTextSize(12);
        mode.setBackground(progressSurface(BG, 10, STROKE)); mode.setContentDescription("\u062a\u063a\u06cc\u06cc\u0631 \u0646\u0648\u0639 \u062a\u0642\u0648\u06cc\u0645");
        toolbar.addView(mode, new LinearLayout.LayoutParams(toPixels(74), toPixels(30)));
        add(parent, toolbar, 30);

        LinearLayout calendar = col();
        calendar.setGravity(Gravity.CENTER_VERTICAL);
        // Whether the calendar stretches depends on the mount mode showProgress() chose from
        // screen height.
        parent.addView(calendar, new LinearLayout.LayoutParams(-1,
                fixedChallengeBody ? 0 : -2, fixedChallengeBody ? 1f : 0f));
        // render rebuilds the grid from scratch, so the toggle can rerun it in place without
        // rebuilding the page.
        Runnable render = () -> {
            calendar.removeAllViews();
            // ICU supplies the month, its length and the weekday of its first day in the Persian
            // or Gregorian system; the cells themselves are built as java.util.Calendar dates
            // offset from the first day's local midnight.
            android.icu.util.Calendar icuCalendar = android.icu.util.Calendar.getInstance(TimeZone.getDefault(),
                    new ULocale(persianCalendar ? "fa_IR@calendar=persian" : "en_US@calendar=gregorian"));
            icuCalendar.setTimeInMillis(today.getTimeInMillis());
            int year = icuCalendar.get(android.icu.util.Calendar.YEAR), month = icuCalendar.get(android.icu.util.Calendar.MONTH);
            icuCalendar.set(android.icu.util.Calendar.DAY_OF_MONTH, 1);
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so % 7 turns Saturday into column 0
            // and Friday into 6: weeks start on Saturday.
            int length = icuCalendar.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH), firstIndex = icuCalendar.get(android.icu.util.Calendar.DAY_OF_WEEK) % 7;
            Calendar firstOfMonth = day(icuCalendar.getTimeInMillis());
            String[] persianNames = {"\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
                    "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f",
                    "\u062a\u06cc\u0631", "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u06cc\u0648\u0631",
                    "\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc",
                    "\u0628\u0647\u0645\u0646", "\u0627\u0633\u0641\u0646\u062f"};
            String[] gregorianNames = {"\u0698\u0627\u0646\u0648\u06cc\u0647", "\u0641\u0648\u0631\u06cc\u0647",
                    "\u0645\u0627\u0631\u0633", "\u0622\u0648\u0631\u06cc\u0644", "\u0645\u0647",
                    "\u0698\u0648\u0626\u0646", "\u0698\u0648\u0626\u06cc\u0647", "\u0627\u0648\u062a",
                    "\u0633\u067e\u062a\u0627\u0645\u0628\u0631", "\u0627\u06a9\u062a\u0628\u0631",
                    "\u0646\u0648\u0627\u0645\u0628\u0631", "\u062f\u0633\u0627\u0645\u0628\u0631"};
            // MONTH is zero-based in both systems, matching the order of the two name arrays.
            title.setText((persianCalendar ? persianNames[month] : gregorianNames[month]) + " " + persianDigits(year));
            mode.setText(persianCalendar ? "\u0634\u0645\u0633\u06cc" : "\u0645\u06cc\u0644\u0627\u062f\u06cc");
            // Active days this month, counting only days up to today.
            int used = 0; for (int i = 0; i < length; i++) { Calendar c = (Calendar) firstOfMonth.clone(); c.add(Calendar.DAY_OF_YEAR, i); if (!c.after(today) && active(c)) used++; }
            detail.setText(persianDigits(used) + " \u0631\u0648\u0632 \u0641\u0639\u0627\u0644 \u062f\u0631 \u0627\u06cc\u0646 \u0645\u0627\u0647 \u00b7 \u0628\u0631\u0627\u06cc \u062c\u0632\u06cc\u06cc\u0627\u062a\u060c \u06cc\u06a9 \u0631\u0648\u0632 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646");
            LinearLayout weekHeader = row(); weekHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); for (int i = 6; i >= 0; i--) { TextView c = text(PlannerScheduler.PERSIAN_DAY_NAMES[i].substring(0, 1), 11, MUTED, true); c.setGravity(Gravity.CENTER); weight(weekHeader, c, 24); } add(calendar, weekHeader, 24);
            // Six-week months and short screens get shorter rows so the whole
            // month stays visible.
            int weeks = (firstIndex + length + 6) / 7;
            // weeks is the number of rows, rounded up. Example: a 31-day month starting on Friday
            // (index 6) needs (6 + 31 + 6) / 7 = 6 rows, so cells shrink to 36dp, or 30dp on
            // screens under 700dp tall.
            int cellHeight = weeks == 6 ? 36 : 42;
            if (activity.getResources().getConfiguration().screenHeightDp < 700) cellHeight = weeks == 6 ? 30 : 34;
            for (int week = 0; week < weeks; week++) {
                LinearLayout weekRow = row(); weekRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                // Slots run 6 down to 0 in a left-to-right row, so slot 0 is rightmost; number is
                // the day of month for the cell and falls outside 1..length for leading and
                // trailing blanks. Example: with firstIndex 3, week 0 slot 3 holds day 1 and slots
                // 0 to 2 stay empty.
                for (int slot = 6; slot >= 0; slot--) {
                    int number = week * 7 + slot - firstIndex + 1;
                    TextView cell = text("", 13, MUTED, true); cell.setGravity(Gravity.CENTER); cell.setPadding(0, 0, 0, 0);
                    if (number >= 1 && number <= length) {
                        // Adding DAY_OF_YEAR from the first day rolls over month and year ends, so
                        // each cell gets its matching civil day.
                        Calendar c = (Calendar) firstOfMonth.clone(); c.add(Calendar.DAY_OF_YEAR, number - 1); boolean active = !c.after(today) && active(c); boolean future = c.after(today);
                        cell.setText(persianDigits(number) + (active && !future ? " \u2713" : "")); cell.setTextColor(future ? MUTED : active ? WHITE : MUTED);
                        cell.setBackground(roundedBackground(active && !future ? GREEN : BG, 8, c.equals(today) ? CYAN : STROKE));
                        cell.setContentDescription(persianDigits(number) + " " + (active ? "\u0631\u0648\u0632 \u0641\u0639\u0627\u0644" : "")); cell.setOnClickListener(x -> {
                            detail.setText(persianDigits(number) + " \u2014 " + (future ? "\u0647\u0646\u0648\u0632 \u0646\u0631\u0633\u06cc\u062f\u0647" : minuteLabel(c, activity.studyPlan.snapshotFor(c, true).activeMinutes) + " \u062f\u0642\u06cc\u0642\u0647 \u062a\u0645\u0631\u06cc\u0646"));
                        });
                    }
                    // In fixed mode rows and cells stretch by weight to fill the panel; otherwise
                    // they use the computed dp height.
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
                            fixedChallengeBody ? -1 : toPixels(cellHeight), 1f);
                    cellParams.setMargins(toPixels(1), 0, toPixels(1), 0);
                    weekRow.addView(cell, cellParams);
                }
                LinearLayout.LayoutParams weekRowParams = new LinearLayout.LayoutParams(-1,
                        fixedChallengeBody ? 0 : toPixels(cellHeight), fixedChallengeBody ? 1f : 0f);
                weekRowParams.bottomMargin = toPixels(2);
                calendar.addView(weekRow, weekRowParams);
            }
        };
        mode.setOnClickListener(x -> { // Only the displayed calendar system changes; the choice is remembered.
            persianCalendar = !persianCalendar; prefs.edit().putBoolean("calendar_persian", persianCalendar).apply(); render.run(); });
        render.run();
    }
    /**
     * Counts a day's completed speaking items in the learning store: keys starting
     * day_<key>_speaking_done_ with a true value.
     */
    int progressSpeaking(Calendar day) { int n = 0; String prefix = "day_" + key(day) + "_speaking_done_"; for (Map.Entry<String, ?> e : learning.getAll().entrySet()) if (e.getKey().startsWith(prefix) && Boolean.TRUE.equals(e.getValue())) n++; return n; }
    /**
     * Zero minutes on an active day get a special label rather than zero, since another activity
     * counter shows the day was used.
     */
    String minuteLabel(Calendar day, int minutes) { return minutes == 0 && active(day) ? "\u06a9\u0645\u062a\u0631 \u0627\u0632 \u06f1" : persianDigits(minutes); }
    /**
     * A day counts as active when any activity measure in the plan's snapshot is above zero, not
     * only minutes.
     */
    boolean active(Calendar day) { StudyPlanEngine.DaySnapshot s = activity.studyPlan.snapshotFor(day, true); return s.activeMinutes > 0 || s.speaking > 0 || s.listening > 0 || s.review > 0 || s.shadowing > 0 || s.dictation > 0; }

    /**
     * Settings page: a card of three links into the activity's goal, planner and weekly review
     * screens.
     */
    void showSettings() {
        LinearLayout body = card(page("\u0647\u062f\u0641 \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc", false));
        menuRow(body, "\u0647\u062f\u0641 \u0632\u0645\u0627\u0646\u06cc \u0631\u0648\u0632\u0627\u0646\u0647", () -> activity.showCustomDailyGoalDialog(), true);
        menuRow(body, "\u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0641\u062a\u06af\u06cc \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc\u200c\u0647\u0627", () -> activity.showWeeklyPlanner(), true); menuRow(body, "\u06af\u0632\u0627\u0631\u0634 \u0647\u0641\u062a\u06af\u06cc", () -> activity.showWeeklyReview(), false);
    }

    /**
     * Marks the next build as following a completed climb, so addAscent() replays from the day
     * before.
     */
    void showCompletedAscent() { completedAscent = true; showChallenge(); }

    /**
     * Rebuilds the challenge page from realState() and chooses one of four layouts: not joined,
     * climbing, failed, or all days done. The reward delta pending at entry is captured first,
     * because addAscent() and flyReward() consume pendingGemDelta.
     */
    void showChallenge() {
        if (!enabled()) return; demo = -1;
        // Log page entry only on a fresh entry, not when an open challenge
        // page is rebuilt.
        if (dialog == null || !dialog.isShowing() || !"\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647".equals(visiblePage)) {
            // challenge_opened has no once-only suffix, so every fresh entry is sent.
            event("challenge_opened");
        }
        previewMenu = false;
        // page() runs after the log check because it changes visiblePage.
        LinearLayout body = page("\u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647", true);
        int displayDelta = pendingGemDelta;
        // real gives successes, absences, today's passes, the expired flag and the absence count
        // again; grace is the copy that may be zeroed on day one.
        int[] real = realState(); int success = real[0], absences = real[1], today = real[2]; boolean started = joined(), failed = real[3] != 0; int grace = real[4];
        boolean previewing = demo >= 0;

        // Not joined yet: an introduction and the start button.
        if (!started) {
            // The map is shown at day 1 without launch replay or a tap action.
            mountChallengeBody(true);
            LinearLayout guide = col(); guide.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
            guide.setBackground(PremiumUi.surface(activity, 0xff10416e, 0xff061a35, 0xff2385bb, 15));
            LinearLayout titleRow = row(); titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(new View(activity), new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
            TextView title = text("\u0686\u0627\u0644\u0634\u200c\u0647\u0627 \u0645\u0627 \u0631\u0627 \u0631\u0634\u062f \u0645\u06cc\u200c\u062f\u0647\u0646\u062f", 21, GOLD, true);
            title.setGravity(Gravity.CENTER);
            titleRow.addView(title, new LinearLayout.LayoutParams(0, -1, 1f));
            titleRow.addView(challengeHelpButton(), new LinearLayout.LayoutParams(
                    toPixels(48), toPixels(48)));
            guide.addView(titleRow, new LinearLayout.LayoutParams(-1, toPixels(48)));
            title.setIncludeFontPadding(false); title.setSingleLine(true);
            title.setAutoSizeTextTypeUniformWithConfiguration(14, 21, 1, 2);
            TextView rule = center(guide, "\u0631\u0627\u0632 \u0645\u0648\u0641\u0642\u06cc\u062a: \u062a\u0645\u0631\u06cc\u0646 \u0647\u0631 \u0631\u0648\u0632\u0647\u060c \u0628\u0627 \u0627\u0633\u062a\u0645\u0631\u0627\u0631.", 15, WHITE, true); rule.setPadding(0, toPixels(3), 0, toPixels(3));
            rule.setIncludeFontPadding(false);
            LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, -2);
            ruleParams.topMargin = toPixels(10); ruleParams.bottomMargin = toPixels(8);
            body.addView(guide, ruleParams);
            // In a preview the start button only moves to preview state 1; otherwise it starts the
            // climb, logs the tap and join events, updates the navigation and goes straight into
            // the first day's practice.
            addAscent(body, 0, 1, 0, previewing, false, null);
            Button action = button(body, "\u0634\u0631\u0648\u0639 \u0686\u0627\u0644\u0634", PANEL, () -> {
                if (previewing) { demo = 1; refreshNav(); showChallenge(); return; }
                beginChallenge(false); event("challenge_start_tapped"); event("challenge_joined");
                refreshNav(); launchCurrentStage(false);
            });
            // PremiumUi restyles the button; its layout params are then replaced to centre it at
            // 180 by 52dp.
            PremiumUi.challengeButton(activity, action);
            LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) action.getLayoutParams();
            actionParams.width = toPixels(180); actionParams.height = toPixels(52); actionParams.gravity = Gravity.CENTER_HORIZONTAL; actionParams.topMargin = toPixels(3); actionParams.bottomMargin = toPixels(12);
            action.setLayoutParams(actionParams);
            return;
        }
        if (!failed && success < DAYS) {
            if (!previewing && firstCalendarDay()) grace = 0; // the first day has no absences yet
            // Once today's goal is met, the header shows the completed day
            // rather than the next one.
            int ascentStage = Math.min(DAYS, Math.max(1, success + 1));
            int displayStage = ascentStage;
            mountChallengeBody(true);
            // Example: three earlier successes and 20 passes today make success 4, since realState
            // already counts today; the map climbs toward stage 5 while the heading says day 4.
            if (!oneSentenceQa() && today >= target()) displayStage = Math.max(1, success);
            // The heading is the day counter with the success count appended in a smaller muted
            // span.
            String current = "\u0631\u0648\u0632 " + persianDigits(displayStage) + " \u0627\u0632 \u06f2\u06f1";
            String completed = " (" + persianDigits(success) + " \u0631\u0648\u0632 \u0645\u0648\u0641\u0642)";
            SpannableString progressText = new SpannableString(current + completed);
            progressText.setSpan(new ForegroundColorSpan(MUTED), current.length(), progressText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setSpan(new RelativeSizeSpan(0.72f), current.length(), progressText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView progress = text("", 21, GOLD, true);
            progress.setText(progressText); progress.setGravity(Gravity.CENTER);
            progress.setSingleLine(true); progress.setIncludeFontPadding(false);
            progress.setPadding(0, 0, 0, 0);
            progress.setAutoSizeTextTypeUniformWithConfiguration(14, 21, 1, 2);
            LinearLayout titleRow = row();
            titleRow.addView(new View(activity), new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
            titleRow.addView(progress, new LinearLayout.LayoutParams(0, toPixels(40), 1f));
            titleRow.addView(challengeHelpButton(), new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
            LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(-1, toPixels(48));
            titleRowParams.topMargin = 0;
            titleRowParams.bottomMargin = 0;
            if (oneSentenceQa()) body.addView(titleRow, titleRowParams);

            LinearLayout makeupRow = row();
            makeupRow.setGravity(Gravity.CENTER);
            // The shield is cyan while fewer than three absences are used; the label shows how
            // many remain, never below zero, so two absences leave 1.
            GraceMark makeupMark = new GraceMark(activity, grace < 3);
            makeupRow.addView(makeupMark, new LinearLayout.LayoutParams(
                    toPixels(25), toPixels(27)));
            TextView makeup = text(
                    "\u0641\u0631\u0635\u062a \u063a\u06cc\u0628\u062a \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647: " + persianDigits(Math.max(0, 3 - grace)),
                    13, MUTED, true);
            makeup.setPadding(toPixels(4), 0, toPixels(4), 0);
            makeupRow.addView(makeup, new LinearLayout.LayoutParams(-2, toPixels(34)));
            makeupRow.setBackground(roundedBackground(BG, 10, STROKE));
            LinearLayout.LayoutParams makeupRowParams = new LinearLayout.LayoutParams(
                    -2, toPixels(34));
            makeupRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            makeupRowParams.bottomMargin = toPixels(3);
            // titleRow is emptied so progress can be moved into the status row below, since a view
            // cannot sit in two parents.
            titleRow.removeAllViews();

            // The status row: day counter over the absence allowance, with help.
            LinearLayout statusRow = row();
            statusRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            statusRow.addView(new View(activity), new LinearLayout.LayoutParams(
                    toPixels(48), toPixels(48)));
            LinearLayout statusText = col();
            statusText.setGravity(Gravity.CENTER);
            // The counter and the absence row stack in a centred column between an empty 48dp slot
            // and the help button, which keeps the text centred.
            statusText.addView(progress, new LinearLayout.LayoutParams(-1, toPixels(30)));
            makeup.setIncludeFontPadding(false);
            makeup.setPadding(toPixels(4), 0, toPixels(4), 0);
            makeup.getLayoutParams().height = toPixels(28);
            makeupMark.getLayoutParams().height = toPixels(24);
            LinearLayout.LayoutParams makeupParams = new LinearLayout.LayoutParams(-2, toPixels(28));
            makeupParams.gravity = Gravity.CENTER_HORIZONTAL;
            statusText.addView(makeupRow, makeupParams);
            statusRow.addView(statusText, new LinearLayout.LayoutParams(
                    0, toPixels(60), 1f));
            statusRow.addView(challengeHelpButton(), new LinearLayout.LayoutParams(
                    toPixels(48), toPixels(48)));
            body.addView(statusRow, new LinearLayout.LayoutParams(-1, toPixels(60)));
            makeupRow.setContentDescription(makeup.getText());
            makeupRow.setOnClickListener(v -> showHelp());
            // The map and the main button both call launchCurrentStage(); the map gets no tap
            // action once today's goal is met.
            Runnable launchStageAction = () -> launchCurrentStage(previewing);
            addAscent(body, success, ascentStage, today, previewing, true,
                    today >= target() && !oneSentenceQa() ? null : launchStageAction);

            // Today's count is capped at the target for display, so 23 passes read as 20 of 20.
            int doneToday = Math.min(target(), today);
            LinearLayout progressRow = row();
            progressRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            progressRow.setGravity(Gravity.CENTER);
            progressRow.setPadding(toPixels(4), 0, toPixels(4), 0);
            TextView todayProgress = text(
                    persianDigits(doneToday) + " \u0627\u0632 " + persianDigits(target()) + " \u062c\u0645\u0644\u0647",
                    13, WHITE, true);
            todayProgress.setGravity(Gravity.CENTER);
            todayProgress.setTextDirection(View.TEXT_DIRECTION_RTL);
            todayProgress.setSingleLine(true);
            todayProgress.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2);
            weight(progressRow, todayProgress, 48);
            Button stageButton = activity.dialogAction(
                    today >= target()
                            ? (oneSentenceQa() ? "\u067e\u0644\u0647 \u0628\u0639\u062f\u06cc" : "\u0686\u0627\u0644\u0634 \u0627\u0645\u0631\u0648\u0632 \u062a\u06a9\u0645\u06cc\u0644 \u0634\u062f")
                            : "\u0627\u062f\u0627\u0645\u0647 \u0686\u0627\u0644\u0634",
                    PANEL);
            // The button works only while the climb has started and today's goal is open; a start
            // scheduled for tomorrow replaces its text.
            stageButton.setEnabled(!awaitingNextDay() && (today < target() || oneSentenceQa()));
            if (awaitingNextDay()) stageButton.setText("\u0627\u0632 \u0641\u0631\u062f\u0627 \u0634\u0631\u0648\u0639 \u06a9\u0646");
            stageButton.setTypeface(font(true));
            stageButton.setTextSize(16);
            stageButton.setMinHeight(toPixels(48));
            stageButton.setPadding(toPixels(8), 0, toPixels(8), 0);
            stageButton.setOnClickListener(x -> launchStageAction.run());
            PremiumUi.challengeButton(activity, stageButton);
            // After today's goal the completion button shares its row with the
            // bonus entry.
            if (!previewing && today >= target() && bonusEligible()) addBonusBar(body, stageButton);
            else {
                // The empty weighted view after the 180dp button balances the weighted counter on
                // the other side, centring the button.
                progressRow.addView(stageButton, new LinearLayout.LayoutParams(toPixels(180), toPixels(52)));
                weight(progressRow, new View(activity), 48);
                LinearLayout.LayoutParams progressRowParams = new LinearLayout.LayoutParams(-1, toPixels(54));
                progressRowParams.topMargin = toPixels(3);
                progressRowParams.bottomMargin = toPixels(12);
                body.addView(progressRow, progressRowParams);
            }
            return;
        }

        // Failed climb: a summary and a restart that begins a new attempt, leaving the old ledger
        // under its previous attempt prefix.
        if (failed) {
            center(body, "\u0627\u06cc\u0646 \u062f\u0648\u0631\u0647 \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a", 24, GOLD, true);
            center(body, persianDigits(success) + " \u0631\u0648\u0632 \u062a\u0645\u0631\u06cc\u0646 \u0645\u0648\u0641\u0642", 17, WHITE, true);
            // beginChallenge(false) on a joined climb raises the attempt, so the new climb starts
            // with no successes or absences.
            Button retry = button(body, "\u0634\u0631\u0648\u0639 \u062f\u0648\u0628\u0627\u0631\u0647", PANEL, () -> { beginChallenge(false); showChallenge(); });
            PremiumUi.challengeButton(activity, retry); return;
        }

        // Completed climb: trophy, this cycle's reward summary, the next-climb and continue
        // buttons, and the bonus entry when today's goal is met.
        mountChallengeBody(true);
        LinearLayout celebration = body; celebration.setPadding(toPixels(12), toPixels(4), toPixels(12), toPixels(8));
        ImageView cupView = new ImageView(activity);
        cupView.setImageDrawable(new ChallengeTrophyDrawable(activity));
        cupView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cupView.setContentDescription("\u062c\u0627\u0645 \u0637\u0644\u0627\u06cc\u06cc \u0641\u062a\u062d \u0642\u0644\u0647");
        cupView.setPadding(toPixels(3), toPixels(3), toPixels(3), toPixels(3));
        LinearLayout.LayoutParams cupParams = new LinearLayout.LayoutParams(
                toPixels(148),
                toPixels(148));
        cupParams.gravity = Gravity.CENTER_HORIZONTAL;
        cupParams.topMargin = toPixels(5);
        cupParams.bottomMargin = toPixels(4);
        celebration.addView(cupView, cupParams);
        summitLine(celebration, "\u06cc\u06a9 \u0642\u0644\u0647 \u0631\u0627 \u0641\u062a\u062d \u06a9\u0631\u062f\u06cc!", 23, GOLD, true, 36);
        summitLine(celebration, "\u06f2\u06f1 \u0631\u0648\u0632 \u062a\u0645\u0631\u06cc\u0646 \u0645\u0648\u0641\u0642", 17, WHITE, true, 30);

        LinearLayout rewardBox = col(); rewardBox.setPadding(toPixels(10), toPixels(5), toPixels(10), toPixels(5));
        GradientDrawable cupBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff103959, 0xff071b32});
        cupBg.setCornerRadius(toPixels(15));
        cupBg.setStroke(toPixels(1), 0xff318bc0);
        rewardBox.setBackground(cupBg);
        LinearLayout total = row(); total.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        total.setGravity(Gravity.CENTER);
        total.addView(new ChallengeAscentView.GemIcon(activity), new LinearLayout.LayoutParams(
                toPixels(30), toPixels(36)));
        // The totals come from ChallengeDiamondPolicy for the current cycle.
        TextView totalNumber = text("+" + persianDigits(ChallengeDiamondPolicy.total(cycle())), 28, GOLD, true);
        totalNumber.setGravity(Gravity.CENTER); totalNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        total.addView(totalNumber, new LinearLayout.LayoutParams(-2, toPixels(40)));
        rewardBox.addView(total, new LinearLayout.LayoutParams(-1, toPixels(40)));
        summitLine(rewardBox, "\u0627\u0645\u062a\u06cc\u0627\u0632 \u0627\u06cc\u0646 \u0686\u0627\u0644\u0634", 14, WHITE, true, 24);
        summitLine(rewardBox, "\u067e\u0627\u062f\u0627\u0634 \u0641\u062a\u062d \u0642\u0644\u0647: " + persianDigits(ChallengeDiamondPolicy.bonus(cycle())), 12, MUTED, false, 22);
        // The balance shown here is the stored balance, any just-earned reward included.
        summitLine(rewardBox, "\u0645\u0648\u062c\u0648\u062f\u06cc \u0627\u0644\u0645\u0627\u0633: " + persianDigits(gemCount()), 13, CYAN, true, 24);
        LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(
                Math.min(toPixels(280),
                        activity.getResources().getDisplayMetrics().widthPixels - toPixels(48)), -2);
        rewardParams.gravity = Gravity.CENTER_HORIZONTAL;
        rewardParams.topMargin = toPixels(4); rewardParams.bottomMargin = toPixels(5);
        celebration.addView(rewardBox, rewardParams);
        String nextLabel = "\u0686\u0627\u0644\u0634 " + persianDigits(cycle() + 1) + " \u0628\u0627\u0632 \u0634\u062f\u060c \u0628\u0627 \u0642\u062f\u0631\u062a \u0628\u0647 \u0633\u0648\u06cc \u0642\u0644\u0647\u200c\u0647\u0627\u06cc \u0627\u0641\u062a\u062e\u0627\u0631!";
        summitLine(celebration, nextLabel, 17, GOLD, true, 48);
        // The next climb cannot start while a reward is still flying; beginChallenge(true)
        // schedules it for tomorrow, and the rebuilt page shows day 1 with its button disabled
        // until then.
        Button nextChallenge = button(celebration, "\u0628\u0631\u06cc\u0645 \u0642\u0644\u0647 \u0628\u0639\u062f\u06cc", PANEL, () -> {
            if (rewardAnimating) return;
            beginChallenge(true); showChallenge();
        });
        PremiumUi.challengeButton(activity, nextChallenge, 26);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(toPixels(200), toPixels(52));
        nextParams.gravity = Gravity.CENTER_HORIZONTAL;
        nextParams.topMargin = toPixels(4); nextParams.bottomMargin = toPixels(8);
        nextChallenge.setLayoutParams(nextParams);
        LinearLayout exitAction = row(); exitAction.setGravity(Gravity.CENTER);
        Button continueButton = activity.dialogAction("\u0627\u062f\u0627\u0645\u0647 \u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc", PANEL); continueButton.setTextSize(13);
        continueButton.setOnClickListener(x -> dismiss());
        exitAction.addView(continueButton, new LinearLayout.LayoutParams(0, toPixels(48), 1f));
        celebration.addView(exitAction, new LinearLayout.LayoutParams(-1, toPixels(48)));
        // The bonus bar without a completion button is added only when today's goal is met.
        if (!previewing && today >= target()) addBonusBar(celebration);
        // After measurement, shrink the trophy so the whole summit page fits.
        celebration.post(() -> {
            // Runs after measurement: sums padding, margins and the heights of every other child,
            // then gives the trophy what is left, clamped to 48..148dp. Example at density 1: a
            // 900-pixel page with 800 used leaves a 100-pixel trophy. The parent check skips the
            // resize if the page was rebuilt.
            if (cupView.getParent() != celebration) return;
            int occupied = celebration.getPaddingTop() + celebration.getPaddingBottom();
            for (int child = 0; child < celebration.getChildCount(); child++) {
                View first = celebration.getChildAt(child);
                LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams)
                        first.getLayoutParams();
                occupied += firstParams.topMargin + firstParams.bottomMargin;
                if (first != cupView) occupied += first.getMeasuredHeight();
            }
            int cupSide = Math.min(toPixels(148), Math.max(toPixels(48),
                    celebration.getHeight() - occupied));
            cupParams.width = cupSide;
            cupParams.height = cupSide;
            cupView.setLayoutParams(cupParams);
        });
        // A reward earned on the final day plays here instead of on the map: the trophy zooms in
        // and the diamonds fly from the total row.
        if (displayDelta > 0) {
            celebration.post(() -> {
                // Skipped if the body was rebuilt or detached before the post ran.
                if (celebration != pageBody || !celebration.isAttachedToWindow()) return;
                celebrate(cupView);
                flyReward(total, 0, displayDelta, () -> {});
            });
        }
    }
    /**
     * Centred, unpadded text of fixed dp height, up to two lines, shrinking from size down to 10
     * to fit.
     */
    TextView summitLine(LinearLayout parent, String value, int size, int color,
                        boolean bold, int height) {
        TextView view = text(value, size, color, bold);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, 0);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        view.setAutoSizeTextTypeUniformWithConfiguration(10, size, 1, 2);
        parent.addView(view, new LinearLayout.LayoutParams(-1, toPixels(height)));
        return view;
    }

    // Bonus challenge: after today's goal, extra 20-sentence runs bought with
    // diamonds, up to three a day.

    String bonusDay() { return key(day(challengeNow())); }
    /**
     * Bonus keys are scoped by today's date, not by attempt, so runs count per calendar day: used
     * holds how many runs were started, and run n keeps its keys under run_n_.
     */
    String bonusBase() { return "bonus_v1_" + bonusDay() + "_"; }
    int bonusUsed() { return prefs.getInt(bonusBase() + "used", 0); }
    /**
     * Key prefix of the latest run; with no runs it points at run_0_, where bonusPending() is
     * already false because used is 0.
     */
    String bonusRun() { return bonusBase() + "run_" + bonusUsed() + "_"; }
    /**
     * A run is pending when one was started, its complete flag is unset and its queue was saved.
     */
    boolean bonusPending() { return bonusUsed() > 0 && !prefs.getBoolean(bonusRun() + "complete", false) && !prefs.getString(bonusRun() + "queue", "").isEmpty(); }
    /**
     * Correct sentences in the latest run; the prefix is rebuilt for each key, reading the used
     * counter each time.
     */
    int bonusCorrect() { int n = 0; for (String key : prefs.getAll().keySet()) if (key.startsWith(bonusRun() + "pass_") && prefs.getBoolean(key, false)) n++; return n; }
    /**
     * Bonus runs are offered only in the live challenge when joined, started, not failed, and
     * after today's daily goal.
     */
    boolean bonusEligible() { return !oneSentenceQa() && demo < 0 && joined() && !awaitingNextDay() && realState()[3] == 0 && realToday() >= TARGET; }

    /**
     * Parses a comma list into positive ids, skipping anything unparsable; an empty string yields
     * an empty list.
     */
    ArrayList<Integer> parseBonus(String csv) { ArrayList<Integer> out = new ArrayList<>(); for (String item : csv.split(",")) try { int value = Integer.parseInt(item); if (value > 0) out.add(value); } catch (NumberFormatException ignored) {} return out; }
    String encodeBonus(List<Integer> values) { StringBuilder builder = new StringBuilder(); for (int value : values) { if (builder.length() > 0) builder.append(","); builder.append(value); } return builder.toString(); }
    /**
     * Unanswered sentences of the pending run, leaving out ids whose lesson (50 ids each, so id
     * 101 is lesson 3) can no longer be selected.
     */
    ArrayList<Integer> bonusRemaining() { ArrayList<Integer> out = new ArrayList<>(); if (!bonusPending()) return out; for (int sentence : parseBonus(prefs.getString(bonusRun() + "queue", ""))) if (!prefs.getBoolean(bonusRun() + "pass_" + sentence, false) && activity.canSelectLesson((sentence - 1) / 50 + 1)) out.add(sentence); return out; }
    ArrayList<Integer> newBonusQueue() {
        // Sentences already used today, in the daily queue or any earlier bonus run, are excluded
        // so each run gets new material.
        Set<Integer> used = new HashSet<>(parseBonus(prefs.getString(dayPrefix(day(challengeNow())) + "queue", "")));
        for (int run = 1; run <= bonusUsed(); run++) used.addAll(parseBonus(prefs.getString(bonusBase() + "run_" + run + "_queue", "")));
        ArrayList<Integer> due = new ArrayList<>(), fresh = new ArrayList<>(); long now = System.currentTimeMillis();
        // Fresh fallback pool: 50 sentences per lesson reached, kept between 150 and 500 and never
        // past the eligible limit. Example: lessonNumber 2 gives 150, 8 gives 400, 12 gives 500.
        int eligible = activity.reviewSentenceLimit(), fallback = Math.min(eligible, Math.max(150, Math.min(500, activity.lessonNumber * VoicePackPolicy.SENTENCES_PER_LESSON)));
        for (int sentence = 1; sentence <= eligible; sentence++) {
            if (used.contains(sentence) || !activity.canSelectLesson((sentence - 1) / 50 + 1)) continue;
            if (activity.isReviewEligible(sentence, now)) due.add(sentence);
            if (sentence <= fallback) fresh.add(sentence);
        }
        // Due reviews go first in descending priority; fresh sentences are shuffled with a time
        // seed, so each new run draws a different mix.
        Collections.sort(due, (a, b) -> Integer.compare(activity.reviewPriority(b, now), activity.reviewPriority(a, now)));
        Collections.shuffle(fresh, new Random(now));
        // launchBonus refuses a queue shorter than twenty sentences.
        return new ArrayList<>(ChallengeDailyQueuePolicy.select(due, fresh, BONUS_TARGET));
    }

    /**
     * Sends one bonus analytics event with the balance change, slot count, daily status and run
     * progress, and returns whether analytics accepted it; it returns false when analytics are off
     * or anything throws. keyed adds a stable per-day, per-run, per-event key for duplicate
     * detection.
     */
    boolean bonusLog(String event, int ordinal, int before, int after, boolean keyed) {
        if (!liveAnalytics()) return false;
        try {
            JSONObject properties = new JSONObject();
            properties.put("bonus_date", bonusDay()); properties.put("bonus_ordinal", ordinal);
            properties.put("bonus_cost", BONUS_COST); properties.put("diamond_before", before);
            properties.put("diamond_after", after); properties.put("bonus_target", BONUS_TARGET);
            properties.put("bonus_slots_remaining", Math.max(0, BONUS_LIMIT - bonusUsed()));
            properties.put("daily_challenge_completed", realToday() >= TARGET);
            properties.put("successful_days", realState()[0]);
            // bonus_correct is the live count for the latest run, the full target for an earlier
            // completed run, otherwise 0.
            properties.put("bonus_correct", ordinal == bonusUsed() ? bonusCorrect() : prefs.getBoolean(bonusBase() + "run_" + ordinal + "_complete", false) ? BONUS_TARGET : 0);
            long startedAt = prefs.getLong(bonusBase() + "run_" + ordinal + "_started_at", 0L);
            if (startedAt > 0L) properties.put("bonus_elapsed_ms", Math.max(0L, System.currentTimeMillis() - startedAt));
            properties.put("access_state", activity.isGuest() ? "free500" : EntitlementManager.currentPlan(activity));
            properties.put("eligible_sentence_limit", activity.reviewSentenceLimit());
            properties.put("bonus_pilot", true); properties.put("bonus_schema_version", 2);
            // The key bonus-v1:<date>:<ordinal>:<event> is identical on every retry of the same
            // event.
            if (keyed) properties.put("challenge_event_key", "bonus-v1:" + bonusDay() + ":" + ordinal + ":" + event);
            return activity.analytics.trackChecked(event, 0, 0, -1, properties);
        } catch (Exception ignored) { return false; }
    }

    // Retries bonus analytics events that were not accepted yet; each run is
    // marked once its events went through.
    void reconcileBonusLogs() {
        // Every run with a recorded starting balance is checked; the reported flags are set only
        // after acceptance, so failed sends are retried on the next call.
        for (int run = 1; run <= bonusUsed(); run++) {
            String key = bonusBase() + "run_" + run + "_";
            int before = prefs.getInt(key + "before", -1);
            if (before < 0) continue;
            if (!prefs.getBoolean(key + "reported", false)) {
                // Both start events must succeed before the run counts as reported; if only one
                // did, both are resent next time with the same event keys.
                boolean spent = bonusLog("diamond_spent", run, before, before - BONUS_COST, true);
                boolean startedLogged = bonusLog("bonus_challenge_started", run, before, before - BONUS_COST, true);
                if (spent && startedLogged) prefs.edit().putBoolean(key + "reported", true).apply();
            }
            if (prefs.getBoolean(key + "complete", false) && !prefs.getBoolean(key + "complete_reported", false) && bonusLog("bonus_challenge_completed", run, gemCount(), gemCount(), true)) prefs.edit().putBoolean(key + "complete_reported", true).apply();
        }
    }

    /**
     * Records a correct bonus sentence. It is ignored unless it belongs to the pending run and is
     * still unanswered, which also keeps a sentence from counting twice. The twentieth correct
     * sentence marks the run complete in the same write.
     */
    void bonusAccepted(int sentence) {
        if (!bonusPending()) return; if (!bonusRemaining().contains(sentence)) return;
        boolean complete = bonusCorrect() + 1 >= BONUS_TARGET;
        SharedPreferences.Editor editor = prefs.edit().putBoolean(bonusRun() + "pass_" + sentence, true);
        if (complete) editor.putBoolean(bonusRun() + "complete", true);
        // commit() is synchronous, so logging happens only once the pass is stored; when the
        // completed run is the third of the day the daily-limit event is also sent.
        if (editor.commit()) { reconcileBonusLogs(); if (complete && bonusUsed() == BONUS_LIMIT) bonusLog("bonus_daily_limit_reached", BONUS_LIMIT, gemCount(), gemCount(), true); }
    }

    // Resumes the pending bonus run, or spends ten diamonds and starts a new one.
    synchronized void launchBonus() {
        // Synchronized on this object, so concurrent callers run it one at a time. Order matters:
        // a pending run is resumed free; otherwise the limit, the balance and a full 20-sentence
        // queue are checked before anything is written.
        if (rewardAnimating || !bonusEligible()) return;
        // Resuming costs nothing and reuses the stored queue; the dialog closes before practice
        // starts.
        if (bonusPending()) { bonusLog("bonus_challenge_resumed", bonusUsed(), gemCount(), gemCount(), false); dismiss(); activity.startBonusPractice(); return; }
        int currentBalance = gemCount();
        int ordinal = bonusUsed() + 1;
        bonusLog("bonus_challenge_clicked", ordinal, currentBalance, currentBalance, false);
        // The click is logged even when the daily limit then stops the launch.
        if (ordinal > BONUS_LIMIT) return;
        if (currentBalance < BONUS_COST) { bonusLog("bonus_insufficient_diamonds", ordinal, currentBalance, currentBalance, false); activity.showAppNotice("\u0627\u0644\u0645\u0627\u0633 \u06a9\u0627\u0641\u06cc \u0646\u06cc\u0633\u062a", "\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0686\u0627\u0644\u0634 \u06f1\u06f0 \u0627\u0644\u0645\u0627\u0633 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a. \u062a\u0645\u0631\u06cc\u0646 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0647\u0645\u0686\u0646\u0627\u0646 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a."); return; }
        ArrayList<Integer> queue = newBonusQueue();
        // A queue shorter than 20 cancels the launch before any diamonds are spent.
        if (queue.size() != BONUS_TARGET) { activity.showAppNotice("\u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647", "\u062f\u0631 \u062d\u0627\u0644 \u062d\u0627\u0636\u0631 \u06f2\u06f0 \u062c\u0645\u0644\u0647 \u0645\u062a\u0641\u0627\u0648\u062a \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a. \u062a\u0645\u0631\u06cc\u0646 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0631\u0627 \u0627\u062f\u0627\u0645\u0647 \u0628\u062f\u0647."); return; }
        String run = bonusBase() + "run_" + ordinal + "_";
        // Debit, run count, starting balance, start time and queue are committed in one
        // synchronous write; if it fails nothing starts. Example: 35 diamonds before the second
        // run stores used 2, run_2_before 35 and a balance of 25.
        if (!prefs.edit().putInt("diamond_points_v2", currentBalance - BONUS_COST)
                .putInt(bonusBase() + "used", ordinal).putInt(run + "before", currentBalance)
                .putLong(run + "started_at", System.currentTimeMillis())
                .putString(run + "queue", encodeBonus(queue)).commit()) return;
        // Sends the spent and started events now that the run exists in storage.
        reconcileBonusLogs();
        // Show the debit before leaving the page, with a short pulse.
        if (gemNumber != null) {
            // The stored balance already includes the debit, so the header shows it now, with a
            // short shrink-and-return pulse.
            gemNumber.setText(gemLabel(gemCount()));
            gemNumber.animate().scaleX(0.85f).scaleY(0.85f).setDuration(120).withEndAction(() -> {
                if (gemNumber != null) gemNumber.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }).start();
        }
        dismiss();
        activity.startBonusPractice();
    }

    /**
     * Three-pip strip of today's bonus runs. Completed runs are the used runs minus the one still
     * pending. Example: used 2 with a pending run shows one check, pip 2 as current and in
     * progress, pip 3 waiting.
     */
    void addBonusProgress(LinearLayout body, int displayedUsed, boolean hasPending) {
        int completed = !hasPending ?
                Math.max(0, Math.min(BONUS_LIMIT, displayedUsed)) :
                Math.max(0, Math.min(BONUS_LIMIT, displayedUsed - 1));
        String date = bonusDay();
        // lastBonusVisualKey and lastBonusVisualCompleted remember the previous render of the same
        // day so only runs finished since then animate their check; the first render of a day
        // animates nothing.
        int priorSeen = date.equals(lastBonusVisualKey) ? lastBonusVisualCompleted : -1;
        lastBonusVisualKey = date; lastBonusVisualCompleted = completed;
        LinearLayout progress = row();
        progress.setGravity(Gravity.CENTER_VERTICAL); progress.setPadding(toPixels(5), 0, toPixels(5), 0);
        TextView label = text("\u0645\u0633\u06cc\u0631 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647 \u0627\u0645\u0631\u0648\u0632", 12, MUTED, true);
        label.setGravity(Gravity.CENTER); label.setIncludeFontPadding(false);
        label.setPadding(0, 0, 0, 0); label.setSingleLine(true);
        label.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
        progress.addView(label, new LinearLayout.LayoutParams(0, toPixels(36), 1f));
        LinearLayout pipRow = row(); pipRow.setGravity(Gravity.CENTER);
        pipRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int ordinal = 1; ordinal <= BONUS_LIMIT; ordinal++) {
            // A pip is done for ordinals up to completed and current for the next one; the rest
            // wait.
            boolean done = ordinal <= completed, current = !done && ordinal == completed + 1;
            if (ordinal > 1) {
                View connector = new View(activity);
                connector.setBackgroundColor(ordinal <= completed ? GREEN : STROKE);
                pipRow.addView(connector, new LinearLayout.LayoutParams(toPixels(16), toPixels(2)));
            }
            FrameLayout pip = new FrameLayout(activity);
            GradientDrawable pipBackground = new GradientDrawable(); pipBackground.setShape(GradientDrawable.OVAL);
            pipBackground.setColor(done ? 0xff123e36 : 0xff0c2943);
            pipBackground.setStroke(toPixels(current ? 2 : 1),
                    done ? GREEN : current ? CYAN : STROKE);
            pip.setBackground(pipBackground);
            if (done) {
                // Runs completed since the last render animate their check in.
                TextView check = text("\u2713", 22, 0xff6ee7ae, true);
                check.setGravity(Gravity.CENTER); check.setIncludeFontPadding(false);
                pip.addView(check, new FrameLayout.LayoutParams(-1, -1));
                // A check animates in only when the day matches the last render, this ordinal was
                // not done then, and motion is enabled.
                if (priorSeen >= 0 && ordinal > priorSeen && activity.gentleNeonMotionEnabled()) {
                    check.setScaleX(0.35f); check.setScaleY(0.35f); check.setAlpha(0.2f);
                    check.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(280).start();
                }
            } else {
                ChallengeAscentView.GemIcon mark = new ChallengeAscentView.GemIcon(
                        activity, current,
                        () -> activity.gentleNeonMotionEnabled());
                mark.setAlpha(current ? 1f : 0.55f);
                pip.addView(mark, new FrameLayout.LayoutParams(toPixels(23), toPixels(29), Gravity.CENTER));
            }
            pip.setContentDescription("\u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647 " + persianDigits(ordinal)
                    + (done ? "\u060c \u062a\u06a9\u0645\u06cc\u0644 \u0634\u062f" : current ? (hasPending ? "\u060c \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645" : "\u060c \u0641\u0631\u0635\u062a \u0628\u0639\u062f\u06cc") : "\u060c \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631"));
            pipRow.addView(pip, new LinearLayout.LayoutParams(toPixels(32), toPixels(32)));
        }
        progress.addView(pipRow, new LinearLayout.LayoutParams(-2, toPixels(36)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, toPixels(38));
        progressParams.topMargin = toPixels(1); progressParams.bottomMargin = toPixels(2);
        body.addView(progress, progressParams);
    }
    String lastBonusVisualKey = ""; int lastBonusVisualCompleted = -1;

    void addBonusBar(LinearLayout body) { addBonusBar(body, null); }

    // With a completion button, that button and the bonus entry share one row;
    // once all of today's runs are used, a note replaces the entry.
    void addBonusBar(LinearLayout body, Button completion) {
        // Reconciles pending bonus logs first, then builds the entry: the offered event is logged
        // once per run ordinal and day, the button either starts a run at the shown cost or
        // resumes the pending one, and the progress strip goes last.
        if (!bonusEligible()) return;
        int used = bonusUsed(); boolean pending = bonusPending(); reconcileBonusLogs();
        // The ordinal on offer is the pending run itself, or the next run when none is pending.
        int displayedOrdinal = pending ? used : used + 1;
        String offeredKey = bonusBase() + "offered_" + displayedOrdinal;
        // The offered flag is stored only after analytics accepted the event, so a rejected send
        // is retried on the next render.
        if (!pending && used < BONUS_LIMIT && !prefs.getBoolean(offeredKey, false) && bonusLog("bonus_challenge_offered", displayedOrdinal, gemCount(), gemCount(), true)) prefs.edit().putBoolean(offeredKey, true).apply();
        LinearLayout actionRow = null;
        // With a completion button, that button is restyled and put in a shared row first, so the
        // bonus entry added later sits beside it.
        if (completion != null) {
            actionRow = row(); actionRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            completion.setText("\u0686\u0627\u0644\u0634 \u0627\u0645\u0631\u0648\u0632 \u062a\u06a9\u0645\u06cc\u0644 \u0634\u062f");
            completion.setSingleLine(true); completion.setMaxLines(1);
            completion.setIncludeFontPadding(false);
            completion.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, 2);
            completion.setPadding(toPixels(5), 0, toPixels(5), 0);
            LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(
                    0, toPixels(52), 1f); ctaParams.setMarginEnd(toPixels(6));
            actionRow.addView(completion, ctaParams);
            body.addView(actionRow, new LinearLayout.LayoutParams(-1, toPixels(54)));
        }
        // All three runs done and none pending: a note replaces the entry.
        if (used >= BONUS_LIMIT && !pending) {
            if (actionRow != null) {
                TextView earned = text("\u062a\u0645\u0627\u0645 \u0686\u0627\u0644\u0634\u200c\u0647\u0627\u06cc \u0627\u0645\u0631\u0648\u0632\n\u062a\u06a9\u0645\u06cc\u0644 \u0634\u062f", 13, 0xff6ee7ae, true);
                earned.setGravity(Gravity.CENTER); earned.setMaxLines(2);
                earned.setIncludeFontPadding(false);
                earned.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2);
                actionRow.addView(earned,
                        new LinearLayout.LayoutParams(0, toPixels(52), 1f));
                summitLine(body, "\u0641\u0631\u062f\u0627 \u0628\u0631\u06af\u0631\u062f \u06cc\u0627 \u062a\u0645\u0631\u06cc\u0646 \u06a9\u0646.", 12, MUTED,
                        false, 20);
            } else {
                summitLine(body, "\u062a\u0645\u0627\u0645 \u0686\u0627\u0644\u0634\u200c\u0647\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f\u061b \u0641\u0631\u062f\u0627 \u0628\u0631\u06af\u0631\u062f \u06cc\u0627 \u062a\u0645\u0631\u06cc\u0646 \u06a9\u0646.",
                        13, WHITE, true, 40);
            }
        } else {
            LinearLayout row = row(); row.setGravity(Gravity.CENTER); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // Pressed and normal surfaces make the whole row respond like a button.
            StateListDrawable attempt = new StateListDrawable(); attempt.addState(new int[]{android.R.attr.state_pressed},
                    PremiumUi.surface(activity, 0xff267eae, 0xff0a3357, 0xff8ef4ff, 22));
            attempt.addState(new int[]{}, PremiumUi.surface(activity, 0xff155c91, 0xff041b38, 0xff22d8ff, 22));
            row.setBackground(attempt); row.setElevation(toPixels(4));
            row.setPadding(toPixels(completion != null ? 5 : 10), 0, toPixels(completion != null ? 5 : 10), 0);
            if (!pending) {
                row.addView(new ChallengeAscentView.GemIcon(activity, true,
                                () -> activity.gentleNeonMotionEnabled()),
                        new LinearLayout.LayoutParams(toPixels(completion != null ? 22 : 26), toPixels(42)));
                TextView cost = text(persianDigits(BONUS_COST), completion != null ? 16 : 20, CYAN, true);
                cost.setGravity(Gravity.CENTER);
                row.addView(cost, new LinearLayout.LayoutParams(
                        toPixels(completion != null ? 22 : 30), toPixels(48)));
            }
            TextView bonusText = text(pending ? "\u0627\u062f\u0627\u0645\u0647 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647" : "\u0634\u0631\u0648\u0639 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647", 17, WHITE, true);
            bonusText.setGravity(Gravity.CENTER);
            bonusText.setIncludeFontPadding(false); bonusText.setSingleLine(true);
            bonusText.setMaxLines(1);
            if (completion != null) {
                bonusText.setText(pending ? "\u0627\u062f\u0627\u0645\u0647 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647" : "\u0634\u0631\u0648\u0639 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647");
            }
            bonusText.setAutoSizeTextTypeUniformWithConfiguration(9, completion != null ? 15 : 17, 1, 2);
            row.addView(bonusText, new LinearLayout.LayoutParams(0, toPixels(48), 1f));
            row.setContentDescription(pending ? "\u0627\u062f\u0627\u0645\u0647 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647" : "\u0634\u0631\u0648\u0639 \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647\u060c \u0647\u0632\u06cc\u0646\u0647 \u06f1\u06f0 \u0627\u0644\u0645\u0627\u0633");
            row.setFocusable(true);
            row.setOnClickListener(v -> launchBonus());
            if (actionRow != null) {
                actionRow.addView(row, new LinearLayout.LayoutParams(0, toPixels(52), 1f));
            } else {
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(toPixels(218), toPixels(52));
                rowParams.gravity = Gravity.CENTER_HORIZONTAL; rowParams.topMargin = toPixels(2);
                body.addView(row, rowParams);
            }
            // The caption shows the pending run's correct count, or the remaining slots for a
            // fresh run; with a completion button it is prefixed with the finished daily count.
            summitLine(body, (completion != null ? "\u06f2\u06f0 \u0627\u0632 \u06f2\u06f0 \u00b7 " : "")
                    + (pending ? persianDigits(bonusCorrect()) + " \u0627\u0632 \u06f2\u06f0 \u0648\u06cc\u0698\u0647 \u00b7 \u0627\u062f\u0627\u0645\u0647 \u0628\u062f\u0648\u0646 \u0647\u0632\u06cc\u0646\u0647"
                    : persianDigits(BONUS_LIMIT - used) + " \u0641\u0631\u0635\u062a \u0648\u06cc\u0698\u0647 \u00b7 \u0647\u0631 \u0628\u0627\u0631 \u06f2\u06f0 \u062c\u0645\u0644\u0647"),
                    12, MUTED, false, 20);
        }
        addBonusProgress(body, used, pending);
    }

    /**
     * Starts today's practice only from a showing live page whose climb is active and whose goal
     * is still open; previews, reward animations and map transitions block it, and the dialog
     * closes before practice starts.
     */
    void launchCurrentStage(boolean previewing) {
        if (rewardAnimating) return;
        if (activeMap != null && activeMap.isTransitioning()) return;
        if (previewing) return;
        // Today's count is checked again here, so a map tap arriving after the goal was met starts
        // nothing.
        if (dialog != null && dialog.isShowing() && activeChallenge() && realToday() < target()) {
            dismiss();
            activity.startChallengePractice();
        }
    }

    TextView center(LinearLayout parent, String value, int size, int color, boolean bold) { TextView v = line(parent, value, size, color, bold); v.setGravity(Gravity.CENTER); return v; }

    /**
     * A help glyph with a 48dp touch target whose visible ring is inset by 8dp, so the tappable
     * area is larger than the drawn circle.
     */
    TextView challengeHelpButton() {
        TextView help = text("\u061f", 18, CYAN, true);
        help.setGravity(Gravity.CENTER);
        help.setPadding(0, 0, 0, 0);
        help.setMinimumWidth(toPixels(48));
        help.setMinimumHeight(toPixels(48));
        help.setBackground(new InsetDrawable(roundedBackground(BG, 16, CYAN), toPixels(8)));
        help.setContentDescription("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647");
        help.setFocusable(true);
        help.setOnClickListener(v -> showHelp());
        return help;
    }

    /**
     * Help dialog with four fixed text blocks and a close button, 90% of the screen width wide.
     */
    void showHelp() {
        if (!enabled()) return;
        Dialog helpDialog = activity.baseDialog();
        LinearLayout box = activity.dialogBox();
        TextView heading = text("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0686\u0627\u0644\u0634 \u06f2\u06f1 \u0631\u0648\u0632\u0647", 20, GOLD, true);
        heading.setGravity(Gravity.CENTER);
        add(box, heading, -2);
        line(box, "\u062f\u0631 \u0647\u0631 \u0631\u0648\u0632\u060c \u0628\u0647 \u0635\u062f\u0627\u06cc \u0627\u0633\u062a\u0627\u062f \u06af\u0648\u0634 \u06a9\u0646 \u0648 \u062c\u0645\u0644\u0647 \u0631\u0627 \u0628\u0627 \u0635\u062f\u0627\u06cc \u062e\u0648\u062f\u062a \u062a\u06a9\u0631\u0627\u0631 \u06a9\u0646. \u0628\u0627 \u062a\u0645\u0631\u06cc\u0646 \u06f2\u06f0 \u062c\u0645\u0644\u0647 \u0645\u062a\u0641\u0627\u0648\u062a \u0648 \u06a9\u0633\u0628 \u0627\u0645\u062a\u06cc\u0627\u0632 \u0642\u0627\u0628\u0644 \u0642\u0628\u0648\u0644\u060c \u06cc\u06a9 \u067e\u0644\u0647 \u067e\u06cc\u0634 \u0645\u06cc\u200c\u0631\u0648\u06cc.",
                15, WHITE, false);
        line(box, "\u0647\u062f\u0641: \u06f2\u06f1 \u0631\u0648\u0632 \u0645\u0648\u0641\u0642. \u062f\u0631 \u0637\u0648\u0644 \u062f\u0648\u0631\u0647\u060c \u06f3 \u0631\u0648\u0632 \u0641\u0631\u0635\u062a \u063a\u06cc\u0628\u062a \u062f\u0627\u0631\u06cc.",
                15, MUTED, false);
        line(box, "\u067e\u0627\u062f\u0627\u0634\u200c\u0647\u0627\u06cc \u0686\u0627\u0644\u0634: \u0631\u0648\u0632\u0647\u0627\u06cc \u06f7 \u0648 \u06f1\u06f4 \u0647\u0631 \u06a9\u062f\u0627\u0645 \u06f2\u06f0\u06f0 \u062c\u0645\u0644\u0647 \u0648 \u0631\u0648\u0632 \u06f2\u06f1\u060c \u06f3\u06f0\u06f0 \u062c\u0645\u0644\u0647.",
                15, GOLD, true);
        line(box, "\u0647\u062f\u0641 \u067e\u0627\u062f\u0627\u0634\u200c\u0647\u0627: \u0627\u0636\u0627\u0641\u0647 \u0634\u062f\u0646 \u0645\u062c\u0645\u0648\u0639\u0627\u064b \u06f7\u06f0\u06f0 \u062c\u0645\u0644\u0647 \u0628\u0647 \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc \u0628\u0627\u0632 \u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646\u061b \u0628\u0627 \u06f5\u06f0\u06f0 \u062c\u0645\u0644\u0647 \u0631\u0627\u06cc\u06af\u0627\u0646\u060c \u062a\u0645\u0627\u0645 \u06f1\u06f2\u06f0\u06f0 \u062c\u0645\u0644\u0647 \u0633\u0637\u062d A1.",
                14, WHITE, false);
        Button ok = button(box, "\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645", GREEN, () -> helpDialog.dismiss());
        // The button's minimum heights are cleared so the 48dp layout height governs.
        ok.setMinHeight(0);
        ok.setMinimumHeight(0);
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(toPixels(144), toPixels(48));
        okParams.gravity = Gravity.CENTER_HORIZONTAL;
        okParams.bottomMargin = toPixels(4);
        ok.setLayoutParams(okParams);
        helpDialog.setContentView(box);
        helpDialog.show();
        Window window = helpDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), -2);
        }
    }

    /**
     * Analytics are sent only for the live challenge, outside preview states, and only when the
     * activity has an analytics client.
     */
    boolean liveAnalytics() { return enabled() && !oneSentenceQa() && demo < 0 && activity.analytics != null; }
    /**
     * attempts counts every recorded try of the day, while tried_ flags count distinct sentences.
     */
    int attemptsOn(Calendar day) { return prefs.getInt(dayPrefix(day) + "attempts", 0); }
    int distinctAttempts(Calendar day) { String base = dayPrefix(day) + "tried_"; int n = 0; for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) if (entry.getKey().startsWith(base) && Boolean.TRUE.equals(entry.getValue())) n++; return n; }
    /**
     * Common properties for every challenge event; a missing attempt id falls back to a legacy- id
     * built from start time and attempt, the same fallback finishStage() passes to
     * ChallengeRewardContent. An exception keeps whatever was added so far.
     */
    JSONObject challengeProperties(Calendar day, int stage) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("schema_version", 2);
            properties.put("challenge_attempt_id", prefs.getString("analytics_attempt_id",
                    "legacy-" + prefs.getLong("started_live_v1", 0L) + "-" + attempt()));
            properties.put("challenge_cycle", cycle()); properties.put("challenge_stage", stage);
            properties.put("challenge_date", key(day)); properties.put("calendar_day", calendarIndex(day));
            properties.put("target", target()); properties.put("attempts_total", attemptsOn(day));
            properties.put("sentences_attempted", distinctAttempts(day));
            properties.put("sentences_correct", count(day));
            properties.put("access_state", activity.isGuest() ? "free500" : EntitlementManager.currentPlan(activity));
            properties.put("eligible_sentence_limit", activity.reviewSentenceLimit());
            properties.put("diamond_balance", gemCount());
        } catch (Exception ignored) {}
        return properties;
    }
    /**
     * 1-based calendar day of day counted from the start, capped at 25; a day on or before the
     * start gives 1. Example: a day two days after the start gives 3.
     */
    int calendarIndex(Calendar day) {
        long started = prefs.getLong("started_live_v1", 0L); if (started <= 0L) return 0;
        Calendar cursor = day(started);
        for (int i = 1; i <= 25; i++, cursor.add(Calendar.DAY_OF_YEAR, 1)) if (!cursor.before(day)) return i;
        return 25;
    }
    /**
     * Sends one challenge event and returns acceptance. With a suffix it is once-only per attempt
     * and day: the log_<suffix> flag is checked first and set only after acceptance, and the event
     * key lets the receiver spot repeats. Without a suffix the event is sent every time.
     */
    boolean logChallenge(String name, Calendar day, int stage, String suffix, int sentenceId, int score, JSONObject extra) {
        if (!liveAnalytics()) return false; String loggedFlagKey = dayPrefix(day) + "log_" + suffix;
        if (suffix != null && prefs.getBoolean(loggedFlagKey, false)) return true;
        JSONObject properties = challengeProperties(day, stage);
        // The event key joins the attempt id, day key and suffix; extra properties overwrite
        // common ones of the same name.
        try { if (suffix != null) properties.put("challenge_event_key", properties.optString("challenge_attempt_id") + ":" + key(day) + ":" + suffix);
            if (extra != null) { Iterator<String> names = extra.keys(); while(names.hasNext()) { String key = names.next(); properties.put(key, extra.get(key)); } } } catch (Exception ignored) {}
        // The lesson is derived from the sentence id at 50 per lesson, or 0 when there is no
        // sentence.
        boolean accepted = activity.analytics.trackChecked(name, sentenceId, sentenceId > 0 ? (sentenceId - 1) / VoicePackPolicy.SENTENCES_PER_LESSON + 1 : 0, score, properties);
        if (accepted && suffix != null) prefs.edit().putBoolean(loggedFlagKey, true).apply(); return accepted;
    }
    void event(String name) { if (!liveAnalytics()) return; Calendar today = day(challengeNow()); int[] real = realState(); logChallenge(name, today, joined() ? currentDay(real) : 0, null, 0, -1, null); }
    /**
     * Logs one try at a sentence of today's remaining queue: bumps the attempts counter, flags the
     * sentence as tried, and reports whether it passed (a conclusive score of 85 or more) and the
     * count it would bring.
     */
    void recordAttempt(int sentenceId, int score, boolean conclusive) {
        if (!liveAnalytics() || !activeChallenge() || sentenceId <= 0 || !remainingDailyQueue().contains(sentenceId)) return;
        Calendar today = day(challengeNow()); String base = dayPrefix(today);
        // These counters are read back by attemptsOn() and distinctAttempts() for later event
        // properties.
        prefs.edit().putInt(base + "attempts", attemptsOn(today) + 1).putBoolean(base + "tried_" + sentenceId, true).apply();
        JSONObject extra = new JSONObject(); try { extra.put("recognition_conclusive", conclusive); extra.put("accepted", conclusive && score >= MainActivity.PASS_SCORE); extra.put("sentences_correct_after_attempt", count(today) + (conclusive && score >= MainActivity.PASS_SCORE ? 1 : 0)); } catch (Exception ignored) {}
        logChallenge("challenge_sentence_attempt", today, currentDay(realState()), null, sentenceId, conclusive ? score : -1, extra);
    }
    /**
     * Backfills per-day events for finished days: for every past day from the start, a grace or
     * failed event for a miss and a summary for every day, stopping after the fourth miss or at 21
     * stages. Once-only suffixes make repeats harmless, and the stamp is saved only when every
     * send succeeded, so a failure is retried on the next call that day.
     */
    void reconcileChallengeLogs() {
        if (!liveAnalytics() || !joined() || awaitingNextDay()) return;
        // The stamp covers one attempt and day; once a pass succeeds fully, later calls that day
        // return at once.
        Calendar today = day(challengeNow()); String stamp = attempt() + ":" + key(today); if (stamp.equals(lastReconciled)) return;
        Calendar cursor = day(prefs.getLong("started_live_v1", 0L)); int absences = 0, cursorStage = 0; boolean complete = true;
        for (int i = 0; i < 24 && cursor.before(today) && cursorStage < DAYS; i++, cursor.add(Calendar.DAY_OF_YEAR, 1)) {
            int dayStage = cursorStage + 1;
            // A past day counts when its goal flag is set or it reached the target; stages advance
            // only on such days.
            boolean succeeded = successful(cursor) || count(cursor) >= target(); cursorStage += succeeded ? 1 : 0;
            if (!succeeded) { absences++; JSONObject absence = new JSONObject(); try { absence.put("absences_used", Math.min(3, absences)); absence.put("absences_remaining", Math.max(0, 3 - absences)); absence.put("completed_stages", cursorStage); } catch (Exception ignored) {}
                // The first three misses are logged as grace days and the fourth as failure, each
                // once per day; complete stays true only if every send was accepted.
                complete = logChallenge(absences <= 3 ? "challenge_grace_day_used" : "challenge_failed", cursor, dayStage, absences <= 3 ? "grace" : "failed", 0, -1, absence) && complete; }
            JSONObject summary = new JSONObject(); try { summary.put("completed", succeeded); summary.put("completed_stages", cursorStage); summary.put("absences_used", Math.min(3, absences)); } catch (Exception ignored) {}
            // After the fourth miss no later days are examined.
            complete = logChallenge("challenge_day_summary", cursor, dayStage, "summary", 0, -1, summary) && complete; if (absences > 3) break;
        }
        if (complete) lastReconciled = stamp;
    }
    /**
     * Today's 20-sentence queue, built once per day and stored under the day's queue key, minus
     * sentences already passed or whose lessons are no longer selectable.
     */
    ArrayList<Integer> remainingDailyQueue() {
        Calendar day = day(challengeNow()); String base = dayPrefix(day); ArrayList<Integer> queue = new ArrayList<>();
        String saved = prefs.getString(base + "queue", "");
        if (saved.isEmpty()) {
            ArrayList<Integer> due = new ArrayList<>(), fresh = new ArrayList<>(); long now = System.currentTimeMillis();
            int eligible = activity.reviewSentenceLimit();
            int fallback = Math.min(eligible, Math.max(150, Math.min(500, activity.lessonNumber * VoicePackPolicy.SENTENCES_PER_LESSON)));
            // Candidates run from 1 to the review limit, skipping ids in lessons that cannot be
            // selected (50 ids per lesson).
            for (int id = 1; id <= eligible; id++) {
                int lesson = (id - 1) / 50 + 1; if (!activity.canSelectLesson(lesson)) continue;
                if (activity.isReviewEligible(id, now)) due.add(id); if (id <= fallback) fresh.add(id);
            }
            Collections.sort(due, (a, b) -> Integer.compare(activity.reviewPriority(b, now), activity.reviewPriority(a, now)));
            // The shuffle seed mixes the day, the start time and the stage, so a rebuild on the
            // same day reproduces the same order.
            Collections.shuffle(fresh, new Random(day.getTimeInMillis() ^ prefs.getLong("started_live_v1", 0L) ^ stage() * 2654435769L));
            queue.addAll(ChallengeDailyQueuePolicy.select(due, fresh, target()));
            // If fewer than target sentences qualify nothing is stored and an empty list is
            // returned, so the next call tries again and accepted() and recordAttempt() reject
            // every id meanwhile.
            if (queue.size() != target()) return new ArrayList<>();
            StringBuilder encoded = new StringBuilder(); for (int id : queue) { if (encoded.length() > 0) encoded.append(","); encoded.append(id); }
            prefs.edit().putString(base + "queue", encoded.toString()).apply();
        } else for (String item : saved.split(",")) try { int id = Integer.parseInt(item); if (id > 0) queue.add(id); } catch (NumberFormatException ignored) {}
        ArrayList<Integer> remaining = new ArrayList<>();
        // Filtering happens on every call, so the result shrinks as passes are stored while the
        // saved queue stays intact.
        for (int id : queue) if (!prefs.getBoolean(base + "pass_" + id, false) && activity.canSelectLesson((id - 1) / 50 + 1)) remaining.add(id);
        return remaining;
    }
    /**
     * Reads the per-day started_practice flag in the current attempt's ledger.
     */
    boolean hasStartedToday() { return prefs.getBoolean(dayPrefix(day(challengeNow())) + "started_practice", false); }
    /**
     * On the first calendar day of the climb the join event is sent as well; both events are
     * once-only by their suffixes.
     */
    void markStartedToday() {
        Calendar today = day(challengeNow());
        // The first calendar day also records the join event.
        if (calendarIndex(today) == 1) logChallenge("challenge_joined", today, 1, "joined", 0, -1, null);
        // The flag is written before the started event, so hasStartedToday() reports true even if
        // the send fails.
        prefs.edit().putBoolean(dayPrefix(today) + "started_practice", true).apply();
        logChallenge("challenge_day_started", today, currentDay(realState()), "started", 0, -1, null);
    }

    /**
     * Diamond balance stored as an int; finishStage() adds to it and launchBonus() deducts from
     * it.
     */
    int gemCount() { return prefs.getInt("diamond_points_v2", 0); }

    /**
     * Header label: a leading symbol enlarged to 1.25 times, then the count in Persian digits,
     * never negative.
     */
    CharSequence gemLabel(int value) {
        SpannableString label = new SpannableString("\u00d7\u2009" + persianDigits(Math.max(0, value)));
        label.setSpan(new RelativeSizeSpan(1.25f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    void showGemInfo() {
        activity.showAppNotice("\u0627\u0645\u062a\u06cc\u0627\u0632 \u0627\u0644\u0645\u0627\u0633",
                "\u0628\u0627 \u0647\u0631 \u067e\u0644\u0647 \u0645\u0648\u0641\u0642 \u0627\u0645\u062a\u06cc\u0627\u0632 \u0645\u06cc\u200c\u06af\u06cc\u0631\u06cc. \u0641\u062a\u062d \u0627\u0648\u0644\u06cc\u0646 \u0642\u0644\u0647 \u0645\u062c\u0645\u0648\u0639\u0627\u064b \u06f1\u06f0\u06f0\u06f0 \u0627\u0645\u062a\u06cc\u0627\u0632 \u062f\u0627\u0631\u062f\u061b \u0686\u0627\u0644\u0634\u200c\u0647\u0627\u06cc \u0628\u0639\u062f\u06cc \u0627\u0631\u0632\u0634 \u0628\u06cc\u0634\u062a\u0631\u06cc \u062f\u0627\u0631\u0646\u062f. \u0627\u0644\u0645\u0627\u0633\u200c\u0647\u0627 \u0628\u0631\u0627\u06cc \u0686\u0627\u0644\u0634 \u0648\u06cc\u0698\u0647 \u0642\u0627\u0628\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u200c\u0627\u0646\u062f \u0648 \u0641\u0639\u0644\u0627\u064b \u0627\u0631\u0632\u0634 \u067e\u0648\u0644\u06cc \u0646\u062f\u0627\u0631\u0646\u062f.");
    }

    // Flies the earned diamonds from the source view to the header counter,
    // then counts the header up; without animations it settles at once.
    void flyReward(View source, int stageIndex, int delta, Runnable end) {
        // Runs only for the delta still pending and on an attached page; otherwise it just calls
        // end. A new flight cancels any earlier flight and count-up.
        if (delta > 0 && pendingGemDelta == delta && pageRoot != null && pageRoot.isAttachedToWindow()) {
            LinearLayout root = pageRoot;
            TextView counter = gemNumber;
            View destination = counter;
            int balance = gemCount();
            // The counter starts from the balance before the reward, so 130 with a delta of 30
            // starts at 100.
            int startValue = Math.max(0, balance - delta);
            if (rewardFlight != null) rewardFlight.cancel();
            if (gemAnimator != null) gemAnimator.cancel();
            // With system animations off the counter jumps to the balance, the delta is consumed
            // and end runs at once.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                pendingGemDelta = 0;
                counter.setText(gemLabel(balance));
                end.run();
                return;
            }
            // rewardAnimating is set before any view work, so taps during the flight are ignored.
            rewardAnimating = true;
            counter.setText(gemLabel(startValue));
            int[] rootAt = new int[2];
            int[] destinationAt = new int[2];
            int[] sourceAt = new int[2];
            root.getLocationInWindow(rootAt);
            // The flight aims at the header gem icon when it exists, else at the counter text.
            if (headerGem != null) destination = headerGem;
            destination.getLocationInWindow(destinationAt);
            source.getLocationInWindow(sourceAt);
            // The start point is the map's stage anchor for map sources or the source's centre
            // otherwise; both ends are converted to coordinates relative to pageRoot, whose
            // overlay hosts the flight. Example: source at window x 40, root at 0, anchor x 60
            // gives fromX 100.
            PointF anchor = source instanceof ChallengeAscentView
                    ? ((ChallengeAscentView) source).stageAnchor(stageIndex)
                    : new PointF(source.getWidth() / 2f, source.getHeight() / 2f);
            float fromX = sourceAt[0] - rootAt[0] + anchor.x;
            float fromY = sourceAt[1] - rootAt[1] + anchor.y;
            float toX = destination.getWidth() / 2f + (destinationAt[0] - rootAt[0]);
            float toY = destinationAt[1] - rootAt[1] + destination.getHeight() / 2f;
            DiamondRewardFlight flight = new DiamondRewardFlight(activity, font(true), delta, fromX, fromY, toX, toY);
            rewardFlight = flight;
            // Views added to an overlay are not laid out by their host, so the flight is sized to
            // the root explicitly.
            flight.layout(0, 0, root.getWidth(), root.getHeight());
            root.getOverlay().add(flight);
            flight.start(() -> {
                root.getOverlay().remove(flight);
                rewardFlight = null;
                // If the page closed during the flight the count-up is skipped; end runs only when
                // the same root is still current and attached after the count-up.
                if (!root.isAttachedToWindow()) {
                    rewardAnimating = false;
                    return;
                }
                // The count-up runs only after the flight lands, with the same delta, which is
                // still pending at that point.
                animateGemCounter(delta, () -> {
                    rewardAnimating = false;
                    if (root == pageRoot && root.isAttachedToWindow()) end.run();
                });
            });
            return;
        }
        end.run();
    }

    /**
     * Counts the header from balance minus delta up to the balance over 500 ms, tinted and
     * enlarged while running. The delta is consumed here, so the count-up happens once per reward.
     */
    void animateGemCounter(int delta, Runnable end) {
        if (delta > 0 && pendingGemDelta == delta && gemNumber != null && gemNumber.isAttachedToWindow()) {
            pendingGemDelta = 0;
            TextView counter = gemNumber;
            int to = gemCount();
            int from = Math.max(0, to - delta);
            if (gemAnimator != null) gemAnimator.cancel();
            counter.animate().cancel();
            if (!ValueAnimator.areAnimatorsEnabled()) {
                counter.setText(gemLabel(to));
                end.run();
                return;
            }
            counter.setText(gemLabel(from));
            counter.setTextColor(CYAN);
            counter.setScaleX(1.1f);
            counter.setScaleY(1.1f);
            gemAnimator = ValueAnimator.ofInt(from, to);
            gemAnimator.setDuration(500);
            gemAnimator.setInterpolator(new DecelerateInterpolator());
            gemAnimator.addUpdateListener(animation -> {
                if (counter.isAttachedToWindow()) counter.setText(gemLabel((Integer) animation.getAnimatedValue()));
            });
            // onAnimationEnd also runs when the animator is cancelled; stopRewardMotion() removes
            // listeners first to suppress it.
            gemAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    counter.setText(gemLabel(to));
                    counter.setTextColor(WHITE);
                    counter.setScaleX(1f);
                    counter.setScaleY(1f);
                    end.run();
                }
            });
            gemAnimator.start();
            return;
        }
        end.run();
    }

    /**
     * Starts a climb or a new attempt. A next cycle is allowed only after all 21 days and starts
     * at tomorrow's midnight; retries and first joins start now. Joining again raises the attempt
     * so the ledger starts empty, and every start gets a new analytics attempt id. Example:
     * attempt 2, cycle 1 finishing all days becomes attempt 3, cycle 2.
     */
    void beginChallenge(boolean nextCycle) {
        // Outstanding day events of the old attempt are sent before its keys are left behind.
        reconcileChallengeLogs();
        long start = challengeNow();
        int attempt = attempt();
        int cycle = cycle();
        // A next cycle requested before 21 successes changes nothing.
        if (nextCycle && realState()[0] < DAYS) return;
        if (nextCycle && !oneSentenceQa()) {
            // The next climb begins tomorrow.
            Calendar tomorrow = day(start);
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            start = tomorrow.getTimeInMillis();
        }
        // Attempt, cycle, start time and attempt id go in one edit.
        prefs.edit().putInt("diamond_attempt", joined() ? attempt + 1 : attempt)
                .putInt("diamond_cycle", nextCycle ? cycle + 1 : cycle).putLong("started_live_v1", start)
                .putString("analytics_attempt_id", UUID.randomUUID().toString()).apply();
        completedAscent = false;
        pendingGemDelta = 0;
        // One foundation record per cycle: a retry after a failed attempt keeps the cycle's baseline.
        ChallengeFoundation.start(activity, "climb-" + cycle(), "daily_21", activity.analytics);
    }

    /**
     * Awards a stage once per day: the goal flag guards against a second award. Stage 21 adds the
     * cycle bonus, and the sum is capped at Integer.MAX_VALUE in long arithmetic. The reward is
     * left in pendingGemDelta for the next challenge page build to animate.
     */
    void finishStage(String prefix, int stageIndex, boolean skip) {
        if (skip || stageIndex < 1 || stageIndex > DAYS) return;
        if (prefs.getBoolean(prefix + "goal", false)) return;
        int reward = ChallengeDiamondPolicy.stagePoints(stageIndex) + (stageIndex == DAYS ? ChallengeDiamondPolicy.bonus(cycle()) : 0);
        int balance = (int) Math.min(Integer.MAX_VALUE, (long) gemCount() + reward);
        // The goal flag and the new balance are written in the same edit.
        prefs.edit().putBoolean(prefix + "goal", true).putInt("diamond_points_v2", balance).apply();
        pendingGemDelta = reward;
        if (!oneSentenceQa()) {
            Calendar today = day(challengeNow());
            logChallenge("challenge_daily_goal_reached", today, stageIndex, "complete", 0, -1, null);
            // Milestone events for stages 1, 3, 7, 14 and 21; every seventh stage also records a
            // pending content reward under the attempt id.
            if (stageIndex == 1 || stageIndex == 3 || stageIndex == 7 || stageIndex == 14 || stageIndex == 21) {
                logChallenge("challenge_day_" + stageIndex + "_completed", today, stageIndex, "milestone_" + stageIndex, 0, -1, null);
                MeritRewards.recordLearningMilestone(activity.analytics, "challenge_day_" + stageIndex, stageIndex);
            }
            if (stageIndex == DAYS) {
                logChallenge("challenge_completed", today, stageIndex, "cycle_complete", 0, -1, null);
                ChallengeFoundation.complete(activity, "climb-" + cycle(), activity.analytics);
            }
            if (stageIndex % 7 == 0) {
                logChallenge("challenge_content_reward_pending_" + stageIndex, today, stageIndex, "reward_pending_" + stageIndex, 0, -1, null);
                ChallengeRewardContent.remember(activity,
                        prefs.getString("analytics_attempt_id",
                                "legacy-" + prefs.getLong("started_live_v1", 0L) + "-" + attempt()), stageIndex);
            }
        }
        refreshNav();
    }

    /**
     * Entry point for a passed practice sentence: it counts only for today's remaining queue in an
     * active live climb. The stage is computed before the pass is written, while today is not yet
     * a success. Example: 4 earlier successes and the twentieth pass today give stage 5.
     */
    void accepted(boolean passed, int sentenceId) {
        if (!enabled() || !passed || demo >= 0 || !activeChallenge() || sentenceId <= 0) return;
        String prefix = dayPrefix(day(challengeNow()));
        // Sentences outside today's remaining queue, including repeats of one already passed, are
        // ignored before anything is written.
        if (!remainingDailyQueue().contains(sentenceId)) return;
        int goal = target();
        int stageIndex = oneSentenceQa() ? stage() : Math.min(DAYS, realState()[0] + 1);
        // The pass is written before counting, so realToday() below includes it.
        prefs.edit().putBoolean(prefix + "pass_" + sentenceId, true).apply();
        if (realToday() >= goal) finishStage(prefix, stageIndex, false);
        refreshNav();
    }

    void invite() { enabled(); }

    /**
     * Refreshes the ring, the challenge icons and the day badge in both navigation bars, after
     * trying pending day logs. The ring shows during an active climb or in most preview states,
     * and then hides the slot icon.
     */
    void refreshNav() {
        if (!enabled()) return;
        reconcileChallengeLogs();
        // && binds tighter than ||, so this reads as (a positive preview state other than 6 and 7)
        // or (live, joined, unfinished and not failed).
        boolean showRing = demo > 0 && demo != 6 && demo != 7
                || demo < 0 && joined() && realState()[0] < DAYS && realState()[3] == 0;
        int shown;
        // Preview states show fixed counts: 7 for state 1, none for 0, 8 and 9, and a full ring
        // for the rest.
        if (demo < 0) shown = realToday();
        else if (demo == 1) shown = 7;
        else if (demo != 0 && demo != 8 && demo != 9) shown = target();
        else shown = 0;
        if (navRing != null) {
            navRing.set(shown, showRing);
            navRing.setVisibility(showRing ? View.VISIBLE : View.INVISIBLE);
        }
        if (pageRing != null) {
            pageRing.set(shown, showRing);
            pageRing.setVisibility(showRing ? View.VISIBLE : View.INVISIBLE);
            if (pageIcons[2] != null) pageIcons[2].setVisibility(showRing ? View.INVISIBLE : View.VISIBLE);
        }
        // The activity's own bottom navigation follows the same icon-or-ring rule.
        if (activity.bottomNavIcons[2] != null) activity.bottomNavIcons[2].setVisibility(showRing ? View.INVISIBLE : View.VISIBLE);
        int pendingDay = pendingDay();
        if (activity.homeBottomNav != null) activity.homeBottomNav.setChallengeDay(pendingDay);
        if (pageNav != null) pageNav.setChallengeDay(pendingDay);
    }

    void celebrate(View cup) {
        // A short zoom-in with a slight overshoot.
        cup.setScaleX(0.82f);
        cup.setScaleY(0.82f);
        cup.setAlpha(0.6f);
        cup.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(420)
                .setInterpolator(new OvershootInterpolator(0.85f)).start();
    }

    /**
     * Row with a numbered or checked dot and a label for one milestone day; gold once success
     * reaches day.
     */
    void milestone(LinearLayout parent, int day, String label, int success) {
        LinearLayout row = row(); TextView dot = text(success >= day ? "\u2713" : persianDigits(day), 16, success >= day ? BG : GOLD, true); dot.setGravity(Gravity.CENTER); dot.setBackground(roundedBackground(success >= day ? GOLD : BG, 24, STROKE)); row.addView(dot, new LinearLayout.LayoutParams(toPixels(38), toPixels(38)));
        LinearLayout text = col(); text.setPadding(toPixels(10), 0, toPixels(10), 0); line(text, "\u0631\u0648\u0632 " + persianDigits(day), 11, MUTED, false); line(text, label, 15, success >= day ? GOLD : WHITE, true); weight(row, text, -2); add(parent, row, 54); }
    /**
     * Seven-step track drawn right to left: circles up to filled are gold and checked, the next
     * one is outlined in gold, and the gold line runs from the rightmost circle to the last filled
     * one, so filled 3 spans two steps.
     */
    final class Track extends View { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final int filled; Track(Context c, int filled) { super(c); this.filled = filled; setContentDescription(persianDigits(filled) + " \u0627\u0632 \u0647\u0641\u062a \u0631\u0648\u0632"); } @Override protected void onDraw(Canvas cv) {
        float radius = Math.min(activity.dp(16), getWidth() / 17f), inset = radius + activity.dp(4), right = getWidth() - inset, y = getHeight() * .42f, step = (right - inset) / 6f; p.setStrokeWidth(activity.dp(2)); p.setColor(STROKE); cv.drawLine(inset, y, right, y, p); if (filled > 0) { p.setColor(GOLD); cv.drawLine(right, y, right - Math.min(6, filled - 1) * step, y, p); }
        for (int i = 0; i < 7; i++) { float x = right - i * step; p.setColor(i < filled ? GOLD : PANEL); cv.drawCircle(x, y, radius, p); p.setStyle(Paint.Style.STROKE); p.setColor(i == filled ? GOLD : STROKE); cv.drawCircle(x, y, radius, p); p.setStyle(Paint.Style.FILL); p.setColor(i < filled ? BG : MUTED); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(radius * .85f); cv.drawText(i < filled ? "\u2713" : persianDigits(i + 1), x, y + radius * .28f, p); }
    } }
    /**
     * Round panel holding the gift or trophy drawing borrowed from an off-screen JourneyView.
     */
    final class Art extends View { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final boolean seal; final JourneyView art; Art(Context c, boolean seal) { super(c); this.seal = seal; art = new JourneyView(c, 0, 0); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); } @Override protected void onDraw(Canvas cv) {
        float u = Math.min(getWidth(), getHeight()) / 40f, cx = getWidth() / 2f, cy = getHeight() / 2f; p.setColor(PANEL); cv.drawCircle(cx, cy, u * 18f, p); art.gift(cv, cx, cy, u * .9f, GOLD, seal);
    } }
    /**
     * Progress ring for today's sentences. set() clamps to 0..target and animates the drawn value
     * over 340 ms; the small variant is the navigation overlay, the large one adds a glow, the
     * count and a caption.
     */
    final class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final boolean small; boolean active; int navAccent = WHITE;
        int count = 0; float animated = 0; ValueAnimator animation;
        Ring(Context c, boolean small) { super(c); this.small = small; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        void setNavAccent(int color) { if (navAccent != color) { navAccent = color; invalidate(); } }
        void set(int value, boolean enabled) {
            // Nothing happens when both count and active state are unchanged, which stops every
            // refreshNav() from restarting the animation.
            int target = Math.max(0, Math.min(target(), value)); if (count == target && active == enabled) return;
            count = target; active = enabled; if (animation != null) animation.cancel(); animation = ValueAnimator.ofFloat(animated, target); animation.setDuration(340); animation.setInterpolator(new DecelerateInterpolator()); animation.addUpdateListener(x -> { animated = (Float) x.getAnimatedValue(); invalidate(); }); animation.start(); invalidate(); }
        /**
         * The background track is drawn first; the large ring adds a wider faint glow while the
         * goal is open.
         */
        @Override protected void onDraw(Canvas cv) { float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * .86f, w = Math.max(2f, r * .12f); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setColor(STROKE); cv.drawCircle(cx, cy, r, p); if (!small && count < target()) { p.setColor(Color.argb(45, 0, 198, 255)); p.setStrokeWidth(w + activity.dp(4)); cv.drawCircle(cx, cy, r, p); p.setStrokeWidth(w); }
            // The small nav ring uses the tab accent; the large ring shows progress colors.
            p.setColor(small ? navAccent : (count >= target() ? GREEN : CYAN));
            if (!small && count == 0) cv.drawCircle(cx, cy, r, p);
            // The arc starts at twelve o'clock and sweeps 360 × animated / target degrees, so 10
            // of 20 sentences sweeps 180 degrees.
            p.setStrokeCap(Paint.Cap.ROUND); cv.drawArc(cx - r, cy - r, cx + r, cy + r, -90, 360f * animated / target(), false, p);
            // A completed count draws a tick instead of the number or cup.
            if (count >= target()) { Path tick = new Path(); tick.moveTo(cx - r * .45f, cy); tick.lineTo(cx - r * .1f, cy + r * .35f); tick.lineTo(cx + r * .5f, cy - r * .35f); cv.drawPath(tick, p); }
            else {
                p.setStyle(Paint.Style.FILL); p.setTypeface(font(true)); p.setTextAlign(Paint.Align.CENTER); p.setColor(WHITE);
                if (small) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.2f, r * .12f)); p.setColor(navAccent);
                    // Small variant: an outlined trophy cup with stem and base.
                    Path cup = new Path();
                    cup.moveTo(cx - r * .38f, cy - r * .42f); cup.lineTo(cx + r * .38f, cy - r * .42f);
                    cup.lineTo(cx + r * .38f, cy); cup.quadTo(cx + r * .38f, cy + r * .27f, cx, cy + r * .27f);
                    cup.quadTo(cx - r * .38f, cy + r * .27f, cx - r * .38f, cy); cup.close(); cv.drawPath(cup, p);
                    cv.drawLine(cx, cy + r * .27f, cx, cy + r * .52f, p);
                    cv.drawLine(cx - r * .3f, cy + r * .52f, cx + r * .3f, cy + r * .52f, p);
                } else { p.setTextSize(r * .74f); cv.drawText(persianDigits(count), cx, cy, p); }
                if (!small) { p.setTextSize(r * .25f); p.setColor(MUTED); cv.drawText("\u0627\u0632 " + persianDigits(target()) + " \u062c\u0645\u0644\u0647", cx, cy + r * .44f, p); } } p.setStyle(Paint.Style.FILL); }
    }

    /**
     * Shield icon of the absence allowance, cyan while absences remain and muted once they are
     * used up.
     */
    final class GraceMark extends View {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean available;

        GraceMark(Context c, boolean available) {
            super(c);
            this.available = available;
            setContentDescription(available
                    ? "\u06f1 \u0641\u0631\u0635\u062a \u062c\u0628\u0631\u0627\u0646\u06cc \u062f\u0631 \u0627\u06cc\u0646 \u062f\u0648\u0631\u0647"
                    : "\u0641\u0631\u0635\u062a \u062c\u0628\u0631\u0627\u0646\u06cc \u0627\u06cc\u0646 \u062f\u0648\u0631\u0647 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0634\u062f\u0647");
            setTooltipText(!available
                    ? "\u0641\u0631\u0635\u062a \u062c\u0628\u0631\u0627\u0646\u06cc \u0627\u06cc\u0646 \u062f\u0648\u0631\u0647 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0634\u062f\u0647"
                    : "\u06f1 \u0641\u0631\u0635\u062a \u062c\u0628\u0631\u0627\u0646\u06cc \u062f\u0631 \u0627\u06cc\u0646 \u062f\u0648\u0631\u0647");
        }

        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            ink.setColor(available ? CYAN : MUTED);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(toPixels(1));
            ink.setStrokeJoin(Paint.Join.ROUND);
            // Shield outline.
            Path shield = new Path();
            // The outline is built from dp offsets around the centre, about 20dp wide and 24dp
            // tall, so the view needs at least that size.
            shield.moveTo(cx, cy - toPixels(12));
            shield.lineTo(toPixels(10) + cx, cy - toPixels(8));
            shield.lineTo(toPixels(9) + cx, toPixels(2) + cy);
            shield.quadTo(toPixels(8) + cx, toPixels(8) + cy, cx, toPixels(12) + cy);
            shield.quadTo(cx - toPixels(8), toPixels(8) + cy, cx - toPixels(9), toPixels(2) + cy);
            shield.lineTo(cx - toPixels(10), cy - toPixels(8));
            shield.close();
            cv.drawPath(shield, ink);
            ink.setStyle(Paint.Style.FILL);
            ink.setTypeface(font(true));
            ink.setTextSize(toPixels(12));
            ink.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Padlock outline scaled to the view: a rounded body in the lower part and a half-circle
     * shackle above it.
     */
    final class LockMark extends View {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        LockMark(Context c) {
            super(c);
            setContentDescription("\u0642\u0641\u0644");
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            ink.setColor(MUTED);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(Math.max(1f, 0.09f * w));
            float corner = w * 0.08f;
            cv.drawRoundRect(w * 0.24f, h * 0.44f, w * 0.76f, h * 0.91f, corner, corner, ink);
            cv.drawArc(w * 0.33f, h * 0.12f, w * 0.67f, h * 0.61f, 180f, 180f, false, ink);
        }
    }

    // Three-row serpentine map of the 21 days, with gift stations every seventh day.
    final class JourneyView extends View {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint lettering = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final int trackColor = Color.rgb(29, 49, 73);
        final int futureFill = Color.rgb(11, 31, 52);
        final int futureText = MUTED;
        final int done;
        final int current;

        /**
         * The completed count is clamped to 0..21; current is kept as given, and only 1..21 is
         * mentioned in the description or matches a station.
         */
        JourneyView(Context c, int completed, int current) {
            super(c);
            done = Math.max(0, Math.min(21, completed));
            this.current = current;
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            setContentDescription(new StringBuilder("\u0645\u0633\u06cc\u0631 \u0686\u0627\u0644\u0634\u060c ")
                    .append(persianDigits(done))
                    .append(" \u0631\u0648\u0632 \u0627\u0632 \u06f2\u06f1 \u0631\u0648\u0632. ")
                    .append(current > 0 && current <= 21
                            ? "\u0631\u0648\u0632 " + persianDigits(current) + ". " : "")
                    .append("\u067e\u0627\u062f\u0627\u0634 \u067e\u06cc\u0634\u200c\u0628\u06cc\u0646\u06cc\u200c\u0634\u062f\u0647 \u0631\u0648\u0632 \u06f7: \u06f2\u06f0\u06f0 \u062c\u0645\u0644\u0647\u060c \u0631\u0648\u0632 \u06f1\u06f4: \u06f2\u06f0\u06f0 \u062c\u0645\u0644\u0647\u060c \u0631\u0648\u0632 \u06f2\u06f1: \u06f3\u06f0\u06f0 \u062c\u0645\u0644\u0647.")
                    .toString());
        }

        void fill(int color) {
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(color);
            ink.setShader(null);
        }

        void stroke(int color, float width) {
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(color);
            ink.setStrokeWidth(width);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        void label(Canvas cv, String value, float x, float y, float size, int color) {
            fill(color);
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setTypeface(font(true));
            ink.setTextSize(size);
            cv.drawText(value, x, y, ink);
        }

        // Two-line caption centered under x; the first line shrinks to fit and
        // the second is drawn smaller.
        void caption(Canvas cv, String value, float x, float y, int color) {
            // Caption width is at most 116dp; if the first line is wider than width minus 4dp, the
            // text size is scaled down in proportion, e.g. a 140-pixel line with 112 pixels free
            // turns size 13 into about 10.4. The caption is clamped horizontally to stay inside
            // the view, and value must contain a newline.
            int width = Math.min(toPixels(116), getWidth());
            lettering.setTypeface(font(true));
            lettering.setTextSize(toPixels(13));
            lettering.setColor(GOLD);
            String firstLine = value.substring(0, value.indexOf('\n'));
            float measured = lettering.measureText(firstLine);
            if (measured > width - toPixels(4)) {
                lettering.setTextSize(lettering.getTextSize() * (width - toPixels(4)) / measured);
            }
            SpannableString styled = new SpannableString(value);
            styled.setSpan(new RelativeSizeSpan(0.78f), firstLine.length() + 1, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StaticLayout layout = StaticLayout.Builder.obtain(styled, 0, styled.length(), lettering, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR).setIncludePad(false).build();
            float left = Math.max(0f, Math.min(getWidth() - width, x - width / 2f));
            cv.save();
            cv.translate(left, y);
            layout.draw(cv);
            cv.restore();
        }

        // Draws a trophy (trophy == true) or a wrapped gift box on a 40-unit grid.
        void gift(Canvas cv, float x, float y, float scale, int color, boolean trophy) {
            // Shapes are authored in small units around the origin; translate and scale place them
            // and save/restore keeps the transform local. The trophy is a medal with ribbons and a
            // star; otherwise a box with lid, strap and bow.
            cv.save();
            cv.translate(x, y);
            cv.scale(scale, scale);
            int highlight = Color.rgb(255, 235, 176);
            int mid = GOLD;
            int shade = GOLD;
            if (trophy) {
                fill(GOLD);
                Path ribbons = new Path();
                ribbons.moveTo(-10f, -13f);
                ribbons.lineTo(-3f, 0f);
                ribbons.lineTo(-10f, 10f);
                ribbons.lineTo(-11f, 5f);
                ribbons.lineTo(-15f, 7f);
                ribbons.lineTo(-12f, -2f);
                ribbons.close();
                ribbons.moveTo(10f, -13f);
                ribbons.lineTo(3f, 0f);
                ribbons.lineTo(10f, 10f);
                ribbons.lineTo(11f, 5f);
                ribbons.lineTo(15f, 7f);
                ribbons.lineTo(12f, -2f);
                ribbons.close();
                cv.drawPath(ribbons, ink);
                fill(mid);
                ink.setShader(new LinearGradient(-10f, -13f, 12f, 9f, new int[]{highlight, mid, shade}, null,
                        Shader.TileMode.CLAMP));
                cv.drawCircle(0f, -3f, 12f, ink);
                ink.setShader(null);
                stroke(highlight, 1f);
                cv.drawCircle(0f, -3f, 9.8f, ink);
                fill(BG);
                Path star = new Path();
                // Ten points alternating between radius 7 and 3.2, starting at the top, form a
                // five-pointed star centred 3 units up.
                for (int point = 0; point < 10; point++) {
                    double angle = point * Math.PI / 5.0 - Math.PI / 2.0;
                    float radius = point % 2 == 0 ? 7f : 3.2f;
                    float px = (float) Math.cos(angle) * radius;
                    float py = (float) Math.sin(angle) * radius + -3f;
                    if (point == 0) star.moveTo(px, py);
                    else star.lineTo(px, py);
                }
                star.close();
                cv.drawPath(star, ink);
                fill(highlight);
                cv.drawCircle(-5f, -10f, 1f, ink);
            } else {
                fill(shade);
                cv.drawRoundRect(-12f, -2f, 12f, 12f, 3f, 3f, ink);
                ink.setShader(new LinearGradient(-11f, -1f, 11f, 12f, new int[]{highlight, mid, shade}, null,
                        Shader.TileMode.CLAMP));
                cv.drawRoundRect(-11f, -2f, 11f, 11f, 2f, 2f, ink);
                ink.setShader(null);
                fill(mid);
                ink.setShader(new LinearGradient(-12f, -7f, 12f, 1f, highlight, mid, Shader.TileMode.CLAMP));
                cv.drawRoundRect(-13f, -7f, 13f, 0f, 2f, 2f, ink);
                ink.setShader(null);
                fill(Color.rgb(255, 237, 184));
                cv.drawRect(-2f, -7f, 2f, 11f, ink);
                stroke(highlight, 2.3f);
                Path bow = new Path();
                bow.moveTo(0f, -7f);
                bow.cubicTo(-15f, -7f, -11f, -17f, -4f, -12f);
                bow.cubicTo(-2f, -11f, -1f, -9f, 0f, -7f);
                bow.cubicTo(3f, -15f, 13f, -15f, 11f, -9f);
                bow.cubicTo(9f, -6f, 4f, -7f, 0f, -7f);
                cv.drawPath(bow, ink);
                fill(highlight);
                cv.drawCircle(0f, -7f, 2.5f, ink);
            }
            ink.setShader(null);
            cv.restore();
        }

        /**
         * Small padlock on a page-coloured disc, drawn on gift stations not yet reached.
         */
        void lock(Canvas cv, float x, float y, float scale) {
            fill(BG);
            cv.drawCircle(x, y, toPixels(7), ink);
            cv.save();
            cv.translate(x, y);
            cv.scale(scale, scale);
            stroke(MUTED, 1.6f);
            cv.drawRoundRect(-4f, -1f, 4f, 5f, 1f, 1f, ink);
            cv.drawArc(-2.8f, -5f, 2.8f, 1f, 180f, 180f, false, ink);
            cv.restore();
        }

        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            float width = getWidth();
            float height = getHeight();
            if (width <= 0f || height <= 0f) return;
            // Layout: edge margin at most 32dp or 10.5% of the width, six equal steps between
            // columns, rows rowGap apart after reserving 116dp. Rows 0 and 2 run right to left and
            // row 1 left to right, so the path snakes, and a sine over the column bows each row by
            // 8dp, inverted on the middle row.
            float edge = Math.min(toPixels(32), 0.105f * width);
            float step = (width - edge * 2f) / 6f;
            float top = toPixels(34);
            float rowGap = (height - toPixels(116)) / 2f;
            float[] xs = new float[21];
            float[] ys = new float[21];
            for (int i = 0; i < 21; i++) {
                int rowIndex = i / 7;
                int column = i % 7;
                xs[i] = rowIndex % 2 == 0 ? width - edge - column * step : edge + column * step;
                ys[i] = rowIndex * rowGap + top + (float) Math.sin(column * Math.PI / 6.0)
                        * toPixels(rowIndex == 1 ? -8 : 8);
            }
            // Segment i joins day i+1 to day i+2 and turns green only when both ends are reached.
            // Segments 6 and 13 cross rows: day 7 sits at the left end and day 14 at the right, so
            // they curve down along that edge.
            for (int i = 0; i < 20; i++) {
                stroke(i + 2 <= done ? GREEN : trackColor, toPixels(2));
                if (i != 6 && i != 13) {
                    Path segment = new Path();
                    segment.moveTo(xs[i], ys[i]);
                    float midX = (xs[i] + xs[i + 1]) / 2f;
                    segment.cubicTo(midX, ys[i], midX, ys[i + 1], xs[i + 1], ys[i + 1]);
                    cv.drawPath(segment, ink);
                } else {
                    // Row ends turn down along the left or right edge.
                    float turnX = toPixels(5);
                    if (i != 6) turnX = width - turnX;
                    Path turn = new Path();
                    turn.moveTo(xs[i], ys[i]);
                    float fromY = ys[i];
                    float bend = 0.15f * rowGap;
                    // Each turn is two cubics: out to the edge at the row's height and down to
                    // halfway between rows, then on to the next row's first station.
                    turn.cubicTo(turnX, fromY, turnX, fromY + bend, turnX, fromY + 0.5f * rowGap);
                    float toY = ys[i + 1];
                    turn.cubicTo(turnX, toY - bend, turnX, toY, xs[i + 1], toY);
                    cv.drawPath(turn, ink);
                }
            }
            for (int index = 0; index < 21; index++) {
                int dayNumber = index + 1;
                boolean reached = dayNumber <= done;
                boolean isCurrent = dayNumber == current;
                boolean milestone = dayNumber % 7 == 0;
                // Radius grows for the gift stations 7, 14 and 21 and is capped by a fraction of
                // the column step, so stations do not overlap on narrow views.
                float radius = Math.min(toPixels(dayNumber == 21 ? 29 : dayNumber == 14 ? 26 : dayNumber == 7 ? 22 : 19),
                        (dayNumber == 21 ? 0.59f : dayNumber == 14 ? 0.55f : dayNumber == 7 ? 0.47f : 0.37f) * step);
                float x = xs[index];
                float y = ys[index];
                // The current unreached stage is enlarged by 12%, within its cap, and gets a faint
                // cyan halo.
                if (isCurrent && !reached) {
                    radius = Math.min((milestone ? 0.62f : 0.45f) * step, radius * 1.12f);
                    fill(Color.argb(45, 0, 198, 255));
                    cv.drawCircle(x, y, toPixels(4) + radius, ink);
                }
                fill(reached ? GREEN : futureFill);
                cv.drawCircle(x, y, radius, ink);
                stroke(reached ? GREEN : isCurrent ? CYAN : trackColor,
                        isCurrent ? toPixels(2) : Math.max(1, toPixels(1)));
                cv.drawCircle(x, y, radius, ink);
                int color = WHITE;
                // Gift stations show the gift or trophy, the day number below it, a lock or green
                // check badge at the upper right, and a two-line reward caption under the circle.
                if (milestone) {
                    // The gift scale ties the drawing to the station radius; day 21 draws the
                    // trophy, days 7 and 14 a gift box.
                    gift(cv, x, y - toPixels(4), radius / 20f, GOLD, dayNumber == 21);
                    label(cv, persianDigits(dayNumber), x, y + 0.78f * radius, toPixels(12), reached ? WHITE : MUTED);
                    if (!reached) {
                        float offset = 0.72f * radius;
                        lock(cv, x + offset, y - offset, toPixels(1));
                    } else {
                        fill(GREEN);
                        float offset = 0.72f * radius;
                        float badgeX = x + offset;
                        float badgeY = y - offset;
                        cv.drawCircle(badgeX, badgeY, toPixels(6), ink);
                        label(cv, "\u2713", badgeX, toPixels(3) + badgeY, toPixels(9), WHITE);
                    }
                    String reward = dayNumber == 21
                            ? "\u06f3\u06f0\u06f0 \u062c\u0645\u0644\u0647\n\u067e\u0627\u062f\u0627\u0634"
                            : "\u06f2\u06f0\u06f0 \u062c\u0645\u0644\u0647\n\u067e\u0627\u062f\u0627\u0634";
                    float captionY = y + radius + toPixels(5);
                    if (!reached) color = GOLD;
                    caption(cv, reward, x, captionY, color);
                } else {
                    // Ordinary stations show a check once reached, otherwise the day number, cyan
                    // for the current day.
                    String mark = reached ? "\u2713" : persianDigits(dayNumber);
                    float labelY = toPixels(5) + y;
                    float size = toPixels(15);
                    if (!reached) color = isCurrent ? CYAN : futureText;
                    label(cv, mark, x, labelY, size, color);
                }
            }
        }
    }
}
