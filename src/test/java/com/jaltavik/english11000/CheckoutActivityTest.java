/*
 * Drives CheckoutActivity under Robolectric with a checkout_url extra and checks how it ends. The
 * return address with a plan finishes with RESULT_OK and the plan lowercased under result_plan,
 * and the same address reached as a page start finishes OK with no plan. Back, or an http page
 * address, finishes with RESULT_CANCELED. Each test launches through launch, finds the WebView by
 * walking the decor view tree with find, and calls the client installed on it directly, so no real
 * navigation is needed.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    /**
     * The checkout page address given to the launches; the link check appends a path to it to make
     * a same-site link.
     */
    private static final String PAGE = "https://backend.example/pay/123";

    @Test
    public void returnAddressFinishesOkWithPlan() {
        CheckoutActivity a = launch(PAGE);
        WebView web = find(a.getWindow().getDecorView());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false leaves the load to the WebView, so the page stays open and the activity
        // keeps running, as the next assertion checks.
        assertFalse("the payment page's own links load in place", client.shouldOverrideUrlLoading(web, PAGE + "/bank"));
        assertFalse(a.isFinishing());
        // True means the client consumed the custom-scheme address; the plan is sent as GOLD and
        // expected back as gold.
        assertTrue(client.shouldOverrideUrlLoading(web, "english11000://purchase/complete?plan=GOLD"));
        ShadowActivity shadow = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("gold", shadow.getResultIntent().getStringExtra("result_plan"));
    }

    @Test
    public void returnAddressLoadedAsRedirectFinishesOk() {
        CheckoutActivity a = launch(PAGE);
        WebView web = find(a.getWindow().getDecorView());
        // This is the route when the return address arrives as a redirect rather than a tapped
        // link; with no plan query the result carries no result_plan extra.
        shadowOf(web).getWebViewClient().onPageStarted(web, "english11000://purchase/complete", null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().hasExtra("result_plan"));
    }

    @Test
    public void backOrBadAddressCancels() {
        CheckoutActivity a = launch(PAGE);
        // Back goes through the dispatcher, the same route as the system back action, and must
        // cancel without a plan.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent().getStringExtra("result_plan"));

        // An http address is refused during setup itself: the activity is already finishing when
        // launch returns, and its cancel result carries a message extra.
        CheckoutActivity plain = launch("http://backend.example/pay/123");
        assertTrue(plain.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
        assertNotNull(shadowOf(plain).getResultIntent().getStringExtra("message"));
    }

    private static CheckoutActivity launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class).putExtra("checkout_url", url);
        // setup runs create, start and resume, so the WebView and its client exist when the test
        // inspects them.
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView met, or null if the tree
     * holds none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
