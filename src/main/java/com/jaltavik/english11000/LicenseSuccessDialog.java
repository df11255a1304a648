/*
 * Builds and shows a non-cancelable confirmation dialog after a license is activated, entirely in
 * code. show stacks a column of views from top to bottom: a green check seal, a title and body
 * chosen by tier, and a card with the plan, the status and an optional email. Below these it adds
 * either the full recovery key with a copy button or a masked last-four tail. A continue button at
 * the end dismisses the dialog and runs the caller's callback. Shared text, button and dp helpers
 * give every view the same typeface and spacing.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LicenseSuccessDialog {
    private LicenseSuccessDialog() {}

    public static void show(Activity act, String tier, String licenseKey, String email, Runnable onContinue) {
        // Does nothing when there is no activity or it is finishing, so no dialog is opened for an
        // activity that is going away.
        if (act == null || act.isFinishing()) return;
        int navy = Color.rgb(10, 52, 91), azure = Color.rgb(26, 112, 174), warm = Color.rgb(201, 145, 20);
        int green = Color.rgb(24, 145, 93), ink = Color.rgb(18, 48, 76), muted = Color.rgb(82, 108, 132);
        int white = Color.rgb(246, 251, 255), panel = Color.rgb(232, 245, 255);
        Typeface ty;
        // Falls back to the default typeface if the bundled font cannot be loaded, so a font
        // failure does not stop the dialog from showing.
        try { ty = act.getResources().getFont(R.font.vazirmatn_medium); } catch (Exception ignored) { ty = Typeface.DEFAULT; }
        Dialog dialog = new Dialog(act);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(act, 22), dp(act, 20), dp(act, 22), dp(act, 20));
        GradientDrawable rootBg = new GradientDrawable(); rootBg.setColor(white); rootBg.setCornerRadius(dp(act, 24)); rootBg.setStroke(dp(act, 1), Color.rgb(177, 216, 241));
        root.setBackground(rootBg);
        // Round green check mark at the top.
        TextView seal = new TextView(act); seal.setText("✓"); seal.setTextSize(30); seal.setTextColor(Color.WHITE); seal.setGravity(Gravity.CENTER); seal.setTypeface(ty, Typeface.BOLD);
        GradientDrawable sealBg = new GradientDrawable(); sealBg.setShape(GradientDrawable.OVAL); sealBg.setColor(green); seal.setBackground(sealBg);
        root.addView(seal, new LinearLayout.LayoutParams(dp(act, 58), dp(act, 58)));
        // Tier matching is case-insensitive, and any value other than gold or silver, including
        // null, is shown as the free plan.
        String planFa = planFa(tier);
        TextView title = text(act, "تبریک! پلن " + planFa + " فعال شد", 23, navy, ty, true); title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2); titleLp.setMargins(0, dp(act, 12), 0, dp(act, 4)); root.addView(title, titleLp);
        // The body is forced right-to-left for the Persian text, while the recovery code below is
        // forced left-to-right so its Latin characters keep their order.
        TextView body = text(act, successBody(tier), 14, muted, ty, false); body.setGravity(Gravity.CENTER); body.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12));
        GradientDrawable cardBg = new GradientDrawable(); cardBg.setColor(panel); cardBg.setCornerRadius(dp(act, 16)); cardBg.setStroke(dp(act, 1), Color.rgb(194, 225, 245));
        card.setBackground(cardBg); LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2); cardLp.setMargins(0, dp(act, 14), 0, dp(act, 10)); root.addView(card, cardLp);
        TextView t1 = text(act, "پلن فعال: " + planFa, 15, ink, ty, true); t1.setGravity(Gravity.RIGHT); card.addView(t1);
        TextView t2 = text(act, "وضعیت لایسنس: فعال", 14, green, ty, true); t2.setGravity(Gravity.RIGHT); card.addView(t2);
        if (email != null && !email.trim().isEmpty()) { TextView t3 = text(act, "ایمیل: " + email.trim(), 13, muted, ty, false); t3.setGravity(Gravity.RIGHT); card.addView(t3); }
        // A null or blank key falls through to the masked tail branch, and a present key is
        // trimmed before it is shown and copied.
        String recovery = licenseKey == null ? "" : licenseKey.trim();
        if (!recovery.isEmpty()) {
            TextView keyTitle = text(act, "کد بازیابی", 12, muted, ty, false); keyTitle.setGravity(Gravity.CENTER); root.addView(keyTitle);
            String full = recovery;
            TextView code = text(act, full, 16, navy, ty, true); code.setTextDirection(View.TEXT_DIRECTION_LTR); code.setGravity(Gravity.CENTER); code.setPadding(dp(act, 10), dp(act, 10), dp(act, 10), dp(act, 10));
            GradientDrawable codeBg = new GradientDrawable(); codeBg.setColor(Color.WHITE); codeBg.setCornerRadius(dp(act, 13)); codeBg.setStroke(dp(act, 1), Color.rgb(170, 211, 238));
            code.setBackground(codeBg); root.addView(code, new LinearLayout.LayoutParams(-1, -2));
            Button copy = button(act, "کپی کد بازیابی", azure, ty);
            LinearLayout.LayoutParams copyLp = buttonLp(act); copyLp.setMargins(0, dp(act, 8), 0, dp(act, 3)); root.addView(copy, copyLp);
            // Copies exactly the text shown, then turns the button into a disabled confirmation so
            // it cannot be pressed again; if the clipboard service is missing, nothing changes.
            copy.setOnClickListener(v -> { ClipboardManager manager = (ClipboardManager) act.getSystemService(Activity.CLIPBOARD_SERVICE); if (manager != null) { manager.setPrimaryClip(ClipData.newPlainText("English11000 recovery code", full)); copy.setText("کد بازیابی کپی شد ✓"); copy.setEnabled(false); } });
        } else {
            // No full key in the response: show only the stored last four characters.
            String proof = ActivationManager.licenseLast4(act);
            // The result of licenseLast4 is used with isEmpty, so it must be non-null. An empty
            // value shows a notice that the server gave no recovery code, and any other value is
            // shown after four dots.
            TextView tail = text(act, proof.isEmpty() ? "کد بازیابی در پاسخ سرور ارائه نشده است" : "••••  " + proof, 14, navy, ty, true); tail.setGravity(Gravity.CENTER); tail.setPadding(dp(act, 10), dp(act, 10), dp(act, 10), dp(act, 10));
            GradientDrawable tailBg = new GradientDrawable(); tailBg.setColor(Color.WHITE); tailBg.setCornerRadius(dp(act, 13)); tailBg.setStroke(dp(act, 1), Color.rgb(170, 211, 238)); tail.setBackground(tailBg); root.addView(tail, new LinearLayout.LayoutParams(-1, -2));
            TextView hint = text(act, "کد کامل بازیابی را نگه دار؛ برای نصب روی گوشی جدید لازم می‌شود.", 12, muted, ty, false); hint.setGravity(Gravity.CENTER); root.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        }
        Button cont = button(act, "شروع یادگیری", navy, ty); LinearLayout.LayoutParams lp = buttonLp(act); lp.setMargins(0, dp(act, 12), 0, 0); root.addView(cont, lp);
        // Dismisses the dialog before running the callback, so the callback runs with the dialog
        // already closed; a null callback only closes it.
        cont.setOnClickListener(v -> { dialog.dismiss(); if (onContinue != null) onContinue.run(); });
        // Because the dialog is not cancelable, back presses and outside taps cannot close it,
        // which leaves the continue button as the only way out.
        dialog.setCancelable(false); dialog.setContentView(root); dialog.show();
        // Window settings are applied after show. The transparent background lets the rounded root
        // shape show its corners, and the width is 91% of the screen, so a 1080 px screen gives
        // 982 px.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setDimAmount(.58f); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setLayout((int) (act.getResources().getDisplayMetrics().widthPixels * .91f), WindowManager.LayoutParams.WRAP_CONTENT); }
    }
    /**
     * Unknown tiers get the free-plan message about 500 sentences, which matches the fallback in
     * planFa.
     */
    private static String successBody(String tier) {
        if ("gold".equalsIgnoreCase(tier)) return "تمام ۲۲۰ درس و ۱۱٬۰۰۰ جمله پلن طلایی برای شما فعال شد. هر درسِ دریافت‌شده آزادانه قابل انتخاب است.";
        if ("silver".equalsIgnoreCase(tier)) return "تمام ۸۰ درس و ۴٬۰۰۰ جمله پلن نقره‌ای برای شما فعال شد. هر درسِ دریافت‌شده آزادانه قابل انتخاب است.";
        return "۵۰۰ جمله رایگان آماده است. از همین حالا می‌توانید برنامه یادگیری را شروع کنید.";
    }
    /**
     * Package-visible, so other classes can reuse the same tier-to-Persian label.
     */
    static String planFa(String tier) { return "gold".equalsIgnoreCase(tier) ? "طلایی" : "silver".equalsIgnoreCase(tier) ? "نقره‌ای" : "رایگان"; }
    private static TextView text(Activity a, String s, int sp, int color, Typeface ty, boolean bold) { TextView t = new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(ty, bold ? Typeface.BOLD : Typeface.NORMAL); t.setLineSpacing(dp(a, 3), 1.05f); t.setPadding(dp(a, 3), dp(a, 4), dp(a, 3), dp(a, 4)); return t; }
    private static Button button(Activity a, String s, int color, Typeface ty) { Button b = new Button(a); b.setText(s); b.setTextSize(15); b.setTextColor(Color.WHITE); b.setTypeface(ty, Typeface.BOLD); b.setAllCaps(false); GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(a, 13)); b.setBackground(g); b.setBackgroundTintList(ColorStateList.valueOf(color)); return b; }
    /**
     * Full width and 52 dp tall; callers replace these default margins with their own setMargins.
     */
    private static LinearLayout.LayoutParams buttonLp(Activity a) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(a, 52)); lp.setMargins(0, dp(a, 5), 0, dp(a, 3)); return lp; }
    /**
     * Rounds to the nearest pixel, so 22 dp at density 2.75 gives 60.5 and then 61 px.
     */
    private static int dp(Activity a, int value) { return Math.round(value * a.getResources().getDisplayMetrics().density); }
}
