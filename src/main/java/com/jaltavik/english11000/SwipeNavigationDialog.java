/*
 * Provides a Dialog that sees every touch before its views do and turns a horizontal drag into a
 * swipe callback. ACTION_DOWN records the origin and clears both flags, and later events are
 * measured from that origin. Once a move is judged horizontal and the Filter accepts its dx, the
 * dialog claims the gesture, sends its views a cancel and keeps every later event to itself. When
 * the finger lifts, the swipe must also pass a larger distance threshold before the Action runs.
 */
package com.jaltavik.english11000;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

final class SwipeNavigationDialog extends Dialog {
    interface Filter { boolean accepts(float dx); }
    interface Action { void swipe(float dx); }

    private final Filter filter;
    private final Action action;
    private final boolean dismissFirst;
    private final float slop;
    private final float threshold;
    private float x, y;
    /**
     * vertical latches for the rest of a gesture once a swipe is ruled out; claimed means the
     * dialog owns the gesture and its views have already been cancelled.
     */
    private boolean vertical, claimed;

    SwipeNavigationDialog(Context context, int theme, Filter filter, Action action) {
        this(context, theme, filter, action, true);
    }

    SwipeNavigationDialog(Context context, int theme, Filter filter, Action action, boolean dismissFirst) {
        super(context, theme);
        this.filter = filter;
        this.action = action;
        this.dismissFirst = dismissFirst;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release distance is the larger of three touch slops and 48 dp. Example: a slop of 24
        // px at density 3 gives max(72, 144) = 144 px.
        threshold = Math.max(slop * 3f, 48f * context.getResources().getDisplayMetrics().density);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int phase = event.getActionMasked();
        if (phase == MotionEvent.ACTION_DOWN) {
            x = event.getX(); y = event.getY();
            vertical = claimed = false;
            return super.dispatchTouchEvent(event);
        }
        float dx = event.getX() - x, dy = event.getY() - y;
        // A second finger or a cancel rules out a swipe. If the gesture was already claimed, the
        // event is swallowed, since the views were cancelled earlier.
        if (phase == MotionEvent.ACTION_POINTER_DOWN || phase == MotionEvent.ACTION_CANCEL) {
            vertical = true;
            if (claimed) { claimed = false; return true; }
            return super.dispatchTouchEvent(event);
        }
        if (phase == MotionEvent.ACTION_MOVE && !vertical && !claimed) {
            // Movement that is mostly vertical and past slop latches vertical, and the rest of the
            // gesture then goes to the views.
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) vertical = true;
            else if (ProgressPeriodSwipePolicy.isHorizontal(dx, dy, slop) && filter.accepts(dx)) {
                // Take over the gesture: cancel it for the dialog's views.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                claimed = true;
            }
        }
        if (phase == MotionEvent.ACTION_UP && claimed) {
            claimed = false;
            // The claim was made at slop distance. The release must still be horizontal at the
            // larger threshold and be accepted again; otherwise the gesture ends with no action,
            // but it is still consumed.
            if (!vertical && ProgressPeriodSwipePolicy.isHorizontal(dx, dy, threshold)
                    && filter.accepts(dx)) {
                // With dismissFirst set, the dialog is closed before the action runs.
                if (dismissFirst) dismiss();
                action.swipe(dx);
            }
            return true;
        }
        // While the gesture is claimed, moves are consumed here and never reach the views.
        return claimed || super.dispatchTouchEvent(event);
    }
}
