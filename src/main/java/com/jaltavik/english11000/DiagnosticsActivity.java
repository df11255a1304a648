/*
 * Shows a health screen with the app version, license and plan, last cloud sync time, voice pack
 * download progress, challenge reward status, and retry buttons. build creates every view once
 * from onCreate and stores the ones that change in fields. refreshLocal then rewrites those fields
 * from the "voice_packs" shared preferences and from static manager calls. A main-looper ticker
 * repeats refreshLocal every 700 ms between onResume and onPause, so progress written elsewhere
 * shows up without user action. A details dialog renders a plain-text report that can be copied to
 * the clipboard, and both retry buttons report back through callbacks that re-enable them and
 * refresh the screen.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiagnosticsActivity extends Activity {
    /**
     * Per-instance colors: NAVY fills the scroll background and INK is the default text color for
     * rows and headings.
     */
    private final int NAVY = Color.rgb(3, 24, 55);
    private final int INK = Color.rgb(17, 49, 80);

    /**
     * The view fields below are null until build runs; refreshLocal checks versionView for that
     * reason.
     */
    private LearningAnalytics analytics;
    private Typeface fa;
    private TextView versionView;
    private TextView planView;
    private TextView cloudView;
    private TextView dateView;
    private TextView voiceView;
    private TextView packView;
    private TextView stageView;
    private TextView completedView;
    private TextView totalPercentView;
    private TextView packPercentView;
    private TextView bytesView;
    private ProgressBar overallBar;
    private ProgressBar packBar;
    private Button retryVoice;
    private Button retryText;
    private LinearLayout rewardPanel;
    private TextView rewardGrant;
    private TextView rewardLocal;
    private TextView rewardStatus;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling refresh loop. It stops itself once the activity is finishing or destroyed,
     * and onPause removes it, so it only runs while the screen is resumed.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            refreshLocal();
            ui.postDelayed(this, 700);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        analytics = new LearningAnalytics(this);
        // Any failure to load the bundled font falls back to the default typeface, so txt and
        // button always get a non-null face.
        try { fa = getResources().getFont(R.font.vazirmatn_medium); }
        catch (Exception ignored) { fa = Typeface.DEFAULT; }
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps a single ticker chain alive; without it each resume would
        // start another 700 ms loop and refresh calls would multiply.
        ui.removeCallbacks(ticker);
        ui.post(ticker);
        // The ticker was just posted, not run, so the first refreshLocal of this resume happens
        // after this call returns.
        ChallengeRewardContent.autoCheck(this);
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(ticker);
        super.onPause();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; with density
     * 2.75, dp(14) is 38.5 and rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared text factory: size is in sp (the setTextSize default), the app font is applied in
     * bold or normal, and direction defaults to right-to-left, which callers override for Latin or
     * numeric lines.
     */
    private TextView txt(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(fa, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }

    /**
     * Builds a top-to-bottom two-color gradient with rounded corners in dp and a 1 dp outline;
     * every card, button and dialog background uses it.
     */
    private GradientDrawable bg(int top, int bottom, int stroke, int radiusDp) {
        GradientDrawable value = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{top, bottom});
        value.setCornerRadius(dp(radiusDp));
        value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Full-width layout params. height is in raw pixels, so callers pass dp(...) or -2, which
     * equals WRAP_CONTENT, while the margins are given in dp and converted here.
     */
    private LinearLayout.LayoutParams full(int height, int top, int bottom) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height);
        value.setMargins(0, dp(top), 0, dp(bottom));
        return value;
    }

    /**
     * Adds a right-aligned single-line info row to parent and returns it for later updates. Unlike
     * full, height here is in dp and converted inside.
     */
    private TextView row(LinearLayout parent, int height) {
        TextView view = txt("", 14, INK, false);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setSingleLine(true);
        // Long single-line values shrink between 11sp and 14sp.
        view.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, 1);
        parent.addView(view, full(dp(height), 0, 0));
        return view;
    }

    /**
     * Gradient button from topColor to bottomColor with a fixed light-blue outline, white bold
     * text, and no forced upper case.
     */
    private Button button(String label, int topColor, int bottomColor) {
        Button value = new Button(this);
        value.setText(label);
        value.setTextSize(14);
        value.setTextColor(Color.WHITE);
        value.setTypeface(fa, Typeface.BOLD);
        value.setAllCaps(false);
        value.setBackground(bg(topColor, bottomColor, Color.rgb(99, 190, 238), 14));
        return value;
    }

    /**
     * Horizontal percentage bar with range 0–100; refreshLocal clamps values into that range
     * before setting progress.
     */
    private ProgressBar bar(int color) {
        ProgressBar value = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        value.setMax(100);
        value.setProgress(0);
        value.setProgressTintList(ColorStateList.valueOf(color));
        value.setProgressBackgroundTintList(
            ColorStateList.valueOf(Color.rgb(199, 222, 238)));
        return value;
    }

    private void build() {
        // Scroll container whose touch handling is gated by overflow. canScrollVertically in
        // either direction tells whether the content is taller than the viewport.
        ScrollView scroll = new ScrollView(this) {
            private boolean overflow() {
                return canScrollVertically(1) || canScrollVertically(-1);
            }
            // Touches scroll only when the content overflows, so a layout that
            // fits the available height cannot move accidentally.
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                return overflow() && super.onInterceptTouchEvent(event);
            }
            @Override public boolean onTouchEvent(MotionEvent event) {
                return overflow() && super.onTouchEvent(event);
            }
        };
        // Fill-viewport stretches the root to at least the screen height, so short content still
        // fills the navy background.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackgroundColor(NAVY);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(8), dp(14), dp(4));
        scroll.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(11), dp(12), dp(11), dp(12));
        card.setBackground(bg(Color.rgb(8, 55, 109), Color.rgb(3, 32, 73),
            Color.rgb(38, 176, 237), 22));
        root.addView(card, full(-2, 4, 0));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ImageView back = SharedPageHeader.back(this, this::finish);
        // An empty 48 dp spacer mirrors the 48 dp back button on the other side, so the weighted
        // title between them stays centered. The header is forced left-to-right so the back button
        // stays on the right.
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = txt("بررسی سلامت اپ", 23, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(45), 1));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header, full(dp(48), 0, 10));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(3), dp(4), dp(3), dp(4));
        info.setBackground(bg(Color.rgb(248, 252, 255), Color.rgb(236, 246, 253),
            Color.rgb(164, 212, 241), 16));
        card.addView(info, full(-2, 0, 9));
        // Row heights are in dp. cloudView is a caption line, and dateView shows the formatted
        // sync time beneath it.
        versionView = row(info, 31);
        planView = row(info, 32);
        cloudView = row(info, 22);
        dateView = row(info, 28);
        // Auto-size is turned off first, since it ignores a fixed size.
        cloudView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        cloudView.setTextSize(12);
        dateView.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Card rows are right-aligned; only the Latin date line is centered.
        dateView.setGravity(Gravity.CENTER);

        LinearLayout voice = new LinearLayout(this);
        voice.setOrientation(LinearLayout.VERTICAL);
        voice.setPadding(dp(12), dp(12), dp(12), dp(12));
        voice.setBackground(bg(Color.rgb(250, 253, 255), Color.rgb(238, 248, 254),
            Color.rgb(150, 209, 241), 16));
        card.addView(voice, full(-2, 0, 10));

        // Voice section: overall percent and bar, current pack label with its own percent and bar,
        // a stage line, a verified-packs count and a byte counter. refreshLocal hides parts of it
        // once voice content is ready.
        voiceView = txt("میزان دریافت پکیج صداها", 16, INK, true);
        voiceView.setGravity(Gravity.CENTER);
        voice.addView(voiceView, full(dp(28), 0, 0));
        totalPercentView = txt("0%", 25, Color.rgb(13, 119, 177), true);
        totalPercentView.setGravity(Gravity.CENTER);
        totalPercentView.setTextDirection(View.TEXT_DIRECTION_LTR);
        voice.addView(totalPercentView, full(dp(38), 0, 7));
        overallBar = bar(Color.rgb(22, 160, 214));
        voice.addView(overallBar, full(dp(9), 0, 10));
        packView = txt("بسته در انتظار دریافت", 14, INK, true);
        packView.setGravity(Gravity.CENTER);
        voice.addView(packView, full(dp(27), 0, 0));
        packPercentView = txt("0%", 17, Color.rgb(19, 119, 158), true);
        packPercentView.setTextDirection(View.TEXT_DIRECTION_LTR);
        packPercentView.setGravity(Gravity.CENTER);
        voice.addView(packPercentView, full(dp(26), 0, 4));
        packBar = bar(Color.rgb(63, 169, 146));
        voice.addView(packBar, full(dp(7), 0, 7));
        stageView = txt("در انتظار اتصال", 12, Color.rgb(53, 90, 119), false);
        stageView.setGravity(Gravity.CENTER);
        stageView.setSingleLine(true);
        voice.addView(stageView, full(dp(25), 0, 0));
        completedView = txt("", 12, Color.rgb(60, 90, 111), false);
        completedView.setGravity(Gravity.CENTER);
        voice.addView(completedView, full(dp(23), 2, 0));
        bytesView = txt("", 12, Color.rgb(60, 90, 111), false);
        bytesView.setTextDirection(View.TEXT_DIRECTION_LTR);
        bytesView.setGravity(Gravity.CENTER);
        voice.addView(bytesView, full(dp(21), 0, 0));

        // Hidden until refreshLocal decides it applies. In reward mode a tap only asks
        // ChallengeRewardContent to check now; otherwise it disables itself and starts a voice
        // pack sync.
        retryVoice = button("تلاش دوباره برای دریافت پکیج صداها", 111, 70);
        card.addView(retryVoice, full(dp(45), 0, 7));
        retryVoice.setVisibility(View.GONE);
        retryVoice.setOnClickListener(ignored -> {
            if (ChallengeRewardContent.free(this)) {
                ChallengeRewardContent.checkNow(this);
                refreshLocal();
                return;
            }
            retryVoice.setEnabled(false);
            // The callback re-enables the button only if the activity is still alive, since the
            // sync can finish after the screen is closed.
            VoicePackDownloader.syncAfterTextAndEntitlement(this, analytics,
                () -> {
                    if (isFinishing() || isDestroyed()) return;
                    retryVoice.setEnabled(true);
                    refreshLocal();
                });
            // Refreshing right after the sync starts shows any state the downloader has already
            // written, without waiting for the next tick.
            refreshLocal();
        });

        // Same reward-mode shortcut as the voice retry. Otherwise it runs an entitled text sync
        // and then shows a themed message, green on success and brown-red on failure, with the
        // message returned by the sync.
        retryText = button("دریافت دوباره درس\u200cها", 99, 75);
        card.addView(retryText, full(dp(45), 0, 7));
        retryText.setVisibility(View.GONE);
        retryText.setOnClickListener(ignored -> {
            if (ChallengeRewardContent.free(this)) {
                ChallengeRewardContent.checkNow(this);
                refreshLocal();
                return;
            }
            retryText.setEnabled(false);
            // The liveness check comes before touching views or opening a dialog, since a dialog
            // cannot be shown for a finished activity.
            ContentPackManager.syncEntitledAsync(this, analytics, (success, message) -> {
                if (isFinishing() || isDestroyed()) return;
                retryText.setEnabled(true);
                refreshLocal();
                showThemedMessage(
                    success ? "درس\u200cها آماده\u200cاند" : "دریافت کامل نشد",
                    message, success ? Color.rgb(25, 139, 113) : Color.rgb(165, 90, 65));
            });
        });

        // Reward panel with a title and three rows (server grant, locally ready sentences, status
        // text). refreshLocal shows it only in reward mode.
        rewardPanel = new LinearLayout(this);
        rewardPanel.setOrientation(LinearLayout.VERTICAL);
        rewardPanel.setPadding(dp(10), dp(10), dp(10), dp(9));
        rewardPanel.setBackground(bg(Color.rgb(250, 253, 255), Color.rgb(238, 248, 254),
            Color.rgb(150, 209, 241), 16));
        card.addView(rewardPanel, full(-2, 0, 8));
        TextView rewardTitle = txt("پاداش چالش — درس و صوت", 16, INK, true);
        rewardTitle.setGravity(Gravity.CENTER);
        rewardPanel.addView(rewardTitle, full(dp(30), 0, 3));
        rewardGrant = row(rewardPanel, 27);
        rewardLocal = row(rewardPanel, 27);
        rewardStatus = row(rewardPanel, 30);

        Button details = button("اطلاعات فنی", 43, 89);
        card.addView(details, full(dp(43), 2, 0));
        details.setOnClickListener(ignored -> showTechnicalDetails());

        // The scroll view is handed to FixedTabletViewport.wrap rather than set directly; the
        // insets listener below still targets the scroll view itself.
        setContentView(FixedTabletViewport.wrap(this, scroll));
        scroll.setClipToPadding(false);
        // System bar insets become scroll padding. The top is max(4 dp, inset − 7 dp) and the
        // bottom is max(4 dp, inset + 2 dp); at density 1 a 24 px status bar gives 17 px of top
        // padding, and with no bars both sides get 4 dp. The insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, Math.max(dp(4),
                    insets.getSystemWindowInsetTop() - dp(7)), 0,
                Math.max(dp(4), insets.getSystemWindowInsetBottom() + dp(2)));
            return insets;
        });
        // Requests a fresh inset pass so the listener runs once the view is attached, then fills
        // every field before the first frame.
        scroll.requestApplyInsets();
        refreshLocal();
    }

    /**
     * Lenient integer parse: surrounding spaces are trimmed, and any exception, including a null
     * value, yields fallback. " 42 " gives 42, "abc" gives fallback.
     */
    private static int number(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Formats versionName with versionCode, and shows a fixed Persian fallback label if the
     * package lookup throws.
     */
    private String appVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (Build " + info.versionCode + ")";
        } catch (Exception ignored) { return "نامشخص"; }
    }

    /**
     * Converts each ASCII digit into the Unicode digit at the same offset from U+06F0 (Extended
     * Arabic-Indic), leaving other characters such as a minus sign unchanged; 1234 becomes ۱۲۳۴.
     */
    private String faNumber(int value) {
        String source = Integer.toString(value);
        for (int i = 0; i <= 9; i++) {
            source = source.replace((char) ('0' + i), (char) ('۰' + i));
        }
        return source;
    }

    /**
     * Only reward stages 7, 14 and 21 have a sentence range label; any other stage appends an
     * empty string to the downloading message.
     */
    private String rewardRange(int stage) {
        if (stage == 7) return "۵۰۱ تا ۷۰۰";
        if (stage == 14) return "۷۰۱ تا ۹۰۰";
        if (stage == 21) return "۹۰۱ تا ۱۲۰۰";
        return "";
    }

    /**
     * Only the exact strings "gold" and "silver" get their own labels; anything else, null
     * included, is shown as the free label.
     */
    private String planFa(String plan) {
        if ("gold".equals(plan)) return "طلایی";
        if ("silver".equals(plan)) return "نقره\u200cای";
        return "رایگان";
    }

    /**
     * Recomputes the whole screen from current state on every tick or callback. Each view is
     * overwritten rather than appended to, so repeated calls are idempotent apart from changing
     * data.
     */
    private void refreshLocal() {
        if (versionView == null) return;
        String plan = EntitlementManager.currentPlan(this);
        versionView.setText("نسخه اپلیکیشن: " + appVersion());
        // In reward mode the lesson ceiling comes from ChallengeRewardContent; otherwise it comes
        // from the plan-based limit.
        int maxLesson = ChallengeRewardContent.free(this)
            ? ChallengeRewardContent.maxLesson(this)
            : ContentPackManager.maxLessonForPlan(this);
        planView.setText("لایسنس: "
            + (ActivationManager.isActivated(this) ? "فعال" : "رایگان")
            + "  |  پلن " + planFa(plan) + "  |  تا درس " + maxLesson);

        if (rewardPanel != null) {
            rewardPanel.setVisibility(
                ChallengeRewardContent.free(this) ? View.VISIBLE : View.GONE);
            // server is the sentence count the server granted, and 0 or less is shown as not yet
            // checked. local is ready lessons times SENTENCES_PER_LESSON, the same figure the
            // retry logic below compares against server.
            int server = ChallengeRewardContent.serverLimit(this);
            int local = ChallengeRewardContent.maxLesson(this) * VoicePackPolicy.SENTENCES_PER_LESSON;
            int stage = ChallengeRewardContent.healthStage(this);
            rewardGrant.setText("مجوز سرور: " + (server > 0 ? server + " جمله"
                : "هنوز بررسی نشده"));
            rewardLocal.setText("جملات آماده (متن و صوت): " + local);
            String status = ChallengeRewardContent.healthStatus(this);
            String rewardMessage;
            // Maps reward health status codes to messages. The three downloading variants share
            // one message with the stage range, and any unlisted code falls to the default waiting
            // text.
            switch (status) {
                case "waiting_grant": rewardMessage = "هنوز پاداش جدیدی از سرور مجاز نشده"; break;
                case "checking": rewardMessage = "در حال بررسی مجوز سرور"; break;
                case "downloading": rewardMessage = "در حال دریافت پکیج جملات " + rewardRange(stage); break;
                case "downloading_text": rewardMessage = "در حال دریافت پکیج جملات " + rewardRange(stage); break;
                case "downloading_audio": rewardMessage = "در حال دریافت پکیج جملات " + rewardRange(stage); break;
                case "verifying": rewardMessage = "در حال بررسی صحت فایل\u200cها"; break;
                case "verified": rewardMessage = "پکیج جدید آماده استفاده است"; break;
                case "transfer_error": rewardMessage = "دریافت یا تأیید فایل کامل نشد؛ تلاش مجدد"; break;
                case "connection_error": rewardMessage = "ارتباط با سرور برقرار نشد؛ تلاش مجدد"; break;
                case "server_rejected": rewardMessage = "مجوز یا درخواست در سرور پذیرفته نشد"; break;
                case "not_free": rewardMessage = "این نصب مشمول پاداش رایگان نیست"; break;
                case "disabled": rewardMessage = "مجوز دریافت پاداش این نصب فعال نیست"; break;
                default: rewardMessage = "در انتظار بررسی خودکار"; break;
            }
            rewardStatus.setText(rewardMessage);
        }

        cloudView.setText("آخرین به\u200cروزرسانی پیشرفت");
        long cloudAt = CloudProgressManager.lastSyncAt(this);
        // A timestamp of 0 or less means no sync yet. Otherwise it is formatted with the US locale
        // so digits stay ASCII in the left-to-right date row.
        dateView.setText(cloudAt > 0L
            ? new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US).format(new Date(cloudAt))
            : "هنوز ثبت نشده");

        SharedPreferences prefs = getSharedPreferences("voice_packs", MODE_PRIVATE);
        String result = prefs.getString("last_sync_result", "not_started");
        int completed = prefs.getInt("sync_completed_packs", 0);
        // When no total is stored, it is derived from the plan ceiling as packs of 10 lessons
        // beyond the first 10. A ceiling of 110 gives (110 − 10) / 10 = 10 packs, and ceilings of
        // 10 or less give 0.
        int total = prefs.getInt("sync_total_packs",
            Math.max(0, (ContentPackManager.maxLessonForPlan(this) - 10) / 10));
        int overall = number(prefs.getString("sync_overall_percent", "0"), 0);
        int pack = number(prefs.getString("sync_pack_percent", "0"), 0);
        boolean rewardMode = ChallengeRewardContent.free(this);
        // A verified sync or reward mode forces the overall bar full regardless of the stored
        // percent. Both values are then clamped, so a stored "150" shows 100% and "-3" shows 0%.
        if ("verified".equals(result) || rewardMode) overall = 100;
        overall = Math.max(0, Math.min(100, overall));
        pack = Math.max(0, Math.min(100, pack));
        totalPercentView.setText(String.format(Locale.US, "%d%%", overall));
        packPercentView.setText(String.format(Locale.US, "%d%%", pack));
        overallBar.setProgress(overall);
        packBar.setProgress(pack);

        String current = prefs.getString("sync_current_pack", "");
        // The pack id must match the whole pattern, exactly 13 characters. Fixed substrings then
        // give the lesson bounds: "voice_011_020" yields start 11 and end 20, and leading zeros
        // are dropped by the parse.
        if (current.matches("voice_[0-9]{3}_[0-9]{3}")) {
            int start = number(current.substring(6, 9), 0);
            int end = number(current.substring(10, 13), 0);
            packView.setText("درس\u200cهای " + start + " تا " + end);
        } else {
            packView.setText("آماده سازی صداها");
        }

        // Branch order sets priority: verified first, then any failed_ result, then an active
        // sync, then the free plan, then a fallback waiting text. Only the first match runs.
        if ("verified".equals(result)) {
            voiceView.setText("پکیج صداها آماده\u200cاند");
            packView.setText("درس\u200cهای ۱ تا " + ContentPackManager.maxLessonForPlan(this));
            stageView.setText("");
        } else if (result.startsWith("failed_")) {
            voiceView.setText("میزان دریافت پکیج صداها");
            // A failed_ result that contains "416" gets its own stage message; every other failure
            // asks for a connection and download recheck.
            stageView.setText(result.contains("416")
                ? "سرور ادامه دانلود را نپذیرفت"
                : "بررسی دوباره اتصال و دریافت لازم است");
        } else if ("sync_in_progress".equals(result)) {
            voiceView.setText("میزان دریافت پکیج صداها");
            String stateText = prefs.getString("sync_current_stage", "در حال دانلود");
            // The stage text written by the downloader is shortened by replacing a few known
            // phrases with shorter forms before display.
            stateText = stateText.replace("بسته\u0654", "بسته").replace("در حال دانلود صدا", "در حال دانلود").replace("در حال دریافت صدا", "در حال دانلود");
            stageView.setText(stateText);
        } else if ("free".equals(plan)) {
            voiceView.setText("پکیج صدای رایگان آماده است");
            int freeCount = ChallengeRewardContent.maxLesson(this) * VoicePackPolicy.SENTENCES_PER_LESSON;
            stageView.setText("۱۰ درس اول (۵۰۰ جمله) رایگان است");
            // The bonus line appears only above 500 sentences and shows the excess; with freeCount
            // 700 it reads "+ ۲۰۰". Outside reward mode this text is overwritten by the pack count
            // line below.
            completedView.setText(freeCount > 500
                ? "+ " + faNumber(freeCount - 500) + " جمله پاداش چالش\u200cها" : "");
            packView.setText("مجموع: " + faNumber(freeCount) + " جمله در دسترس");
        } else {
            voiceView.setText("میزان دریافت پکیج صداها");
            stageView.setText("در انتظار اینترنت");
        }
        // Reward mode runs after the branch chain and overrides whatever it wrote to the voice
        // title, stage, bonus and pack lines.
        if (rewardMode) {
            int freeCount = ChallengeRewardContent.maxLesson(this) * VoicePackPolicy.SENTENCES_PER_LESSON;
            voiceView.setText("پکیج محتوای رایگان آماده است");
            stageView.setText("۱۰ درس اول (۵۰۰ جمله) رایگان است");
            completedView.setText(freeCount > 500
                ? "+ " + faNumber(freeCount - 500) + " جمله پاداش چالش\u200cها" : "");
            packView.setText("مجموع: " + faNumber(freeCount) + " جمله در دسترس");
        }
        // Outside reward mode the completed line always becomes the verified-pack count, or empty
        // when total is 0, replacing any text set above.
        if (!rewardMode) completedView.setText(total > 0
            ? "بسته\u200cهای تأییدشده: " + completed + " از " + total : "");
        long downloaded = prefs.getLong("sync_bytes_downloaded", 0L);
        long totalBytes = prefs.getLong("sync_bytes_total", 0L);
        // The byte counter is shown only during an active sync with a known total, in MiB
        // (1,048,576 bytes); 5,242,880 bytes reads "5.0".
        bytesView.setText(totalBytes > 0L && "sync_in_progress".equals(result)
            ? String.format(Locale.US, "%.1f / %.1f MB",
                downloaded / 1048576D, totalBytes / 1048576D) : "");

        // Voice content counts as ready when the sync is verified or in reward mode. Ready hides
        // the per-pack percent, the pack bar and the byte counter; the stage line stays visible in
        // reward mode because it carries the free-content note.
        boolean voiceReady = "verified".equals(result) || rewardMode;
        packPercentView.setVisibility(voiceReady ? View.GONE : View.VISIBLE);
        packBar.setVisibility(voiceReady ? View.GONE : View.VISIBLE);
        stageView.setVisibility(!rewardMode && voiceReady ? View.GONE : View.VISIBLE);
        // In reward mode the bonus line shows only once maxLesson passes the first 10 lessons.
        boolean hideCompleted = rewardMode ? ChallengeRewardContent.maxLesson(this) <= 10
            : voiceReady;
        completedView.setVisibility(hideCompleted ? View.GONE : View.VISIBLE);
        bytesView.setVisibility(voiceReady ? View.GONE : View.VISIBLE);
        // Outside reward mode, the voice retry appears only for a failed_ result while
        // AppWebConfig reports voice delivery active. The text retry appears when the license is
        // active but the plan's top lesson is not yet available.
        retryVoice.setVisibility(
            AppWebConfig.voicePackDeliveryActive() && result.startsWith("failed_")
                ? View.VISIBLE : View.GONE);
        retryText.setVisibility(
            ActivationManager.isActivated(this) && !ContentPackManager.isLessonAvailable(
                this, ContentPackManager.maxLessonForPlan(this))
                ? View.VISIBLE : View.GONE);
        // Reward mode replaces both visibility decisions above. Both buttons appear when the
        // server grants more sentences than are ready locally, or when the status ends in "error"
        // or is server_rejected. Both are disabled while a check is running, so repeated taps
        // cannot start overlapping checks.
        if (ChallengeRewardContent.free(this)) {
            int server = ChallengeRewardContent.serverLimit(this);
            int localSentences = ChallengeRewardContent.maxLesson(this) * VoicePackPolicy.SENTENCES_PER_LESSON;
            String status = ChallengeRewardContent.healthStatus(this);
            boolean shouldShowManualRetry = server > localSentences
                || status.endsWith("error") || "server_rejected".equals(status);
            retryText.setVisibility(shouldShowManualRetry ? View.VISIBLE : View.GONE);
            retryVoice.setVisibility(shouldShowManualRetry ? View.VISIBLE : View.GONE);
            boolean checking = ChallengeRewardContent.checkingNow();
            retryText.setEnabled(!checking);
            retryVoice.setEnabled(!checking);
        }
    }

    /**
     * Opens a dialog with the technical report in a fixed 245 dp scroll area, selectable monospace
     * text, a copy button and a close button.
     */
    private void showTechnicalDetails() {
        Dialog dialog = new Dialog(this);
        LinearLayout root = new LinearLayout(this);
        root.setPadding(dp(15), dp(14), dp(15), dp(14));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(bg(Color.rgb(250, 253, 255), Color.rgb(239, 247, 252),
            Color.rgb(39, 151, 199), 18));

        TextView title = txt("اطلاعات فنی برنامه", 19, INK, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, full(dp(39), 0, 7));

        ScrollView reportScroll = new ScrollView(this);
        reportScroll.setFillViewport(false);
        // The report is left-to-right, left-aligned and monospace because its keys and values are
        // Latin text, unlike the rest of the right-to-left screen.
        TextView report = txt(technicalReport(), 12, Color.rgb(40, 72, 95), false);
        report.setTextDirection(View.TEXT_DIRECTION_LTR);
        report.setGravity(Gravity.LEFT | Gravity.TOP);
        report.setTypeface(Typeface.MONOSPACE);
        report.setTextIsSelectable(true);
        report.setPadding(dp(8), dp(8), dp(8), dp(8));
        reportScroll.addView(report, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(reportScroll, full(dp(245), 0, 9));

        TextView copy = txt("کپی برای پشتیبانی", 15, Color.WHITE, true);
        copy.setGravity(Gravity.CENTER);
        copy.setTextColor(Color.WHITE);
        copy.setBackground(bg(Color.rgb(20, 135, 196), Color.rgb(8, 87, 156),
            Color.rgb(69, 184, 236), 14));
        copy.setClickable(true);
        copy.setFocusable(true);
        root.addView(copy, full(dp(45), 0, 7));
        copy.setOnClickListener(ignored -> {
            // A null clipboard service shows an error message and leaves the dialog open.
            // Otherwise the report is rebuilt at copy time, so it reflects state at the moment of
            // the tap, not when the dialog opened.
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (manager == null) {
                showThemedMessage("گزارش", "امکان کپی گزارش فراهم نیست.",
                    Color.rgb(161, 91, 65));
                return;
            }
            manager.setPrimaryClip(ClipData.newPlainText(
                "English11000 diagnostics", technicalReport()));
            dialog.dismiss();
            showThemedMessage("گزارش فنی", "گزارش برای پشتیبانی کپی شد.",
                Color.rgb(22, 136, 110));
        });

        TextView close = txt("بستن", 15, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(bg(Color.rgb(23, 108, 167), Color.rgb(11, 77, 129),
            Color.rgb(56, 177, 221), 13));
        root.addView(close, full(dp(43), 0, 0));
        close.setOnClickListener(ignored -> dialog.dismiss());

        // Window settings are applied after show(). The transparent window background lets the
        // rounded gradient drawable show its corners, and the width comes from FixedTabletViewport
        // at 91% with the height wrapping content.
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(FixedTabletViewport.dialogWidth(this, 0.91f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds the support report as "Key: value" lines joined by newlines, with no newline after
     * the last line. Voice fields are read raw from the same preferences refreshLocal uses, with
     * matching defaults; the backend line is a fixed "true".
     */
    private String technicalReport() {
        SharedPreferences prefs = getSharedPreferences("voice_packs", MODE_PRIVATE);
        String plan = EntitlementManager.currentPlan(this);
        StringBuilder value = new StringBuilder();
        value.append("Version: ").append(appVersion()).append('\n');
        value.append("Package: ").append(getPackageName()).append('\n');
        value.append("Installation: ").append(analytics.installationId()).append('\n');
        value.append("License: ").append(ActivationManager.isActivated(this)).append('\n');
        value.append("Plan: ").append(plan).append('\n');
        value.append("Max lesson: ").append(ContentPackManager.maxLessonForPlan(this)).append('\n');
        value.append("Cloud: ").append(CloudProgressManager.statusText(this)).append('\n');
        value.append("Backend enabled: true").append('\n');
        value.append("Text contents: ").append(ContentPackManager.verifyEntitledContent(this)).append('\n');
        value.append("Voice result: ").append(prefs.getString("last_sync_result", "not_started")).append('\n');
        value.append("Voice pack: ").append(prefs.getString("sync_current_pack", "")).append('\n');
        value.append("Voice stage: ").append(prefs.getString("sync_current_stage", "")).append('\n');
        value.append("Voice percentage: ").append(prefs.getString("sync_overall_percent", "0")).append('\n');
        value.append("Pack percentage: ").append(prefs.getString("sync_pack_percent", "0")).append('\n');
        value.append("Pack progress: ").append(prefs.getString("pack_progress", "")).append('\n');
        value.append("Ack: ").append(prefs.getString("last_ack_result", "not_sent")).append('\n');
        value.append("Reward server limit: ").append(ChallengeRewardContent.serverLimit(this)).append('\n');
        // Reported as sentences, lessons times SENTENCES_PER_LESSON, matching the ready-sentence
        // figure on the reward panel.
        value.append("Reward verified sentences: ").append(ChallengeRewardContent.maxLesson(this)
            * VoicePackPolicy.SENTENCES_PER_LESSON).append('\n');
        value.append("Reward status: ").append(ChallengeRewardContent.healthStatus(this)).append('\n');
        value.append("Reward stage: ").append(ChallengeRewardContent.healthStage(this));
        return value.toString();
    }

    /**
     * Generic modal message with a centered heading, a right-to-left body and a single dismiss
     * button. accent is used only as the outline color of the card.
     */
    private void showThemedMessage(String title, String message, int accent) {
        Dialog dialog = new Dialog(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(15), dp(20), dp(17));
        root.setBackground(bg(Color.rgb(250, 253, 255), Color.rgb(239, 247, 252),
            accent, 18));
        TextView heading = txt(title, 20, INK, true);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading, full(dp(37), 0, 4));
        TextView body = txt(message, 14, Color.rgb(47, 81, 107), false);
        body.setGravity(Gravity.CENTER);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setLineSpacing(dp(3), 1.05f);
        root.addView(body, full(-2, 0, 12));
        TextView ok = txt("متوجه شدم", 15, Color.WHITE, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(bg(Color.rgb(22, 123, 188), Color.rgb(8, 91, 153),
            Color.rgb(71, 178, 232), 14));
        // The button has a fixed 185×45 dp size and is centered by gravity, unlike the full-width
        // rows elsewhere.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(185), dp(45));
        bp.gravity = Gravity.CENTER;
        root.addView(ok, bp);
        ok.setOnClickListener(ignored -> dialog.dismiss());
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The dim amount takes effect together with FLAG_DIM_BEHIND, shading the screen behind
            // the message at 55%.
            window.setDimAmount(.55f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(FixedTabletViewport.dialogWidth(this, 0.90f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
