/*
 * Builds a bottom navigation bar of up to five tabs whose arrays are indexed by tab index, not by
 * on-screen position, with null entries for a tab left out. The constructor lays the tabs out,
 * wires each click to the caller's Selection and ends with select(0). select restyles every
 * present tab from the shared selectedIndex and execution fields. Tab 2 can carry challenge parts:
 * a day badge, an invite cue whose session is kept per activity, and an overlay attached later
 * through setChallengeOverlay.
 */
package com.jaltavik.english11000;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

final class SharedBottomNav extends android.widget.LinearLayout {
    /**
     * Weak keys let an activity's invite session be reused by a rebuilt nav bar for that same
     * activity without the map keeping the activity alive.
     */
    private static final WeakHashMap<MainActivity, ChallengeInviteCue.Session> sessions = new WeakHashMap<>();
    private static final int ACTIVE = SharedPageHeader.CYAN;
    private static final int INACTIVE = SharedPageHeader.SECONDARY;
    interface Selection { void onSelect(int index); }

    /**
     * These arrays are visible to the package; an omitted tab leaves null in each of them, so
     * callers must check before use.
     */
    final android.widget.ImageView[] icons = new android.widget.ImageView[5];
    final android.widget.TextView[] labels = new android.widget.TextView[5];
    final View[] frames = new View[5];
    final NeonPerimeterGlintView[] glints = new NeonPerimeterGlintView[5];
    final android.widget.FrameLayout[] slots = new android.widget.FrameLayout[5];
    private final android.widget.FrameLayout[] items = new android.widget.FrameLayout[5];
    private final MainActivity a;
    private int selectedIndex = 0;
    /**
     * While true, tab 2 is styled white when selected and every glint is hidden.
     */
    private boolean execution = false;
    private android.animation.ValueAnimator executionPulse;
    private ChallengeInviteCue cue;
    private View challengeOverlay;
    private android.widget.TextView challengePending;

    SharedBottomNav(MainActivity activity, boolean challengeEnabled, Selection selection) {
        super(activity); a = activity;
        // Forcing left-to-right keeps the order array below producing the same visual order under
        // a right-to-left locale.
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setPadding(dp(4), dp(3), dp(4), dp(3));
        setBackground(surface(Color.rgb(2, 24, 51), 10, Color.rgb(25, 79, 121)));
        String[] t = {"تمرین", "پیشرفت من", challengeEnabled ? "چالش" : "برنامه من", "سطح\u200cها",
                "بیشتر"};
        int[] r = {R.drawable.ic_practice_nav, R.drawable.ic_progress_nav, challengeEnabled ? R.drawable.ic_challenge_qa_nav : R.drawable.ic_plan_nav, R.drawable.ic_levels_nav, R.drawable.ic_more_nav};
        // Visual left-to-right order of the tab indices.
        int[] order = {4, 1, 2, 3, 0};
        for (int j = 0; j < 5; j++) {
            int i = order[j];
            // With progress enabled but the challenge off, tab 2 is dropped entirely: four tabs
            // share the width and index 2 stays null in every array.
            if (i == 2 && ChallengeProgress.progressEnabled() && !challengeEnabled) {
                continue;
            }
            android.widget.FrameLayout item = new android.widget.FrameLayout(a);
            items[i] = item;
            item.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            // Width 0 with weight 1 splits the bar evenly among the tabs actually added.
            addView(item, new LayoutParams(0, dp(54), 1));
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(VERTICAL); col.setGravity(Gravity.CENTER);
            col.setPadding(0, dp(2), 0, dp(2));
            item.addView(col, new android.widget.FrameLayout.LayoutParams(-1, -1));
            android.widget.FrameLayout slot = new android.widget.FrameLayout(a);
            slots[i] = slot;
            col.addView(slot, new LayoutParams(dp(34), dp(29)));
            android.widget.ImageView icon = new android.widget.ImageView(a);
            icons[i] = icon; icon.setImageResource(r[i]);
            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            slot.addView(icon, new android.widget.FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            if (i == 2 && challengeEnabled) {
                challengePending = new android.widget.TextView(a);
                challengePending.setTextColor(ChallengeProgress.GOLD);
                challengePending.setTextSize(10);
                challengePending.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
                challengePending.setIncludeFontPadding(false);
                challengePending.setGravity(Gravity.CENTER);
                challengePending.setBackgroundColor(Color.TRANSPARENT);
                // The badge sits at the slot's top right and negative margins push it past the
                // slot edge, which is why clipping is turned off on the slot and the column.
                android.widget.FrameLayout.LayoutParams pending = new android.widget.FrameLayout.LayoutParams(dp(17), dp(15), Gravity.TOP | Gravity.RIGHT);
                pending.rightMargin = -dp(7);
                pending.topMargin = -dp(1);
                slot.setClipChildren(false);
                slot.setClipToPadding(false);
                col.setClipChildren(false);
                slot.addView(challengePending, pending);
                // The badge starts hidden and out of accessibility; setChallengeDay fills and
                // shows it.
                challengePending.setVisibility(INVISIBLE);
                challengePending.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            android.widget.TextView label = new android.widget.TextView(a);
            labels[i] = label; label.setText(t[i]); label.setTextSize(10);
            label.setTypeface(a.persianTypeface()); label.setGravity(Gravity.CENTER);
            label.setTextDirection(View.TEXT_DIRECTION_RTL);
            label.setIncludeFontPadding(false); label.setSingleLine(true);
            label.setPadding(0, 0, 0, 0);
            label.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            LayoutParams labelParams = new LayoutParams(-1, dp(16));
            labelParams.topMargin = -dp(1); col.addView(label, labelParams);
            android.widget.FrameLayout.LayoutParams frameParams = new android.widget.FrameLayout.LayoutParams(-1, -1);
            frameParams.setMargins(dp(2), dp(2), dp(2), dp(2));
            View frame = new View(a);
            frames[i] = frame;
            frame.setBackground(surface(Color.TRANSPARENT, 11, ACTIVE));
            frame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(frame, frameParams);
            NeonPerimeterGlintView glint = new NeonPerimeterGlintView(a);
            glints[i] = glint;
            // Only the first argument depends on the index, rising 160 per tab, e.g. 1800 for tab
            // 0 and 2440 for tab 4, so no two tabs get the same value.
            glint.configure(1800L + i * 160L, 4600L, 900L, 10.5f, 0.5f);
            android.widget.FrameLayout.LayoutParams glintParams = new android.widget.FrameLayout.LayoutParams(-1, -1);
            glintParams.setMargins(dp(2), dp(2), dp(2), dp(2));
            item.addView(glint, glintParams);
            item.setContentDescription(t[i]);
            item.setFocusable(true);
            // i is declared inside the loop, so each listener reports its own tab index rather
            // than its visual position.
            item.setOnClickListener(v -> selection.onSelect(i));
            // Hiding the column's children leaves the item, described by its label text, as the
            // one accessible element per tab.
            col.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (challengeEnabled && slots[2] != null) {
            ChallengeInviteCue.Session inviteSession = sessions.get(a);
            if (inviteSession == null) { inviteSession = new ChallengeInviteCue.Session(); sessions.put(a, inviteSession); }
            cue = new ChallengeInviteCue(a, inviteSession,
                    () -> selectedIndex != 2 && !execution, icons[2], () -> challengeOverlay);
            slots[2].addView(cue, new android.widget.FrameLayout.LayoutParams(dp(29), dp(29), Gravity.CENTER));
            cue.setVisibility(VISIBLE);
        }
        select(0);
    }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable surface(int color, int radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), stroke); return d; }

    void setChallengeOverlay(View overlay) {
        android.widget.FrameLayout slot = slots[2];
        if (slot == null) { return; }
        challengeOverlay = overlay;
        slot.addView(overlay, new android.widget.FrameLayout.LayoutParams(dp(29), dp(29), Gravity.CENTER));
        // A FrameLayout draws later children on top, so the cue and then the badge are moved to
        // the end to stay above the newly added overlay.
        if (cue != null) {
            cue.bringToFront();
        }
        if (challengePending != null) challengePending.bringToFront();
        applyChallengeAccent();
    }

    void setChallengePending(boolean pending) {
        if (challengePending != null) {
            challengePending.setVisibility(pending ? VISIBLE : INVISIBLE);
            challengePending.bringToFront();
        }
    }

    /**
     * A day of 0 or below clears the text and hides the badge; a positive day such as 4 shows "4".
     */
    void setChallengeDay(int day) {
        if (challengePending != null) {
            challengePending.setText(day > 0 ? String.valueOf(day) : "");
            setChallengePending(day > 0);
        }
    }

    private void applyChallengeAccent() {
        // Only a ChallengeProgress.Ring overlay is tinted: white when tab 2 is selected during
        // execution, cyan when it is selected otherwise, and the secondary grey when another tab
        // is selected.
        if (challengeOverlay instanceof ChallengeProgress.Ring) {
            ((ChallengeProgress.Ring) challengeOverlay).setNavAccent(
                    selectedIndex == 2 ? (execution ? Color.WHITE : ACTIVE) : INACTIVE);
        }
    }
    void setChallengeExecution(boolean active) {
        // Returning on no change avoids restyling and restarting the pulse for nothing.
        if (execution == active) return;
        execution = active;
        // Re-running select with the current index restyles the tabs and starts or stops the pulse
        // for the new flag.
        select(selectedIndex);
    }

    private void stopExecutionPulse() {
        if (executionPulse != null) {
            // The animator repeats forever, so it must be cancelled; clearing the field lets a
            // later select start a fresh one.
            executionPulse.cancel();
            executionPulse = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels the endless pulse when the bar leaves the window.
        stopExecutionPulse();
        super.onDetachedFromWindow();
    }

    void select(int activeIndex) {
        selectedIndex = activeIndex;
        for (int i = 0; i < 5; i++) {
            if (items[i] == null) continue;
            boolean active = i == activeIndex;
            // e.g. tab 2 selected during execution gives white, tab 0 selected gives cyan, and any
            // unselected tab gives the secondary grey.
            int tone = active ? (execution && i == 2 ? Color.WHITE : ACTIVE) : INACTIVE;
            icons[i].setColorFilter(tone); labels[i].setTextColor(tone);
            frames[i].setBackground(surface(Color.TRANSPARENT, 11, tone)); frames[i].setVisibility(active ? VISIBLE : INVISIBLE);
            // Glints are hidden on every tab while execution is on, the selected one included.
            glints[i].setVisibility(active && !execution ? VISIBLE : INVISIBLE);
            items[i].setSelected(active);
        }
        // Any earlier pulse is cancelled first, so at most one animator runs and none drives a
        // frame that was since replaced.
        stopExecutionPulse();
        if (execution && selectedIndex == 2 && frames[2] != null) {
            // This drawable replaces the background set in the loop above with a 2dp white stroke
            // and a faint blue fill; without gentle motion it stays static.
            GradientDrawable executionFrame = surface(Color.argb(20, 90, 194, 255), 11, Color.WHITE);
            executionFrame.setStroke(dp(2), Color.WHITE);
            frames[2].setBackground(executionFrame);
            if (a.gentleNeonMotionEnabled()) {
                executionPulse = android.animation.ValueAnimator.ofFloat(0f, 1f);
                executionPulse.setDuration(900);
                executionPulse.setRepeatMode(android.animation.ValueAnimator.REVERSE);
                executionPulse.setRepeatCount(android.animation.ValueAnimator.INFINITE);
                executionPulse.addUpdateListener(animation -> {
                    float progress = (float) animation.getAnimatedValue();
                    // Fill alpha runs from 12 at progress 0 to 42 at progress 1 and back every 900
                    // ms, while the stroke blends from pale blue to white.
                    executionFrame.setColor(Color.argb(12 + Math.round(30 * progress), 90, 194, 255));
                    executionFrame.setStroke(dp(2), a.blendColors(Color.rgb(175, 220, 250), Color.WHITE, progress));
                });
                executionPulse.start();
            }
        }
        // The overlay accent and the cue are refreshed after each selection change, including the
        // initial select(0).
        applyChallengeAccent();
        if (cue != null) cue.selectionChanged();
    }
}
