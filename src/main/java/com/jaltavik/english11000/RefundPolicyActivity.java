/*
 * Builds a scrollable right-to-left policy page entirely in code: a bold centred title handed to
 * SharedPageHeader with finish as its back action, followed by a stack of heading-and-body text
 * blocks. The font is loaded once in onCreate and reused by every text view, so build must run
 * after it. The finished scroll view is wrapped by FixedTabletViewport and then padded at the
 * bottom from the window insets so the last block can scroll clear of the system bar area.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class RefundPolicyActivity extends Activity {
    /**
     * Shared by every text view and button built here, and set before build runs. It falls back to
     * Typeface.DEFAULT, so it is never null when views read it.
     */
    private Typeface typeface;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any failure to load the bundled font leaves the platform default in place instead of
        // failing the screen.
        try { typeface = getResources().getFont(R.font.vazirmatn_medium); } catch (Exception ignored) { typeface = Typeface.DEFAULT; }
        build();
    }

    private void build() {
        ScrollView scrollView = new ScrollView(this);
        // Fill-viewport stretches the content to at least the screen height, so the dark
        // background covers the whole screen even when the text is short.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(3, 24, 55));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(30));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column is full width and grows with
        // its text, which is what lets the scroll view scroll.
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));

        TextView title = createText("یادگیری تضمینی و شرایط بازگشت وجه", 23, Color.rgb(255, 211, 64));
        title.setTypeface(typeface, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // Passing finish as the callback means the header's back action closes this screen and
        // returns to whichever activity opened it.
        SharedPageHeader.add(content, title, this::finish);

        add(content, "اصل تضمین", "ما به کیفیت محتوای آموزشی و تجربهٔ یادگیری متعهدیم. اگر کاربر در مهلت تضمینِ اعلام‌شده برای خرید همان پلن، طبق شرایط مشخص‌شده تمرین واقعی انجام دهد اما از تجربه یا پیشرفت خود رضایت نداشته باشد، می‌تواند درخواست بازگشت وجه را برای بررسی ثبت کند. این تضمین به معنی وعدهٔ یادگیری قطعی یا استرداد بدون شرط نیست.");
        add(content, "استفاده واقعی یعنی چه؟", "بازکردن اپ به‌تنهایی تمرین محسوب نمی‌شود. زمان تمرین فعال، تلاش‌های معتبر Speaking، Practice، Dictation، Shadowing، Review، روزهای فعال، اجرای برنامه و شاخص‌های پیشرفت به‌صورت حداقلی ثبت می‌شوند تا میزان استفاده واقعی قابل بررسی باشد.");
        add(content, "کارکرد آفلاین و Sync", "تمرین‌ها بدون اینترنت هم انجام می‌شوند. داده‌های آموزشی ابتدا روی گوشی ذخیره می‌شوند و در اولین فرصت مناسبِ اتصال، به‌صورت امن برای حساب/لایسنس شما Sync می‌شوند. نسخه رایگان نیز می‌تواند داده‌های آموزشی موردنیاز برای تحلیل محصول و سابقه یادگیری را Sync کند.");
        add(content, "حریم خصوصی صدا", "صدای خام Practice، Speaking و Shadowing برای Analytics یا بررسی ضمانت آپلود نمی‌شود. فقط نتیجه‌ها و شاخص‌های آموزشی ثبت می‌شوند. Voice Feedback فقط وقتی آپلود می‌شود که خود کاربر جداگانه آن را ضبط و ارسال کند.");
        add(content, "پیشرفت، چالش‌ها و اعتبار آموزشی", "اگر در آینده چالش، اعتبار یادگیری یا بورسیه فعال شود، ارزیابی بر پایه فعالیت و پیشرفت ثبت‌شده انجام می‌شود. اپ به‌تنهایی برای خودش امتیاز یا جایزه صادر نمی‌کند؛ اعتبار و جوایز فقط پس از بررسی و تأیید سمت سرور ثبت می‌شوند.");
        add(content, "مهلت و شرایط قابل استناد", "مهلت تضمین و حداقل روزها، زمان یا فعالیت آموزشی لازم باید در شرایط رسمی همان پلن، پیش از پرداخت مشخص باشند. نسخهٔ پذیرفته‌شده در زمان خرید مبنای بررسی است و شرایط خرید قبلی نباید بعداً به‌صورت یک‌طرفه سخت‌تر شوند. اگر این اطلاعات هنگام خرید مشخص نبود، پیش از پرداخت از پشتیبانی بخواهید شرایط را شفاف اعلام کند.");
        add(content, "چگونه درخواست بازگشت وجه بدهیم؟", "در مهلت درج‌شده برای خرید خود، از مسیر پشتیبانی یا صفحهٔ تماس با ما در وب‌سایت درخواست بازگشت وجه ثبت کنید و اطلاعات قابل پیگیری سفارش و شرح درخواست را ارائه دهید. پشتیبانی شرایط پذیرفته‌شده هنگام خرید و سوابق تمرین را بررسی می‌کند؛ اطلاعات حساس بانکی یا رمز کارت را ارسال نکنید.");
        add(content, "تصمیم نهایی Refund", "اپ فقط شواهد استفاده را ثبت می‌کند و به‌تنهایی درخواست را رد یا قبول نمی‌کند. بررسی نهایی در سیستم فروش/پشتیبانی انجام می‌شود و حقوق قانونی مصرف‌کننده نیز مستقل از این ضمانت قراردادی باقی می‌ماند.");

        setContentView(FixedTabletViewport.wrap(this, scrollView));
        scrollView.setClipToPadding(false);
        // Bottom padding is the system bottom inset plus 16dp; for example, a 48px inset at
        // density 2 gives 48 + 32 = 80px. The other sides are reset to 0, and the earlier
        // setClipToPadding(false) lets text scroll into that padded strip.
        scrollView.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom() + dp(16)); return insets; });
        // Asks the framework to dispatch insets now, so the listener runs for the current window
        // instead of waiting for the next inset change.
        scrollView.requestApplyInsets();
    }

    private void add(LinearLayout parent, String heading, String body) {
        // Heading and body share one TextView, separated by a newline, so the heading gets the
        // same 14sp white style as the body.
        TextView text = createText(heading + "\n" + body, 14, Color.WHITE);
        // Each line gets an extra 3dp on top of a 1.05 line-height multiplier.
        text.setLineSpacing(dp(3), 1.05f);
        text.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The 5dp top and bottom margins add up to a 10dp gap between neighbouring blocks.
        params.setMargins(0, dp(5), 0, dp(5));
        parent.addView(text, params);
    }

    private TextView createText(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value); text.setTextSize(size); text.setTextColor(color); text.setTypeface(typeface);
        // Right gravity together with RTL text direction keeps the Persian text and any mixed
        // English words aligned to the right edge.
        text.setGravity(Gravity.RIGHT); text.setTextDirection(View.TEXT_DIRECTION_RTL); return text;
    }

    private Button createButton(String label) {
        Button button = new Button(this);
        button.setText(label); button.setAllCaps(false); button.setTypeface(typeface, Typeface.BOLD); button.setTextColor(Color.WHITE);
        LearningUiStyle.action(this, button, Color.rgb(50, 67, 87), true);
        return button;
    }

    /**
     * Converts dp to pixels by the screen density and rounds to the nearest pixel; for example, 20
     * at density 2.75 gives 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
