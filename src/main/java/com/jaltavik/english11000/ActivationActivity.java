package com.jaltavik.english11000;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public class ActivationActivity extends ComponentActivity {

    /**
     * Request code passed to InAppCheckout.openForResult and matched in onActivityResult; results
     * for any other code are ignored there.
     */
    private static final int REQ_CHECKOUT = 6282;

    private LearningAnalytics analytics;
    private Typeface typeface;
    private boolean waitingCheckout = false;
    /**
     * Price labels returned by addPlan, kept so refreshPrices can rewrite them after an
     * asynchronous pricing update; they stay null when build has not run.
     */
    private TextView goldPriceView, silverPriceView;
    /**
     * Filled by loadPlayPrices, with a null price from the store stored as an empty string.
     */
    private String playSilverPrice = "", playGoldPrice = "";
    /**
     * Plan of the checkout in flight, set just before the checkout opens and reset to empty after
     * onActivityResult handles the result.
     */
    private String pendingCheckoutPlan = "";
    private String pendingBazaarPlanAfterFree = "";
    private String pendingMyketPlanAfterFree = "";
    private String pendingPlayPlanAfterFree = "";

    /**
     * Palette shared by the main screen, the plan cards and every dialog panel.
     */
    private final int NAVY = Color.rgb(3, 24, 55);
    private final int GOLD = Color.rgb(255, 211, 64);
    private final int GREEN = Color.rgb(28, 150, 96);
    private final int BLUE = Color.rgb(17, 105, 144);
    private final int MUTED = Color.rgb(196, 216, 235);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back simply closes this screen, the same action as the skip button and the header's back
        // action.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        analytics = new LearningAnalytics(this);
        // getFont can throw when the font resource cannot be loaded, so the default typeface keeps
        // every later setTypeface call working.
        try {
            typeface = getResources().getFont(R.font.vazirmatn_medium);
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
        }
        // Runs before any UI is built, so a purchase token from a deep link is stored before
        // onResume triggers verifyPurchase for the same intent.
        handleReturn(getIntent());
        String entryMode = getIntent() == null ? "" : getIntent().getStringExtra("v8_entry_mode");
        // In register mode only the registration dialog is wanted, so a plain navy view stands in
        // for the screen; posting to the main looper shows the dialog after setContentView and
        // onCreate have finished.
        if ("register".equals(entryMode)) {
            LinearLayout placeholder = new LinearLayout(this);
            placeholder.setOrientation(LinearLayout.VERTICAL);
            placeholder.setBackgroundColor(NAVY);
            placeholder.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18));
            setContentView(placeholder);
            new Handler(Looper.getMainLooper()).post(this::showFreeForm);
            return;
        }
        build();
        if ("free".equals(entryMode)) {
            // Posted for the same reason as the register case, so the dialog opens over the fully
            // built plan screen.
            new Handler(Looper.getMainLooper()).post(this::showFreeForm);
        } else if ("recover".equals(entryMode)) {
            new Handler(Looper.getMainLooper()).post(this::restore);
        }

        // The callback ignores the result and re-reads PricingManager.current through
        // refreshPrices, so the labels show whatever pricing is cached once the refresh ends.
        if (!isV8Qa()) PricingManager.refreshAsync(this, analytics, (pricing, ok, message) -> refreshPrices());
        if (!ActivationManager.isActivated(this) && !isV8Qa()) {
            // Background entitlement check for an install that is not yet activated; if the check
            // leaves it activated, the user goes straight to the main screen.
            EntitlementManager.verifyAsync(this, analytics, (ok, plan, message) -> {
                if (ActivationManager.isActivated(this)) openMain();
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which follows onNewIntent, and
        // isOptionalRegistrationEntry see the new link instead of the launch intent.
        setIntent(intent);
        handleReturn(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume while the current intent carries a data URI, so a return from the
        // payment flow is verified even if it arrived while the screen was paused.
        if (getIntent() != null && getIntent().getData() != null) verifyPurchase();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CHECKOUT) return;
        waitingCheckout = false;
        // On success the plan is confirmed by the server check in verifyPurchase, which shows the
        // license dialog only for a paid plan.
        if (resultCode == RESULT_OK) {
            String plan = data == null ? pendingCheckoutPlan : data.getStringExtra("result_plan");
            verifyPurchase();
        } else {
            String message = data == null ? "پرداخت انجام نشد. می‌توانی دوباره تلاش کنی." : data.getStringExtra("message");
            // Falls back to the default text when the result carried no intent or when its
            // "message" extra is missing or blank.
            showLightMessage("پرداخت کامل نشد", message == null || message.trim().isEmpty()
                    ? "پرداخت انجام نشد. می‌توانی دوباره تلاش کنی." : message, Color.rgb(174, 88, 41));
        }
        // Cleared for both outcomes so a later result cannot be paired with this plan.
        pendingCheckoutPlan = "";
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport lets the navy background cover the full height even when the content is
        // shorter than the screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(NAVY);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(30));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The header's back action leaves this screen just like the skip button.
        SharedPageHeader.add(root, null, () -> returnToFreePractice());

        Button skip = createButton("ادامه یادگیری رایگان — بدون ثبت‌نام", GREEN);
        root.addView(skip, buttonLayoutParams());
        skip.setOnClickListener(v -> returnToFreePractice());

        TextView logo = createTextView("English11000", 30, GOLD);
        logo.setTypeface(typeface, Typeface.BOLD);
        logo.setGravity(Gravity.CENTER);
        root.addView(logo);

        TextView welcome = createTextView("سلام، خوش اومدی", 22, Color.WHITE);
        welcome.setTypeface(typeface, Typeface.BOLD);
        welcome.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams welcomeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52));
        root.addView(welcome, welcomeParams);

        TextView subtitle = createTextView("۵۰۰ جمله رایگان از ابتدا در دسترس است؛ خرید پلن‌های بالاتر اختیاری است.", 14, MUTED);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Prices shown first come from the cached pricing; refreshPrices updates these labels when
        // the asynchronous refresh in onCreate completes.
        PricingManager.Pricing pricing = PricingManager.current(this);
        // addPlan returns the card's price label, which is kept for later price updates.
        silverPriceView = addPlan(root, "نقره‌ای", "۴٬۰۰۰ جمله", PricingManager.toman(pricing.silver), "ادامه کامل‌تر مسیر با Content Pack نقره‌ای و حفظ تمام پیشرفت.", "خرید و فعال‌سازی", BLUE,
                () -> startCheckout("silver"));
        goldPriceView = addPlan(root, "طلایی", "۱۱٬۰۰۰ جمله", PricingManager.toman(pricing.gold), "نسخه کامل A1 تا C2 با تمام ۱۱٬۰۰۰ جمله و همه قابلیت‌های آموزشی.",
                "خرید و فعال‌سازی", Color.rgb(181, 139, 24), () -> startCheckout("gold"));
        TextView policy = createTextView("بعد از فعال‌سازی، یادگیری آفلاین ادامه پیدا می‌کنه. هر وقت اینترنت داشته باشی، اپ لایسنس، آپدیت‌ها، پیام‌های مهم و پیشرفتت رو با سرور همگام می‌کنه.", 12, MUTED);
        policy.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMargins(0, dpToPx(8), 0, dpToPx(4));
        root.addView(policy, pp);

        Button restore = createButton("از قبل لایسنس دارم", Color.rgb(60, 70, 92));
        root.addView(restore, buttonLayoutParams());
        restore.setOnClickListener(v -> restore());
        Button firstRunHelp = createButton("راهنمای شروع و بازیابی لایسنس", BLUE);
        root.addView(firstRunHelp, buttonLayoutParams());
        firstRunHelp.setOnClickListener(v -> showFirstRunHelp());
        // The scroll view is wrapped by FixedTabletViewport before becoming the content view, so
        // the layout goes through that helper's viewport handling.
        setContentView(FixedTabletViewport.wrap(this, scroll));
        scroll.setClipToPadding(false);
        // Bottom padding follows the system inset so the last buttons clear the navigation bar;
        // for example a 48px inset plus 22dp at density 2 gives 48 + 44 = 92px.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom() + dpToPx(22));
            return insets;
        });
        // Asks for insets right away so the padding is applied on first layout rather than after
        // the next inset change.
        scroll.requestApplyInsets();
    }

    private void restoreMyket(View source) {
        // Asks the store manager to restore purchases; only when it reports success and the
        // install is now activated are content packs synced and the main screen opened, otherwise
        // its message is shown.
        MyketBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            if (ok && ActivationManager.isActivated(this)) {
                ContentPackManager.syncEntitledAsync(this, analytics);
                openMain();
            } else {
                showLightMessage("بازیابی خرید انجام نشد", message, Color.rgb(174, 88, 41));
            }
        });
    }

    private void restorePlay(View source) {
        // Same flow as restoreMyket, using the Play billing manager for the restore.
        PlayBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            if (ok && ActivationManager.isActivated(this)) {
                ContentPackManager.syncEntitledAsync(this, analytics);
                openMain();
            } else {
                showLightMessage("بازیابی خرید انجام نشد", message, Color.rgb(174, 88, 41));
            }
        });
    }

    private void restoreBazaar(View source) {
        // Same flow as restoreMyket, using the Bazaar billing manager for the restore.
        BazaarBillingManager.restorePurchases(this, analytics, true, (ok, plan, message) -> {
            if (ok && ActivationManager.isActivated(this)) {
                ContentPackManager.syncEntitledAsync(this, analytics);
                openMain();
            } else {
                showLightMessage("بازیابی خرید انجام نشد", message, Color.rgb(174, 88, 41));
            }
        });
    }

    /**
     * Shows the long start and license-recovery guide in the shared message dialog with a blue
     * border.
     */
    private void showFirstRunHelp() {
        showLightMessage(
                "راهنمای شروع و بازیابی لایسنس",
                "شروع و فعال‌سازی\nشروع مهمان: ۱۰۰ جملهٔ دو درس اول بدون ثبت‌نام در دسترس است؛ می‌توانی گوش بدهی، جابه‌جا شوی و تمرین کنی. برای رفتن به درس سوم و استفاده از ۵۰۰ جملهٔ رایگان، از گزینهٔ «فعال‌سازی رایگان» نام و ایمیل معتبر را ثبت کن.\nپس از تأیید سرور، پلن رایگان شامل ۱۰ درس و ۵۰۰ جمله می‌شود. پلن نقره‌ای ۸۰ درس و ۴٬۰۰۰ جمله و پلن طلایی ۲۲۰ درس و ۱۱٬۰۰۰ جمله دارد. تمام درس‌های مجازِ پلن فعال از بخش «سطوح» قابل انتخاب‌اند؛ لازم نیست برای بازشدن درس بعدی، درس قبلی را کامل کنی. برای محتوای خریداری‌شده ممکن است یک‌بار دانلود لازم باشد.\nبرای خرید یا ارتقا «بیشتر ← حساب و لایسنس ← پلن‌ها و ارتقا» را انتخاب کن. اگر نقره‌ای داری، ارتقای طلایی از مسیر مخصوص ارتقا انجام می‌شود و مبلغ قابل پرداخت در مرحله خرید مشخص است. پلن فقط پس از تأیید سرور فعال می‌شود؛ اگر خرید در انتظار تأیید است دوباره پرداخت نکن.\nدر «بیشتر ← روش یادگیری» می‌توانی «یادگیری آزاد» را نگه داری یا مربی هوشمند را اختیاری روشن کنی. مربی هیچ درسی را قفل نمی‌کند و سابقه یادگیری پاک نمی‌شود.\nکد بازیابی لایسنس را اگر نمایش داده شد، در جای امن نگهدار؛ اگر قبلاً لایسنس داری، «از قبل لایسنس دارم» را انتخاب کن. برای ثبت‌نام، ارتقا و بازیابی، اینترنت لازم است. درس‌های دانلودشده را می‌توان بعداً آفلاین تمرین کرد.\n\nبازیابی لایسنس\nلایسنس هر نصب توسط سرور English11000 مدیریت می‌شود. پس از فعال‌سازی، از «بیشتر ← حساب و لایسنس» می‌توانی پلن، نام، ایمیل و کد بازیابیِ موجود را ببینی؛ پیش از تعویض یا حذف گوشی، کد را در جای امن نگهدار.\nاگر قبلاً فعال کرده‌ای یا روی گوشی جدید نصب می‌کنی: در صفحهٔ آغازین «از قبل لایسنس دارم» را بزن و کد بازیابی/لایسنس را وارد کن. اگر هم داخل اپ هستی: «بیشتر ← حساب و لایسنس ← بازیابی / وارد کردن لایسنس».\nبرای بازیابی، اینترنت لازم است؛ کد با سرور بررسی می‌شود و در صورت تأیید، پلن و محتوای مجاز به حساب برمی‌گردد. اگر کد را نداری، با ایمیل ثبت‌شده از پشتیبانی سایت support.example پیگیری کن. واردکردن ایمیل به‌تنهایی در فرم «کد لایسنس» جای کد را نمی‌گیرد.",
                BLUE);
    }

    /**
     * Builds one plan card with name, price, description and an action button; a null action gives
     * a disabled button at 55% opacity. It returns the price label so the caller can update it.
     */
    private TextView addPlan(LinearLayout root, String name, String lessons, String price, String desc, String buttonText, int color, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(13, 70, 116));
        bg.setCornerRadius(dpToPx(16));
        bg.setStroke(dpToPx(1), Color.rgb(78, 155, 205));
        card.setBackground(bg);
        TextView n = createTextView(name + " — " + lessons, 20, Color.WHITE); n.setTypeface(typeface, Typeface.BOLD); card.addView(n);
        TextView p = createTextView(price, 18, GOLD); card.addView(p);
        card.addView(createTextView(desc, 13, MUTED));
        Button b = createButton(buttonText, color);
        if (action == null) {
            b.setEnabled(false);
            b.setAlpha(0.55f);
        } else {
            b.setOnClickListener(v -> action.run());
        }
        card.addView(b, buttonLayoutParams());
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.setMargins(0, dpToPx(8), 0, dpToPx(3));
        root.addView(card, p2); return p;
    }

    private void refreshPrices() {
        // Re-reads the current cached pricing each time and formats both amounts with
        // PricingManager.toman.
        PricingManager.Pricing p = PricingManager.current(this);
        // The null checks cover the case where build never ran, as in register mode.
        if (silverPriceView != null) silverPriceView.setText(PricingManager.toman(p.silver));
        if (goldPriceView != null) goldPriceView.setText(PricingManager.toman(p.gold));
    }

    /**
     * Loads store prices, turns null values into empty strings, and then refreshes the visible
     * labels.
     */
    private void loadPlayPrices() { PlayBillingManager.loadPrices(this, (silver, gold, error) -> { playSilverPrice = silver == null ? "" : silver; playGoldPrice = gold == null ? "" : gold; refreshPrices(); }); }

    /**
     * Returns false, so every branch guarded by this check is skipped.
     */
    private boolean isV8Qa() { return false; }

    /**
     * Builds the free-registration dialog: a name field, an email field, a submit button and a
     * cancel button, placed in a scroll view so the fields stay reachable when the keyboard
     * resizes the window.
     */
    private void showFreeForm() {
        if (analytics != null) analytics.track("activation_form_shown", 0, 0, -1);
        Dialog d = new Dialog(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18)); c.setBackground(dialogPanel(GREEN));
        TextView t = createTextView("برای ثبت تمرین‌ها و تلاش‌هات،\nایمیلت رو ثبت کن!", 19, GOLD); t.setGravity(Gravity.CENTER); t.setMaxLines(2); t.setSingleLine(false); t.setTextDirection(TextView.TEXT_DIRECTION_RTL); c.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView help = createTextView("با ثبت ایمیل، بازیابی لایسنس ساده‌تر می‌شود.\nپس از فعال‌سازی حساب و همگام‌سازی موفق، پیشرفت و تمرین‌های ثبت‌شده در فضای ابری نگهداری می‌شوند تا اگر برنامه را حذف و دوباره نصب کردی، بتوانی آن‌ها را با همان حساب و ایمیل ثبت‌شده بازیابی کنی.\nبرای ذخیره و بازیابی آخرین پیشرفت، اتصال اینترنت و همگام‌سازی موفق لازم است.", 14, Color.WHITE);
        help.setGravity(Gravity.RIGHT); help.setTextDirection(TextView.TEXT_DIRECTION_RTL); help.setLineSpacing(dpToPx(3), 1.08f);
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpParams.setMargins(0, dpToPx(7), 0, dpToPx(10));
        c.addView(help, helpParams);
        EditText name = new EditText(this); name.setTypeface(typeface); name.setHint("نام و نام خانوادگی"); name.setTextColor(Color.WHITE); name.setHintTextColor(Color.LTGRAY); name.setSingleLine(true); name.setTextDirection(TextView.TEXT_DIRECTION_RTL); name.setGravity(Gravity.RIGHT); c.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(58)));
        EditText email = new EditText(this); email.setTypeface(typeface); email.setHint("ایمیل"); email.setTextColor(Color.WHITE); email.setHintTextColor(Color.LTGRAY); email.setSingleLine(true); email.setTextDirection(TextView.TEXT_DIRECTION_LTR); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); c.addView(email, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(58)));
        TextView mailHelp = createTextView("اگر ایمیل لایسنس را در Inbox ندیدی، پوشه Spam/Junk را هم بررسی کن.", 12, MUTED); c.addView(mailHelp);
        Button submit = createButton("ثبت ایمیل و ادامه", GREEN); c.addView(submit, buttonLayoutParams());
        Button cancel = createButton("انصراف", Color.rgb(50,67,87)); c.addView(cancel, buttonLayoutParams());
        // Cancelling is tracked, and in register mode it also finishes the activity, because only
        // a blank placeholder lies behind the dialog.
        cancel.setOnClickListener(v -> {
            if (analytics != null) analytics.track("activation_form_cancelled", 0, 0, -1);
            d.dismiss();
            if (isOptionalRegistrationEntry()) finish();
        });
        // Back or an outside tap in register mode finishes the activity too, for the same reason.
        if (isOptionalRegistrationEntry()) d.setOnCancelListener(dialog -> finish());
        submit.setOnClickListener(v -> { if (isV8Qa()) { showLightMessage("نسخه آزمایشی", "برای جلوگیری از ایجاد حساب آزمایشی در سرور، ثبت‌نام جدید در QA غیرفعال است. برای تست پلن نقره‌ای یا طلایی، از «از قبل لایسنس دارم» استفاده کنید.", BLUE); return; } String n = name.getText().toString().trim();
            String m = email.getText().toString().trim();
            // The name must have at least two characters after trimming; for example " A " trims
            // to "A" and is rejected with a field error.
            if (n.length() < 2) { if (analytics != null) analytics.track("activation_form_invalid_name", 0, 0, -1); name.setError("نام را وارد کن"); return; }
            // The email is checked against Android's Patterns.EMAIL_ADDRESS; on failure the form
            // stays open with an error on that field.
            if (!Patterns.EMAIL_ADDRESS.matcher(m).matches()) { if (analytics != null) analytics.track("activation_form_invalid_email", 0, 0, -1); email.setError("ایمیل معتبر وارد کن"); return; }
            if (analytics != null) analytics.track("activation_form_submitted", 0, 0, -1);
            // Submit stays disabled while the request runs so the same registration cannot be sent
            // twice; the callback enables it again.
            submit.setEnabled(false); submit.setText("در حال فعال‌سازی…");
            // On success the progress is marked for cloud upload, analytics sync is scheduled, and
            // the dialog closes before the success dialog appears. On failure the form stays open
            // so the user can retry.
            ActivationManager.activateFreeAsync(this, analytics, n, m, (ok,message,recoveryKey)->{ submit.setEnabled(true); submit.setText("ثبت ایمیل و ادامه"); if (analytics != null) analytics.track(ok ? "activation_form_succeeded" : "activation_form_failed", 0, 0, -1); if(ok){ CloudProgressManager.markDirty(this); AnalyticsSyncScheduler.schedule(this); d.dismiss(); showFreeSuccess(message,recoveryKey,m); } else showLightMessage("فعال‌سازی انجام نشد", message, Color.rgb(174, 88, 41)); }); });
        ScrollView freeFormScroll = new ScrollView(this);
        freeFormScroll.setFillViewport(false);
        freeFormScroll.setVerticalScrollBarEnabled(false);
        freeFormScroll.setClipToPadding(false);
        freeFormScroll.addView(c, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Window settings are applied after show because getWindow's attributes are changed on the
        // live dialog window.
        d.setContentView(freeFormScroll); d.show(); Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Anchored near the top and moved 46dp down, so with ADJUST_RESIZE the keyboard opens
            // below the fields instead of covering them.
            w.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Width is 93% of the width FixedTabletViewport allows for dialogs; height wraps the
            // content.
            w.setLayout(FixedTabletViewport.dialogWidth(this, .93f), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = w.getAttributes();
            attributes.y = dpToPx(46);
            w.setAttributes(attributes);
        }
    }

    /**
     * Reads the current intent each time, so after onNewIntent the mode follows the latest launch.
     */
    private boolean isOptionalRegistrationEntry() {
        return getIntent() != null && "register".equals(getIntent().getStringExtra("v8_entry_mode"));
    }

    private void showFreeSuccess(String message,String recoveryKey,String email){
        // After free activation, register mode returns to whatever opened this screen, while other
        // modes go on to the main screen.
        LicenseSuccessDialog.show(this, "free", recoveryKey, email, () -> {
            if (isOptionalRegistrationEntry()) {
                finish();
            } else {
                openMain();
            }
        });
    }

    private void startCheckout(String plan) {
        // Plan selection is tracked before the QA check, so it is counted even when checkout does
        // not start.
        if (analytics != null) analytics.trackFunnel("plan_selected_activation_entry", plan);
        if (isV8Qa()) { showLightMessage("خرید در نسخه آزمایشی غیرفعال است", "در این نسخه خرید واقعی انجام نمی‌شود. برای آزمایش پلن قبلی از «از قبل لایسنس دارم» استفاده کنید.", BLUE); return; }
        analytics.trackFunnel("checkout_started", plan);
        // A null or empty checkout URL counts as a failure, and the error is turned into a user
        // message by CheckoutManager.friendlyError.
        CheckoutManager.create(this, analytics, plan, (url, error) -> {
            if (url == null || url.isEmpty()) {
                analytics.trackFunnel("checkout_launch_failed", plan);
                showLightMessage("برقراری ارتباط با پرداخت انجام نشد", CheckoutManager.friendlyError(error), Color.rgb(174, 88, 41));
                return;
            }
            analytics.trackFunnel("checkout_opened", plan);
            // State is recorded before the checkout opens so onActivityResult can fall back to
            // pendingCheckoutPlan when the result has no data.
            waitingCheckout = true;
            pendingCheckoutPlan = plan;
            InAppCheckout.openForResult(this, url, REQ_CHECKOUT);
        });
    }

    /**
     * On a confirmed result, entitled content packs and cloud progress sync in the background (the
     * sync callback does nothing), and the license dialog shows the returned plan with the stored
     * recovery key and email; closing it opens the main screen.
     */
    private void handleCheckoutResult(String plan, boolean ok, String returnedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (ok) {
            ContentPackManager.syncEntitledAsync(this, analytics);
            CloudProgressManager.syncNow(this, analytics, (syncOk, restored, at, syncMessage) -> {});
            LicenseSuccessDialog.show(this, returnedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), this::openMain);
        } else showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
    }

    /**
     * Same steps as handleCheckoutResult.
     */
    private void handleCheckoutResultTwo(String plan, boolean ok, String returnedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (ok) {
            ContentPackManager.syncEntitledAsync(this, analytics);
            CloudProgressManager.syncNow(this, analytics, (syncOk, restored, at, syncMessage) -> {});
            LicenseSuccessDialog.show(this, returnedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), this::openMain);
        } else showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
    }

    /**
     * Same steps as handleCheckoutResult.
     */
    private void handleCheckoutResultThree(String plan, boolean ok, String returnedPlan, String message) {
        analytics.trackFunnel(ok ? "checkout_result_confirmed" : "checkout_result_unconfirmed", plan);
        if (ok) {
            ContentPackManager.syncEntitledAsync(this, analytics);
            CloudProgressManager.syncNow(this, analytics, (syncOk, restored, at, syncMessage) -> {});
            LicenseSuccessDialog.show(this, returnedPlan, ActivationManager.recoveryKey(this), ActivationManager.email(this), this::openMain);
        } else showLightMessage("خرید تأیید نشد", message, Color.rgb(174, 88, 41));
    }

    private void handleReturn(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        // Only links with scheme english11000 and host purchase are handled, compared without
        // regard to case; for other URIs this method returns without saving anything.
        if (!"english11000".equalsIgnoreCase(data.getScheme()) || !"purchase".equalsIgnoreCase(data.getHost())) return;
        String token = data.getQueryParameter("token"); if (token == null || token.trim().isEmpty()) token = data.getQueryParameter("purchase_token");
        // Only the save call depends on the token check; waitingCheckout is set for any accepted
        // purchase link.
        if (token != null && !token.trim().isEmpty()) EntitlementManager.savePendingPurchaseToken(this, token); waitingCheckout = true;
    }

    private void verifyPurchase() {
        waitingCheckout = false;
        // Server verification runs whenever a purchase may have finished. The license dialog
        // appears only when the install ends up activated on a plan other than "free"; any other
        // result shows nothing.
        EntitlementManager.verifyAsync(this, analytics, (ok, plan, message) -> {
            if (ActivationManager.isActivated(this) && !"free".equals(plan)) {
                // Progress is synced right away, and its result is ignored, so the paid account
                // holds current progress before the user moves on.
                CloudProgressManager.syncNow(this, analytics, (syncOk, restored, at, syncMessage) -> {});
                LicenseSuccessDialog.show(this, plan, ActivationManager.recoveryKey(this), ActivationManager.email(this), this::openMain);
            }
        });
    }


    private void showLightMessage(String title, String message, int color) {
        // Message dialog with no close action, so it can also be dismissed with back or an outside
        // tap.
        showLightMessage(title, message, color, null);
    }

    private void showLightMessage(String title, String message, int color, Runnable onClose) {
        Dialog d = new Dialog(this);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(18));
        c.setBackground(dialogPanel(color));

        TextView t = createTextView(title, 21, GOLD);
        t.setTypeface(typeface, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        c.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A null message shows as empty text instead of failing in setText.
        TextView m = createTextView(message == null ? "" : message, 14, Color.WHITE);
        m.setGravity(Gravity.CENTER);
        m.setTextDirection(TextView.TEXT_DIRECTION_RTL);
        m.setLineSpacing(dpToPx(3), 1.08f);
        c.addView(m, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button ok = createButton("متوجه شدم", GREEN);
        LinearLayout.LayoutParams okParams = buttonLayoutParams();
        okParams.setMargins(0, dpToPx(12), 0, 0);
        c.addView(ok, okParams);
        ok.setOnClickListener(v -> {
            d.dismiss();
            if (onClose != null) onClose.run();
        });
        // With a close action, the dialog cannot be cancelled, so onClose runs only through the
        // button and is not skipped by back or an outside tap.
        if (onClose != null) d.setCancelable(false);

        ScrollView lightMessageScroll = new ScrollView(this);
        lightMessageScroll.setFillViewport(false);
        lightMessageScroll.addView(c, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.setContentView(lightMessageScroll);
        d.show();

        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setDimAmount(.55f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setGravity(Gravity.CENTER);
            // The dialog is 92% of the dialog width FixedTabletViewport allows, and its height is
            // capped at 82% of the screen height.
            int screenWidth = FixedTabletViewport.dialogWidth(this, .92f);
            int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
            // Measuring with AT_MOST gives the content's natural height within those limits, so
            // short messages are not stretched to the cap.
            lightMessageScroll.measure(
                    View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
            // Height is clamped between 150dp and the cap; for example on a 2000px screen at
            // density 2 the cap is 1640px, and a measured 260px becomes max(300, 260) = 300px.
            w.setLayout(screenWidth, Math.min(maxHeight, Math.max(dpToPx(150), lightMessageScroll.getMeasuredHeight())));
        }
    }
    /**
     * Shows the license-key dialog; the key goes to strict server verification and is saved as the
     * recovery key only after the server accepts it.
     */
    private void restore() {
        Dialog d = new Dialog(this);
        ScrollView restoreScroll = new ScrollView(this);
        restoreScroll.setFillViewport(false);
        restoreScroll.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dpToPx(20), dpToPx(14), dpToPx(20), dpToPx(18));
        c.setBackground(dialogPanel(BLUE));
        restoreScroll.addView(c, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView t = createTextView("لایسنس قبلی", 21, GOLD); t.setGravity(Gravity.CENTER); c.addView(t);
        EditText key = new EditText(this); key.setTypeface(typeface); key.setHint("E11K-...."); key.setTextColor(Color.WHITE); key.setHintTextColor(Color.LTGRAY); key.setSingleLine(true); key.setTextDirection(TextView.TEXT_DIRECTION_LTR); c.addView(key, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(58)));
        TextView help = createTextView("کد را از ایمیل خرید/فعال‌سازی کپی کن. پوشه Spam/Junk را هم بررسی کن.", 12, MUTED); c.addView(help);
        Button activate = createButton("فعال‌سازی", GREEN); c.addView(activate, buttonLayoutParams());
        Button cancel = createButton("انصراف", Color.rgb(50,67,87)); LinearLayout.LayoutParams cp = buttonLayoutParams(); cp.setMargins(0, dpToPx(5), 0, dpToPx(12)); c.addView(cancel, cp);
        cancel.setOnClickListener(v -> d.dismiss());
        activate.setOnClickListener(v -> {
            // An empty key after trimming gets a field error and no request is sent.
            String k = key.getText().toString().trim(); if (k.isEmpty()) { key.setError("کد لایسنس را وارد کن"); return; }
            // Disabled while verification runs to avoid duplicate requests; the callback enables
            // it again for both outcomes.
            activate.setEnabled(false);
            EntitlementManager.verifyLicenseKeyStrictAsync(this, analytics, k, (ok, plan, message) -> {
                activate.setEnabled(true);
                // After acceptance the key is stored, the dialog closes and cloud progress syncs;
                // the message then says whether earlier progress was restored, and closing it
                // opens the main screen.
                if (ok) { ActivationManager.saveRecoveryKey(this, k); d.dismiss(); if (isV8Qa()) { showLightMessage("لایسنس تأیید شد", "پلن شما: " + planFa(plan) + "\n\nاین برنامه آزمایشی مستقل نصب شده است. برای حفظ اطلاعات نسخه اصلی، بازیابی و آپلود پیشرفت ابری در QA غیرفعال است؛ بسته درس‌های مجاز برای تست دریافت می‌شود.", GREEN, this::openMain); } else { CloudProgressManager.syncNow(this, analytics, (syncOk, restored, at, syncMessage) -> showLightMessage("لایسنس تأیید شد", "پلن شما: " + planFa(plan) + (restored ? "\nپیشرفت قبلی نیز بازیابی شد." : "\nپیشرفت ثبت‌شده حفظ می‌شود."), GREEN, this::openMain)); } }
                else showLightMessage("تأیید لایسنس انجام نشد", message, Color.rgb(174, 88, 41));
            });
        });

        d.setContentView(restoreScroll);
        d.show();
        restoreScroll.setClipToPadding(false);
        // Bottom padding follows the system inset plus 18dp, with 6dp at the top, so the cancel
        // button clears the navigation bar.
        restoreScroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(0, dpToPx(6), 0, insets.getSystemWindowInsetBottom() + dpToPx(18));
            return insets;
        });
        restoreScroll.requestApplyInsets();
        Window w = d.getWindow();
        if (w != null) {
            // ADJUST_RESIZE shrinks the window for the keyboard, and the scroll view keeps the key
            // field and buttons reachable.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setGravity(Gravity.CENTER);
            w.setLayout(FixedTabletViewport.dialogWidth(this, .92f), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = w.getAttributes();
            // A negative y moves the centred dialog 28dp above the middle of the screen.
            attributes.y = -dpToPx(28);
            w.setAttributes(attributes);
        }
    }
    /**
     * Maps a plan code to its display label; gold and silver are matched ignoring case, and any
     * other value, null included, shows the free label.
     */
    private String planFa(String p){if("gold".equalsIgnoreCase(p))return "طلایی — ۱۱٬۰۰۰ جمله"; if("silver".equalsIgnoreCase(p))return "نقره‌ای — ۴٬۰۰۰ جمله"; return "رایگان — ۵۰۰ جمله";}

    /**
     * Rounded dark-blue panel used by every dialog; only the 2dp border colour changes between
     * callers.
     */
    private GradientDrawable dialogPanel(int stroke) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(4, 45, 96));
        bg.setCornerRadius(dpToPx(20));
        bg.setStroke(dpToPx(2), stroke);
        return bg;
    }

    /**
     * Finishing returns to whatever opened this screen, where free practice continues.
     */
    private void returnToFreePractice() { finish(); }
    /**
     * NEW_TASK with CLEAR_TOP brings an existing MainActivity forward and clears activities above
     * it, and finishing this screen keeps it off the back stack.
     */
    private void openMain() { Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(i); finish(); }

    private TextView createTextView(String text, int sp, int color) {
        // Defaults for every label on this screen: right-aligned right-to-left text in the loaded
        // typeface, with slightly wider line spacing.
        TextView tv = new TextView(this); tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color); tv.setTypeface(typeface); tv.setGravity(Gravity.RIGHT); tv.setTextDirection(TextView.TEXT_DIRECTION_RTL); tv.setLineSpacing(dpToPx(3), 1.05f); tv.setPadding(dpToPx(3), dpToPx(4), dpToPx(3), dpToPx(4)); return tv;
    }

    private Button createButton(String text, int color) {
        // Buttons get bold white text without forced capitals, and LearningUiStyle.action applies
        // the given colour.
        Button b = new Button(this); b.setText(text); b.setTextSize(15); b.setTextColor(Color.WHITE); b.setTypeface(typeface, Typeface.BOLD); b.setAllCaps(false); LearningUiStyle.action(this, b, color, true); return b;
    }

    /**
     * Rounds to the nearest pixel; for example 20dp at density 2.75 is 55px.
     */
    private int dpToPx(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Full-width 52dp-high button slots with small vertical margins, used by every button on the
     * screen and in the dialogs.
     */
    private LinearLayout.LayoutParams buttonLayoutParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52)); p.setMargins(0, dpToPx(5), 0, dpToPx(3)); return p; }
}
