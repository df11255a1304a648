/*
 * Builds a scrolling screen with a silver and a gold plan card, shows the current plan, and runs a
 * checkout that opens an in-app payment page and then waits for server verification before
 * confirming the purchase. addPlan stores each card's price view, details view and button in
 * fields, so refreshCurrent and refreshPrices can redraw labels, prices and button states whenever
 * pricing, entitlement or a store restore reports back. A purchase goes from
 * confirmTermsAndCheckout to openCheckout, which asks CheckoutManager for a URL and launches it
 * for a result. onActivityResult then verifies the entitlement again and shows a success dialog or
 * a pending message. pendingCheckoutPlan and checkoutLaunching are shared across these steps and
 * block a second checkout while one is open.
 */
package com.jaltavik.english11000;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

public class PlansActivity extends ComponentActivity {
    /**
     * Intent extra naming the card to scroll to on open. focusRequestedPlanOnOpen accepts "gold",
     * "silver" or "compare", and any other value leaves the scroll at the top.
     */
    public static final String EXTRA_FOCUS_PLAN = "e11_focus_plan";
    /**
     * Request code passed to InAppCheckout.openForResult. onActivityResult returns early for any
     * other code.
     */
    private static final int REQ_CHECKOUT = 6281;

    /**
     * Set in build. focusRequestedPlanOnOpen skips scrolling while it is still null.
     */
    private ScrollView plansScroll;
    /**
     * addPlan fills this field and the card, price, button and details fields below as it builds
     * each plan, and they stay null until then. refreshPrices, refreshCurrent and
     * updatePurchaseButton check for null before using them.
     */
    private LinearLayout silverPlanCard;
    private LinearLayout goldPlanCard;
    private TextView silverPriceView;
    private TextView goldPriceView;
    private Button silverPurchaseButton;
    private Button goldPurchaseButton;
    private TextView goldDetailsView;

    private LinearLayout root;
    /**
     * Current-plan label, rewritten by refreshCurrent after every entitlement check or restore.
     */
    private TextView current;
    /**
     * Used by every view made through text and button. onCreate sets it before build runs.
     */
    private Typeface typeface;
    private LearningAnalytics analytics;
    /**
     * Plan whose payment page is open, or empty when none is. It is set only after a checkout URL
     * arrives and is cleared on every return in onActivityResult and on every launch failure.
     * openCheckout refuses to start while it is non-empty.
     */
    private String pendingCheckoutPlan = "";
    /**
     * True from the moment openCheckout requests a URL until that request fails or the result
     * returns, so a second tap during the network call cannot start another purchase.
     */
    private boolean checkoutLaunching = false;
    private boolean bazaarRestoreTried = false;
    private boolean myketRestoreTried = false;
    private boolean playRestoreTried = false;
    /**
     * Store price strings filled by loadPlayPrices, with null answers turned into empty strings.
     */
    private String playSilverPrice = "";
    private String playGoldPrice = "";
    private String playUpgradePrice = "";


    /**
     * analytics and typeface are set before build, because build creates views with the typeface
     * and logs plans_viewed.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        analytics = new LearningAnalytics(this);
        // Any exception while loading the font falls back to the default typeface, so text never
        // receives a null typeface.
        try { typeface = getResources().getFont(R.font.vazirmatn_medium); }
        catch (Exception e) { typeface = Typeface.DEFAULT; }
        // build runs before the pricing refresh, so the price views already exist when that
        // callback redraws them.
        build();
        // The callback ignores the changed and error arguments and always redraws from
        // PricingManager.current.
        PricingManager.refreshAsync(this, analytics, (pricing, changed, error) -> refreshPrices());
    }

    /**
     * Redraws the label and prices only on success. A failed refresh leaves the screen unchanged.
     */
    private void onEntitlementRefreshed(boolean ok, String plan, String message) {
        if (ok) { refreshCurrent(); refreshPrices(); }
    }

    private void onEntitlementRestored(boolean ok, String plan, String message) {
        if (ok) { refreshCurrent(); refreshPrices(); }
    }

    /**
     * On success it reloads store prices rather than redrawing at once, and loadPlayPrices calls
     * refreshPrices when the query answers.
     */
    private void onPlayEntitlementRestored(boolean ok, String plan, String message) {
        if (ok) { refreshCurrent(); loadPlayPrices(); }
    }


    /**
     * Rechecks the entitlement each time the screen returns to the front. It redraws whatever the
     * outcome, because both redraw methods read EntitlementManager.currentPlan rather than the
     * callback's plan.
     */
    @Override protected void onResume() {
        super.onResume();
        EntitlementManager.verifyAsync(this, analytics, (ok, plan, message) -> {
            refreshCurrent();
            refreshPrices();
        });
    }

    /**
     * Handles the return from the payment page. RESULT_OK alone does not count as a purchase: the
     * entitlement is verified again, and only a verified plan that covers the chosen plan is
     * confirmed. Any other result shows the page's message, or a default text when that message is
     * null or blank.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CHECKOUT) return;
        // This funnel event is logged before verification, so a RESULT_OK return is recorded as
        // checkout_returned even if it is later unconfirmed.
        analytics.trackFunnel(resultCode == RESULT_OK
                ? "checkout_returned"
                : "checkout_result_unconfirmed", pendingCheckoutPlan);
        if (resultCode == RESULT_OK) {
            // Prefers the plan remembered at launch and falls back to the result_plan extra only
            // when that is empty. Examples: pending "gold" gives "gold"; pending "" with
            // result_plan "silver" gives "silver"; pending "" with null data gives "".
            String selectedPlan = (pendingCheckoutPlan == null || pendingCheckoutPlan.isEmpty())
                    && data != null
                    ? data.getStringExtra("result_plan")
                    : pendingCheckoutPlan;
            EntitlementManager.verifyAsync(this, analytics, (ok, plan, message) -> {
                refreshCurrent();
                refreshPrices();
                // Both tests must pass. Without activation, or when the verified plan does not
                // cover the selected one, the user sees the pending message, which asks them to
                // check again rather than pay twice.
                if (ActivationManager.isActivated(this)
                        && LessonAccessPolicy.verifiedPlanCoversPurchase(selectedPlan, plan)) {
                    // Only a server-verified plan counts as a confirmed purchase.
                    analytics.trackFunnel("checkout_result_confirmed", selectedPlan);
                    // Shows the plan the server verified, not the plan that was selected.
                    LicenseSuccessDialog.show(this, plan,
                            ActivationManager.recoveryKey(this),
                            ActivationManager.email(this), () -> {});
                } else {
                    analytics.trackFunnel("checkout_result_unconfirmed", selectedPlan);
                    showLightMessage("در انتظار تأیید ارتقای پلن",
                            "پرداخت به برنامه برگشته، اما سرور هنوز دسترسی پلن " + planFa(selectedPlan)
                                    + " را تأیید نکرده است. از بخش پلن‌ها وضعیت خرید را دوباره بررسی کنید. پرداخت مجدد انجام ندهید.",
                            Color.rgb(174, 88, 41));
                }
            });
        } else {
            // getStringExtra may return null. The check below treats null the same as blank.
            String detail = data == null ? "" : data.getStringExtra("message");
            String message = "پرداخت انجام نشد. می‌توانی هر زمان دوباره تلاش کنی.";
            showLightMessage("پرداخت کامل نشد",
                    detail == null || detail.trim().isEmpty() ? message : detail,
                    Color.rgb(174, 88, 41));
        }
        // Cleared on both branches before the asynchronous verification finishes. The lambda works
        // from its own captured selectedPlan, so a new checkout may start at once.
        pendingCheckoutPlan = "";
        checkoutLaunching = false;
    }

    /**
     * Builds the whole view tree once. The header, intro, current-plan label, the two cards, a
     * purchase note and a refund-policy button are stacked in root inside a ScrollView.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this);
        plansScroll = scroll;
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.rgb(3, 24, 55));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // -1, -1 means MATCH_PARENT. With setFillViewport(true), root stretches to at least the
        // visible height.
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -1));

        TextView titleView = text("پلن‌های یادگیری", 25, Color.rgb(255, 211, 64));
            titleView.setGravity(Gravity.CENTER); titleView.setTypeface(typeface, Typeface.BOLD);
            SharedPageHeader.add(root, titleView, () -> finish());
        TextView intro = text("۵۰۰ جملهٔ اول از ابتدا برای همگان رایگان و قابل استفاده است.\nبرای جملات بیشتر، پلن مورد نظر خود را انتخاب کنید.", 13, Color.rgb(198, 220, 240));
        intro.setGravity(Gravity.CENTER); intro.setMaxLines(3); root.addView(intro);

        // refreshCurrent runs before the cards exist, so its null checks let it set only this
        // label. addPlan later sets each button's state itself.
        current = text("", 14, Color.rgb(196, 216, 235)); current.setGravity(Gravity.CENTER); root.addView(current, new LinearLayout.LayoutParams(-1, dp(42))); refreshCurrent();

        // The plan and prices are read once here for the first card texts. Later changes go
        // through refreshPrices and refreshCurrent.
        String cp = EntitlementManager.currentPlan(this);
        PricingManager.Pricing pr = PricingManager.current(this);
        addPlan("پلن نقره‌ای", "۸۰ درس | ۴٬۰۰۰ جمله", PricingManager.toman(pr.silver), "۸۰ درس و ۴٬۰۰۰ جملهٔ کاربردی همراه با تمرین گفتاری، شنیدن، دیکته و مرور. ادامهٔ مسیر یادگیری با حفظ پیشرفت قبلی.", "silver", true, cp);

        // A silver owner sees the upgrade price instead of the full gold price, the same rule
        // refreshPrices applies later.
        addPlan("پلن طلایی", "۲۲۰ درس | ۱۱٬۰۰۰ جمله", "silver".equals(cp) ? "ارتقا: " + PricingManager.toman(pr.upgrade) : PricingManager.toman(pr.gold), goldDescription(cp), "gold", true, cp);

        TextView purchaseFlowNote = text("انتخاب پلن و ادامه خرید داخل همین اپ انجام می‌شود. پرداخت امن بانک ملت داخل برنامه باز می‌شود و بعد از تایید سرور، پلن همین نصب به‌صورت خودکار ارتقا پیدا می‌کند؛ نیازی به نصب APK جدید نیست.", 13, Color.rgb(196, 216, 235));
        LinearLayout.LayoutParams purchaseFlowNoteParams = new LinearLayout.LayoutParams(-1, -2); purchaseFlowNoteParams.setMargins(0, dp(8), 0, dp(6));
        root.addView(purchaseFlowNote, purchaseFlowNoteParams);
        Button moneyBackButton = button("یادگیری تضمینی و شرایط بازگشت وجه", Color.rgb(86, 68, 153));
        LinearLayout.LayoutParams moneyBackParams = lp(); root.addView(moneyBackButton, moneyBackParams);
        moneyBackButton.setOnClickListener(v -> startActivity(new Intent(this, RefundPolicyActivity.class)));
        setContentView(FixedTabletViewport.wrap(this, scroll));
        // Runs after addPlan has set the card fields that the posted scroll reads.
        focusRequestedPlanOnOpen();
        // Keep the plan comparison and purchase buttons above the Android gesture/navigation area.
        scroll.setClipToPadding(false);
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            // Example: a 48 px bottom inset at density 2 gives 48 + 40 = 88 px of bottom padding.
            // The left, top and right padding are reset to zero.
            int bottomPadding = insets.getSystemWindowInsetBottom() + dp(20);
            view.setPadding(0, 0, 0, bottomPadding);
            // The insets are returned as received rather than consumed.
            return insets;
        });
        // Requests a fresh insets pass so the listener also runs for insets the window has already
        // dispatched.
        scroll.requestApplyInsets();
        // Logged once per build, which means once per onCreate.
        analytics.track("plans_viewed", 0, 0, -1);
    }

    /**
     * Passes true as the third argument. On success it redraws the plan state, reloads store
     * prices and starts a content-pack sync for the entitled plan. On failure it shows only the
     * message.
     */
    private void onGooglePlayRestoreClick(View v) {
        PlayBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            showLightMessage(ok ? "بازیابی خرید" : "بازیابی خرید انجام نشد", message,
                    ok ? Color.rgb(28, 150, 96) : Color.rgb(174, 88, 41));
            if (ok) { refreshCurrent(); loadPlayPrices(); ContentPackManager.syncEntitledAsync(this, analytics); }
        });
    }

    /**
     * Same flow as the Play restore, except that success redraws the server prices instead of
     * loading store prices.
     */
    private void onMyketRestoreClick(View v) {
        MyketBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            showLightMessage(ok ? "بازیابی خرید" : "بازیابی خرید انجام نشد", message,
                    ok ? Color.rgb(28, 150, 96) : Color.rgb(174, 88, 41));
            if (ok) { refreshCurrent(); refreshPrices(); ContentPackManager.syncEntitledAsync(this, analytics); }
        });
    }

    /**
     * Same flow as the Myket restore, through the Bazaar billing manager.
     */
    private void onBazaarRestoreClick(View v) {
        BazaarBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            showLightMessage(ok ? "بازیابی خرید" : "بازیابی خرید انجام نشد", message,
                    ok ? Color.rgb(28, 150, 96) : Color.rgb(174, 88, 41));
            if (ok) { refreshCurrent(); refreshPrices(); ContentPackManager.syncEntitledAsync(this, analytics); }
        });
    }

    /**
     * Scrolls to the plan card requested by the launching intent, once the ScrollView has been laid out.
     */
    private void focusRequestedPlanOnOpen() {
        // A missing extra, or a scroll view that is not built yet, leaves the screen at its top.
        String requestedPlan = getIntent().getStringExtra(EXTRA_FOCUS_PLAN);
        if (requestedPlan == null || plansScroll == null) return;
        plansScroll.post(() -> {
            // "compare" lands on the silver card, as does "silver". Any other value gives null and
            // no scroll.
            LinearLayout target = "gold".equals(requestedPlan) ? goldPlanCard
                    : ("compare".equals(requestedPlan) || "silver".equals(requestedPlan))
                    ? silverPlanCard : null;
            if (target == null) return;
            // Leave a margin above the card so its whole block is visible.
            int topMargin = dp("gold".equals(requestedPlan) ? 18 : 25);
            // Clamped at zero. Example: a card whose top is 30 px, with a dp(25) margin of 50 px
            // at density 2, gives max(0, -20) = 0.
            int targetY = Math.max(0, target.getTop() - topMargin);
            plansScroll.scrollTo(0, targetY);
        });
    }

    /**
     * Silver owners get an extra line saying the upgrade difference is confirmed at payment. Other
     * plans get only the shared description.
     */
    private String goldDescription(String cp) {
        if ("silver".equals(cp)) return "مجموعهٔ کامل ۲۲۰ درس و ۱۱٬۰۰۰ جمله همراه با تمرین گفتاری، شنیدن، دیکته، شدوینگ و مرور.\nمابه‌التفاوت ارتقا در مرحلهٔ پرداخت تأیید می‌شود.";
        return "مجموعهٔ کامل ۲۲۰ درس و ۱۱٬۰۰۰ جمله همراه با تمرین گفتاری، شنیدن، دیکته، شدوینگ و مرور.";
    }

    /**
     * Builds one plan card and records its views in the silver or gold fields. A plan named
     * neither gets the third palette, and none of its views are recorded.
     */
    private void addPlan(String name, String range, String price, String desc, String plan, boolean showButton, String currentPlan) {
        // A later call with the same plan would replace the stored card, so only the last card
        // built for each plan is refreshed.
        LinearLayout card = new LinearLayout(this); if ("silver".equals(plan)) silverPlanCard = card; else if ("gold".equals(plan)) goldPlanCard = card;
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        boolean silver = "silver".equals(plan);
        boolean gold = "gold".equals(plan);
        int fill = silver ? Color.rgb(231, 238, 245) : gold ? Color.rgb(255, 244, 207) : Color.rgb(13, 70, 116);
        int stroke = silver ? Color.rgb(160, 180, 196) : gold ? Color.rgb(207, 169, 70) : Color.rgb(78, 155, 205);
        int titleColor = silver ? Color.rgb(25, 54, 77) : gold ? Color.rgb(83, 56, 14) : Color.WHITE;
        int priceColor = silver ? Color.rgb(29, 77, 104) : gold ? Color.rgb(128, 79, 7) : Color.rgb(255, 211, 64);
        int descColor = silver ? Color.rgb(47, 70, 89) : gold ? Color.rgb(94, 70, 29) : Color.rgb(213, 227, 240);
        // The top stop is a slightly lightened fill, which gives a soft vertical gradient.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{LearningUiStyle.lighten(fill, 5), fill});
        gd.setCornerRadius(dp(19)); gd.setStroke(dp(2), stroke); card.setBackground(gd); card.setElevation(dp(2));
        TextView nameView =text(name + "  —  " + range, 19, titleColor); nameView.setTypeface(typeface, Typeface.BOLD); card.addView(nameView);
        TextView priceView =text(price, 18, priceColor); priceView.setTypeface(typeface, Typeface.BOLD); card.addView(priceView); if (silver) silverPriceView = priceView; else if (gold) goldPriceView = priceView;
        TextView descView =text(desc, 14, descColor); card.addView(descView); if (gold) goldDetailsView = descView;
        if (showButton) {
            // The first label matches the not-owned text in updatePurchaseButton, which may
            // replace it two lines later.
            Button buy = button("gold".equals(plan) ? ("silver".equals(currentPlan) ? "ارتقا از پلن نقره‌ای به طلایی" : "خرید پلن طلایی") : "خرید پلن نقره‌ای", silver ? Color.rgb(9, 112, 166) : Color.rgb(24, 142, 108));
            LearningUiStyle.action(this, buy, silver ? Color.rgb(9, 112, 166) : Color.rgb(24, 142, 108), true);
            card.addView(buy, lp()); if ("silver".equals(plan)) silverPurchaseButton = buy; else if ("gold".equals(plan)) goldPurchaseButton = buy;
            // The lambda captures this card's plan, so each button opens the terms for its own
            // plan.
            buy.setOnClickListener(v -> confirmTermsAndCheckout(plan));
            // Applied at once so an owned plan starts disabled. Example: a gold owner sees the
            // silver button at alpha .55, with the "included in gold" label.
            updatePurchaseButton(buy, plan, currentPlan);

        }
        // -2 means WRAP_CONTENT. The vertical margins of 9 dp separate consecutive cards.
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(-1, -2); lpc.setMargins(0, dp(9), 0, dp(9)); root.addView(card, lpc);
    }


    /**
     * Shows a terms dialog before each checkout. Only the proceed button leads to openCheckout.
     */
    private void confirmTermsAndCheckout(String plan) {
        analytics.trackFunnel("plan_selected", plan);

        Dialog dialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.rgb(246, 251, 255)); card.setCornerRadius(dp(20)); card.setStroke(dp(1), Color.rgb(166, 214, 244)); box.setBackground(card);
        TextView title = text("ادامهٔ خرید پلن", 21, Color.rgb(15, 63, 105)); title.setTypeface(typeface, Typeface.BOLD); title.setGravity(Gravity.CENTER); box.addView(title, new LinearLayout.LayoutParams(-1, dp(52)));
        TextView body = text("شرایط تضمین و درخواست بازگشت وجه، طبق شرایط اعلام‌شده برای خرید پلن بررسی می‌شود. جزئیات را پیش از پرداخت بخوانید.", 14, Color.rgb(45, 72, 96)); body.setGravity(Gravity.CENTER); box.addView(body, new LinearLayout.LayoutParams(-1, -2));
        Button termsButton = button("مشاهده شرایط کامل", Color.rgb(86, 68, 153)); LearningUiStyle.action(this, termsButton, Color.rgb(86, 68, 153), true); box.addView(termsButton, lp()); termsButton.setOnClickListener(v -> startActivity(new Intent(this, RefundPolicyActivity.class)));
        TextView note = text("با ادامهٔ پرداخت، شرایط خرید و بازگشت وجه را می‌پذیرید.", 12, Color.rgb(72, 100, 120)); note.setGravity(Gravity.CENTER); box.addView(note, new LinearLayout.LayoutParams(-1, -2));

        Button proceed = button("ادامه به پرداخت", Color.rgb(28, 150, 96)); LearningUiStyle.action(this, proceed, Color.rgb(28, 150, 96), true); box.addView(proceed, lp()); Button cancel = button("انصراف", Color.rgb(50, 67, 87)); LearningUiStyle.action(this, cancel, Color.rgb(50, 67, 87), true); box.addView(cancel, lp());
        // dismiss does not fire the cancel listener, so the cancel button logs the event itself.
        // The listener set next handles back presses and other cancellations, and nothing is
        // logged twice.
        cancel.setOnClickListener(v -> { analytics.trackFunnel("purchase_terms_dismissed", plan); dialog.dismiss(); });
        dialog.setOnCancelListener(dialogInterface -> analytics.trackFunnel("purchase_terms_dismissed", plan));
        proceed.setOnClickListener(v -> {
            try {
                JSONObject meta = new JSONObject();
                meta.put("plan", plan); meta.put("policy_version", "refund_terms_v1_draft");
                // JSONObject.put can throw JSONException. The exception is swallowed so analytics
                // can never block the checkout.
                analytics.track("purchase_terms_proceeded", 0, 0, -1, meta);
            } catch (Exception ignored) {}
            // Dismissed before openCheckout. Since dismiss does not count as a cancel, proceeding
            // is never logged as purchase_terms_dismissed.
            dialog.dismiss();
            openCheckout(plan);
        });
        dialog.setContentView(box); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card corners show, and the dim
            // darkens the plans behind the dialog.
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setDimAmount(.60f); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(FixedTabletViewport.dialogWidth(this, 0.92f), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The coverage check comes first, so an owned plan gets the already-active message even while
     * another checkout is pending.
     */
    private void openCheckout(String plan) {
        // Do not start a new purchase when the plan is already covered or another checkout is in progress.
        String currentPlan = EntitlementManager.currentPlan(this);
        if (LessonAccessPolicy.verifiedPlanCoversPurchase(plan, currentPlan)) {
            refreshCurrent();
            showLightMessage("پلن فعال است",
                    "دسترسی این پلن قبلاً برای حساب شما فعال شده است و خرید دوباره لازم نیست.",
                    Color.rgb(28, 150, 96));
            return;
        }
        // Example: a second tap while the URL request is in flight finds checkoutLaunching true. A
        // tap after the page has opened finds pendingCheckoutPlan set. Either way it stops here.
        if (checkoutLaunching || !pendingCheckoutPlan.isEmpty()) {
            showLightMessage("خرید در حال انجام است",
                    "درخواست قبلی هنوز در جریان است. برای جلوگیری از پرداخت تکراری، فعلاً درخواست جدید ثبت نمی‌شود.",
                    Color.rgb(20, 112, 171));
            return;
        }

        analytics.trackFunnel("checkout_started", plan);
        checkoutLaunching = true;
        // Each failure path clears both guard fields, so the user can retry immediately.
        CheckoutManager.create(this, analytics, plan, (url, error) -> {
            if (url == null || url.isEmpty()) {
                analytics.trackFunnel("checkout_launch_failed", plan);
                checkoutLaunching = false;
                pendingCheckoutPlan = "";
                showLightMessage("برقراری ارتباط با پرداخت انجام نشد", CheckoutManager.friendlyError(error), Color.rgb(174, 88, 41));
                return;
            }
            try {
                // Set before launching, so onActivityResult knows which plan was bought. The catch
                // resets it if the launch throws.
                pendingCheckoutPlan = plan;
                // A throw from building the JSON or from tracking also lands in the catch and
                // aborts the launch.
                analytics.track("checkout_opened", 0, 0, -1, new JSONObject().put("plan", plan));
                InAppCheckout.openForResult(this, url, REQ_CHECKOUT);
            } catch (Exception e) {
                analytics.trackFunnel("checkout_launch_failed", plan);
                checkoutLaunching = false;
                pendingCheckoutPlan = "";
                showLightMessage("باز کردن پرداخت انجام نشد", "صفحه پرداخت باز نشد. دوباره تلاش کنید.", Color.rgb(174, 88, 41));
            }
        });
    }


    /**
     * The funnel event uses the requested plan, while the success dialog shows the plan returned
     * by the store check. Success also reloads store prices and syncs content packs.
     */
    private void onPlayCheckoutResult(String plan, boolean ok, String verifiedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (!ok) showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
        if (ok) {
            refreshCurrent(); loadPlayPrices();
            ContentPackManager.syncEntitledAsync(this, analytics);
            LicenseSuccessDialog.show(this, verifiedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), () -> {});
        }
    }

    /**
     * Same as the Play result handler, except that success redraws the server prices instead of
     * loading store prices.
     */
    private void onMyketCheckoutResult(String plan, boolean ok, String verifiedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (!ok) showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
        if (ok) {
            refreshCurrent(); refreshPrices();
            ContentPackManager.syncEntitledAsync(this, analytics);
            LicenseSuccessDialog.show(this, verifiedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), () -> {});
        }
    }

    /**
     * Same flow as the Myket result handler, for Bazaar purchases.
     */
    private void onBazaarCheckoutResult(String plan, boolean ok, String verifiedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (!ok) showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
        if (ok) {
            refreshCurrent(); refreshPrices();
            ContentPackManager.syncEntitledAsync(this, analytics);
            LicenseSuccessDialog.show(this, verifiedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), () -> {});
        }
    }

    /**
     * Verifies a typed license key. The dialog stays open when the result plan is "free", so the
     * key can be corrected, and closes for any other plan.
     */
    private void showRestoreDialog() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable card = new GradientDrawable(); card.setColor(Color.rgb(5, 43, 84)); card.setCornerRadius(dp(19)); card.setStroke(dp(1), Color.rgb(20, 112, 171)); box.setBackground(card);
        TextView title = text("بازیابی خرید", 21, Color.rgb(255, 211, 64)); title.setGravity(Gravity.CENTER); box.addView(title);
        EditText input = new EditText(this); input.setTypeface(typeface); input.setHint("کد لایسنس E11K-..."); input.setTextColor(Color.WHITE); input.setHintTextColor(Color.LTGRAY); input.setSingleLine(true); input.setTextDirection(View.TEXT_DIRECTION_LTR); box.addView(input, new LinearLayout.LayoutParams(-1, dp(58)));
        Button check = button("فعال‌سازی", Color.rgb(28, 150, 96)); box.addView(check, lp());
        Button close = button("انصراف", Color.rgb(50, 67, 87)); box.addView(close, lp()); close.setOnClickListener(v -> dialog.dismiss());
        check.setOnClickListener(v -> {
            // Surrounding spaces are trimmed. An empty key sets a field error and sends no
            // request.
            String key = input.getText().toString().trim(); if (key.isEmpty()) { input.setError("کد لایسنس را وارد کن"); return; }
            // The button is disabled to stop duplicate submissions and re-enabled in the callback
            // whatever the outcome.
            check.setEnabled(false); EntitlementManager.verifyLicenseKeyAsync(this, analytics, key, (ok, plan, message) -> {
                check.setEnabled(true); refreshCurrent(); showLightMessage("نتیجه بررسی لایسنس", message, Color.rgb(20, 112, 171)); if (!"free".equals(plan)) dialog.dismiss();
            });
        });
        dialog.setContentView(box); dialog.show(); Window window = dialog.getWindow(); if (window != null) window.setLayout(FixedTabletViewport.dialogWidth(this, 0.92f), WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Shared modal for every outcome message. Callers vary only the title, the body and the border
     * colour passed as stroke.
     */
    private void showLightMessage(String title, String message, int stroke) {
        Dialog dialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(16), dp(20), dp(18));
        GradientDrawable card = new GradientDrawable(); card.setColor(Color.rgb(246, 251, 255)); card.setCornerRadius(dp(20)); card.setStroke(dp(1), stroke); box.setBackground(card);
        TextView heading =text(title, 21, Color.rgb(15, 63, 105)); heading.setGravity(Gravity.CENTER); box.addView(heading, new LinearLayout.LayoutParams(-1, dp(52)));
        // The text direction is forced to right-to-left so Persian messages with embedded Latin
        // text keep their order.
        TextView text =text(message, 14, Color.rgb(49, 75, 98)); text.setGravity(Gravity.CENTER); text.setTextDirection(View.TEXT_DIRECTION_RTL); box.addView(text, new LinearLayout.LayoutParams(-1, -2));
        Button ok = button("باشه", Color.rgb(20, 112, 171)); LinearLayout.LayoutParams p = lp(); p.setMargins(0, dp(12), 0, 0); box.addView(ok, p); ok.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(box); dialog.show(); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setDimAmount(.55f); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setLayout(FixedTabletViewport.dialogWidth(this, 0.90f), WindowManager.LayoutParams.WRAP_CONTENT); }
    }
    /**
     * Reads the cached pricing and plan on each call, so any callback can call it repeatedly.
     * Views that do not exist are skipped. Example: a silver owner's gold card shows the upgrade
     * price.
     */
    private void refreshPrices() {
        PricingManager.Pricing pr = PricingManager.current(this); String cp = EntitlementManager.currentPlan(this);
        if (silverPriceView != null) silverPriceView.setText(PricingManager.toman(pr.silver));
        if (goldPriceView != null) goldPriceView.setText("silver".equals(cp) ? "ارتقا: " + PricingManager.toman(pr.upgrade) : PricingManager.toman(pr.gold));
    }

    /**
     * Null store prices become empty strings, and refreshPrices runs once all three are stored.
     */
    private void loadPlayPrices() { PlayBillingManager.loadPrices(this, (silver, gold, upgrade) -> { playSilverPrice = silver == null ? "" : silver; playGoldPrice = gold == null ? "" : gold; playUpgradePrice = upgrade == null ? "" : upgrade; refreshPrices(); }); }
    /**
     * Any value other than gold or silver, including null, maps to the free label.
     */
    private String planFa(String plan) { return "gold".equals(plan) ? "طلایی" : "silver".equals(plan) ? "نقره‌ای" : "رایگان"; }
    /**
     * A plan is owned when it matches the current plan, or when a gold owner looks at silver.
     * Example: for a silver owner, silver is disabled with the current-plan text and gold is
     * enabled with the upgrade text. For a free user, both buttons are enabled. The plan must be
     * non-null, because equals is called on it.
     */
    private void updatePurchaseButton(Button button, String plan, String currentPlan) {
        if (button == null) return;
        boolean owned = plan.equals(currentPlan) || ("gold".equals(currentPlan) && "silver".equals(plan));
        button.setEnabled(!owned);
        button.setAlpha(owned ? .55f : 1f);
        button.setText(owned
                ? (plan.equals(currentPlan) ? "پلن فعلی" : "در پلن طلایی شما موجود است")
                : ("gold".equals(plan) ? ("silver".equals(currentPlan) ? "ارتقا از پلن نقره‌ای به طلایی" : "خرید پلن طلایی") : "خرید پلن نقره‌ای"));
    }
    private void refreshCurrent() {
        String plan = EntitlementManager.currentPlan(this);
        // Any value other than free or silver, including null or an unknown plan, is labelled
        // gold.
        String label = "free".equals(plan) ? "رایگان — ۵۰۰ جمله" : "silver".equals(plan) ? "نقره‌ای — ۴٬۰۰۰ جمله" : "طلایی — ۱۱٬۰۰۰ جمله";
        if (current != null) current.setText("پلن فعلی: " + label);
        updatePurchaseButton(silverPurchaseButton, "silver", plan);
        updatePurchaseButton(goldPurchaseButton, "gold", plan);
        // Rewrites the gold description because the upgrade line depends on the current plan.
        if (goldDetailsView != null) goldDetailsView.setText(goldDescription(plan));
    }

    /**
     * Every label is right-aligned and right-to-left, with 3 dp of extra line spacing on top of a
     * 1.05 multiplier.
     */
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(typeface); t.setGravity(Gravity.RIGHT); t.setTextDirection(View.TEXT_DIRECTION_RTL); t.setLineSpacing(dp(3), 1.05f); t.setPadding(dp(3), dp(4), dp(3), dp(4)); return t; }
    private Button button(String s, int color) {
        Button b = new Button(this); b.setText(s); b.setTextSize(15); b.setTextColor(Color.WHITE); b.setTypeface(typeface, Typeface.BOLD); b.setAllCaps(false);
        // The final flag is true only for the one green colour, so only those buttons get that
        // style. Up to two lines are allowed with no ellipsis, so long labels wrap instead of
        // being cut.
        LearningUiStyle.action(this, b, color, LearningUiStyle.accentFor(color), color == Color.rgb(28, 150, 96)); b.setGravity(Gravity.CENTER); b.setSingleLine(false); b.setMaxLines(2); b.setEllipsize(null); return b;
    }
    /**
     * Full width, 52 dp tall, with small vertical margins. Callers may replace the margins, as
     * showLightMessage does.
     */
    private LinearLayout.LayoutParams lp() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52)); p.setMargins(0, dp(4), 0, dp(3)); return p; }
    /**
     * Rounds to the nearest pixel. Example: at density 2.75, dp(18) = 49.5, which becomes 50.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
