/*
 * Launches MainActivity under Robolectric after Host.backend(), waits for start-up work,
 * optionally taps one bottom-navigation tab, and then captures whatever is in front. The front is
 * a showing dialog if there is one, otherwise the activity window. It is rendered to a PNG through
 * a software Canvas. Its visible texts are gathered by a recursive walk and written to a text file
 * and standard output.
 */
package com.jaltavik.english11000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches MainActivity under Robolectric with the backend stand-in,
 * taps the tab given by -Dtab (none by default), and writes what the screen shows to
 * target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.backend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so Host.until spends its whole 3000 ms budget, giving
        // start-up work time to run before anything is tapped.
        Host.until(() -> false, 3000);
        // Read from the system property; with no property the default -1 skips the tap branch
        // entirely, and 0 taps the first label.
        int tab = Integer.getInteger("tab", -1);
        if (tab >= 0) {
            ((View) activity.homeBottomNav.labels[tab].getParent().getParent()).performClick();
            Host.until(() -> false, 1500);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A tab tap or start-up may open a dialog on top of the activity; capturing the dialog's
        // decor view shows what the user would actually see.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root still yields a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        Files.write(new File("target/screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped, since isShown is false for every descendant of
        // a hidden ancestor.
        if (!view.isShown()) return;
        // Empty TextViews, buttons included, add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
