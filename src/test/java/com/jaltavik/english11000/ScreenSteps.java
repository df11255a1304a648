package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on screen: taps what a view says, reads a dialog, follows to the next screen. */
final class ScreenSteps {
    private ScreenSteps() { }

    /** Taps a tab of MainActivity's bottom bar. */
    static void tab(MainActivity activity, int index) {
        ((View) activity.homeBottomNav.labels[index].getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog on screen that shows the text, or null. */
    static Dialog dialogOrNull(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) return dialog;
        }
        return null;
    }

    static View dialog(String text) {
        Dialog dialog = dialogOrNull(text);
        assertNotNull("no dialog shows " + text, dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The first shown view whose text or content description is exactly the given one. */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text and content description, in screen order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Taps the view that says the text, or the row it sits in. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing on screen says " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the first list on screen so its row at the position shows, as a finger would. */
    static void scrollList(View view, int position) {
        ListView list = list(view);
        assertNotNull("no list on screen", list);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the screen the app just started, which must be of the given type. */
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Fills the free registration form on screen with a new email, sends it and continues from
     * the success dialog; returns the recovery key that dialog showed.
     */
    static String registerFree() {
        View form = dialog("ثبت ایمیل و ادامه");
        field(form, "نام و نام خانوادگی").setText("Sara Ahmadi");
        field(form, "ایمیل").setText("learner" + System.nanoTime() + "@example.com");
        tap(form, "ثبت ایمیل و ادامه");
        assertTrue(Host.until(() -> dialogOrNull("شروع یادگیری") != null, 20000));
        View success = dialog("شروع یادگیری");
        String key = null;
        for (String text : texts(success)) if (text.startsWith("E11K-")) key = text;
        assertNotNull("no recovery key shown", key);
        tap(success, "شروع یادگیری");
        return key;
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
