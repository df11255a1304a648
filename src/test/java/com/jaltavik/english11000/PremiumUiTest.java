/*
 * Checks that PremiumUi.challengeButton gives a button a StateListDrawable background. For a
 * button already in a row, the test requires that the call keep the very same LayoutParams object
 * with its width, height, weight and margin intact. For a button with no parent, the two-argument
 * form must not add any layout params.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumUiTest {
    @Test
    public void challengeButtonRestylesAndKeepsLayoutParams() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(app);
        Button placed = new Button(app);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 40, 1f);
        params.topMargin = 7;
        row.addView(placed, params);
        PremiumUi.challengeButton(app, placed, 26);
        // assertSame asks for the same object, not an equal copy, so any layout values the row
        // read from it stay valid.
        assertSame(params, placed.getLayoutParams());
        assertEquals(0, params.width);
        assertEquals(40, params.height);
        assertEquals(1f, params.weight, 0f);
        assertEquals(7, params.topMargin);
        assertTrue(placed.getBackground() instanceof StateListDrawable);

        Button loose = new Button(app);
        PremiumUi.challengeButton(app, loose);
        // A button never added to a parent must come back with no layout params.
        assertNull(loose.getLayoutParams());
        assertTrue(loose.getBackground() instanceof StateListDrawable);
    }
}
