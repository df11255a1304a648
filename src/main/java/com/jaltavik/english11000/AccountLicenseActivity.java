/*
 * Builds the plan-and-license screen entirely in code: a navy scroll page with an account summary
 * card and a column of action tiles. It covers purchase or upgrade, license restore, cloud
 * progress sync, diagnostics and update check. build() creates the views once, and refresh()
 * rebuilds only the account rows from EntitlementManager, ActivationManager, CloudProgressManager
 * and MeritRewards whenever the screen resumes or a sync or restore finishes. The purchase tile
 * gets a repeating border pulse while resumed and one or two AttentionBorderGlint flashes, which
 * share a main-thread Handler and are torn down in onPause and onDestroy.
 */
package com.jaltavik.english11000;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity whose whole layout is built programmatically; every size goes through dpToPx and every
 * text uses the Vazirmatn typeface loaded in onCreate.
 */
public class AccountLicenseActivity extends Activity {
    /**
     * Palette shared by the dialogs and rows; GREEN and GOLD also act as accent colours for
     * success messages and the featured tile's arrow.
     */
    private final int NAVY = Color.rgb(3, 24, 55);
    private final int INK = Color.rgb(18, 48, 76);
    private final int MUTED = Color.rgb(75, 105, 132);
    private final int CARD = Color.rgb(246, 251, 255);
    private final int GREEN = Color.rgb(28, 150, 96);
    private final int GOLD = Color.rgb(240, 193, 78);
    /**
     * Container that refresh() empties and refills on every call, so it must never hold views that
     * other code keeps references to.
     */
    private LinearLayout accountRows;
    /**
     * Subtitle TextView of the sync tile, taken from the tile's tag; it is null until build()
     * creates that tile, which updateSyncLabel checks for.
     */
    private TextView syncDetail;
    /**
     * The purchase tile's own background drawable, so stroke changes made by the pulse animator
     * show directly on the tile.
     */
    private GradientDrawable purchaseBackground;
    private ValueAnimator purchasePulse;
    private LearningAnalytics analytics;
    private Typeface persianTypeface;
    private LinearLayout purchaseTile;
    private AttentionBorderGlint.Handle purchaseGlint;
    /**
     * Pending second glint, kept so that a touch, onPause or a reschedule can remove it from
     * attentionHandler before it fires.
     */
    private Runnable secondPurchaseGlint;
    private final Handler attentionHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to false each time attention is scheduled and set true on any touch-down; the delayed
     * second glint only runs while it is still false.
     */
    private boolean accountInteracted = false;
    /**
     * Falls back to Typeface.DEFAULT if the font resource cannot be loaded, so createText and
     * createButton always get a non-null typeface. build() must run after the typeface is set,
     * because every text view reads it.
     */
    @Override
    public void onCreate(Bundle b){super.onCreate(b);analytics=new LearningAnalytics(this);try{persianTypeface=getResources().getFont(R.font.vazirmatn_medium);}catch(Exception e){persianTypeface=Typeface.DEFAULT;}build();}
    /**
     * refresh picks up plan or activation changes made in other screens (PlansActivity,
     * ActivationActivity) before the pulse and glint decide whether the purchase tile is shown.
     */
    @Override protected void onResume(){super.onResume();refresh();startPurchasePulse();schedulePurchaseAttention();}
    /**
     * Stopping here keeps the infinite animator and the 12-second delayed glint from running while
     * the screen is not in the foreground.
     */
    @Override protected void onPause(){stopPurchaseAttention();stopPurchasePulse();super.onPause();}
    @Override protected void onDestroy(){stopPurchaseAttention();stopPurchasePulse();super.onDestroy();}
    /**
     * Any new touch anywhere on the screen counts as interaction and cancels the pending second
     * glint; the event is still passed on normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev){
        if(ev.getActionMasked()==MotionEvent.ACTION_DOWN){accountInteracted=true;if(secondPurchaseGlint!=null){attentionHandler.removeCallbacks(secondPurchaseGlint);secondPurchaseGlint=null;}}
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Plays one glint on the purchase tile after a 650 ms delay, lasting 920 ms with a 17f value.
     * It then queues a second, immediate glint 12 s later. Nothing is scheduled when the tile was
     * never added to the panel (gold plan at build time) or the plan is currently gold. The
     * delayed runnable checks again, so a user who touched the screen, a finishing activity, a
     * hidden tile or an upgrade to gold in the meantime all suppress the second flash.
     */
    private void schedulePurchaseAttention(){
        // Clearing first means repeated onResume calls never stack extra delayed glints.
        stopPurchaseAttention();
        if(purchaseTile==null || purchaseTile.getParent()==null || "gold".equals(EntitlementManager.currentPlan(this))) return;
        accountInteracted=false;
        purchaseGlint=AttentionBorderGlint.flashOnce(purchaseTile,650L,920L,17f);
        secondPurchaseGlint=()->{secondPurchaseGlint=null;if(!accountInteracted&&!isFinishing()&&purchaseTile!=null&&purchaseTile.isShown()&&!"gold".equals(EntitlementManager.currentPlan(this))){purchaseGlint=AttentionBorderGlint.flashOnce(purchaseTile,0L,920L,17f);}};
        attentionHandler.postDelayed(secondPurchaseGlint,12000L);
    }
    /**
     * Safe to call repeatedly; both the queued runnable and any running glint handle are cleared
     * and nulled.
     */
    private void stopPurchaseAttention(){
        if(secondPurchaseGlint!=null){attentionHandler.removeCallbacks(secondPurchaseGlint);secondPurchaseGlint=null;}
        if(purchaseGlint!=null){purchaseGlint.cancel();purchaseGlint=null;}
    }
    /**
     * Creates the view tree once. The order matters: accountRows exists before refresh() fills it,
     * and the sync tile's detail view exists before updateSyncLabel() writes to it.
     */
    private void build(){
        ScrollView root=new ScrollView(this);root.setFillViewport(true);root.setBackgroundColor(NAVY);root.setVerticalScrollBarEnabled(false);root.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dpToPx(12),dpToPx(27),dpToPx(12),dpToPx(6));root.addView(p,new FrameLayout.LayoutParams(-1,-2));
        // The toolbar is forced left-to-right, and the icon bubble is inserted at index 0 after
        // the title. The result, left to right, is license icon, stretched title, back arrow.
        LinearLayout toolbar=new LinearLayout(this);toolbar.setOrientation(LinearLayout.HORIZONTAL);toolbar.setGravity(Gravity.CENTER_VERTICAL);toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);ImageView back=SharedPageHeader.back(this, ()->finish());back.setOnClickListener(v->finish());TextView title=createText("پلن و لایسنس من",23,Color.WHITE,true);title.setGravity(Gravity.CENTER);toolbar.addView(title,new LinearLayout.LayoutParams(0,dpToPx(45),1));toolbar.addView(iconBubble(R.drawable.ic_e11_license,Color.rgb(27,93,150),Color.rgb(99,178,229)),0,new LinearLayout.LayoutParams(dpToPx(48),dpToPx(48)));toolbar.addView(back,new LinearLayout.LayoutParams(dpToPx(48),dpToPx(48)));p.addView(toolbar,new LinearLayout.LayoutParams(-1,dpToPx(52)));
        // This first refresh runs before the sync tile exists, so its updateSyncLabel call does
        // nothing; the sync label is filled later in build.
        accountRows=new LinearLayout(this);accountRows.setOrientation(LinearLayout.VERTICAL);accountRows.setPadding(dpToPx(10),dpToPx(3),dpToPx(10),dpToPx(3));GradientDrawable accountBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(13,63,112),Color.rgb(8,40,85)});accountBg.setCornerRadius(dpToPx(17));accountBg.setStroke(dpToPx(1),Color.rgb(80,173,234));accountRows.setBackground(accountBg);LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,-2);ap.setMargins(dpToPx(2),dpToPx(3),dpToPx(2),dpToPx(7));p.addView(accountRows,ap);refresh();
        LinearLayout commercialPanel=new LinearLayout(this);commercialPanel.setOrientation(LinearLayout.VERTICAL);commercialPanel.setPadding(dpToPx(6),dpToPx(6),dpToPx(6),dpToPx(6));GradientDrawable commercialBg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.rgb(5,42,87),Color.rgb(3,27,64)});commercialBg.setCornerRadius(dpToPx(20));commercialBg.setStroke(dpToPx(1),Color.rgb(44,150,216));commercialPanel.setBackground(commercialBg);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.setMargins(dpToPx(1),dpToPx(3),dpToPx(1),0);p.addView(commercialPanel,cp);
        // The plan is read once here, so the tile's wording and click target reflect the plan at
        // creation time. A silver user sees the gold upgrade text, and free (or any other
        // non-silver) users see the full-path text.
        String plan=EntitlementManager.currentPlan(this);purchaseTile=actionTile("silver".equals(plan)?"ارتقا به پلن طلایی":"دسترسی به مسیر کامل","silver".equals(plan)?"۷٬۰۰۰ جمله\u0654 بیشتر • مجموعا ۱۱٬۰۰۰ جمله":"از ۵۰۰ جمله تا ۱۱٬۰۰۰ جمله",R.drawable.ic_e11_license,Color.rgb(93,60,13),Color.rgb(33,33,70),Color.rgb(255,207,90),true);purchaseBackground=(GradientDrawable)purchaseTile.getBackground();
        // The tile is created for every plan but only added for non-gold plans, leaving it
        // parentless for gold; the attention and pulse guards rely on that. The click asks
        // PlansActivity to focus gold for silver users and silver otherwise.
        if(!"gold".equals(plan)){LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,dpToPx(72));pp.setMargins(dpToPx(3),dpToPx(4),dpToPx(3),dpToPx(7));commercialPanel.addView(purchaseTile,pp);}purchaseTile.setOnClickListener(v->{Intent i=new Intent(this,PlansActivity.class);i.putExtra("e11_focus_plan","silver".equals(plan)?"gold":"silver");startActivity(i);});
        LinearLayout restore=actionTile("بازیابی / وارد کردن لایسنس",null,R.drawable.ic_e11_key,Color.rgb(16,113,193),Color.rgb(4,65,135),Color.rgb(66,178,249),false);commercialPanel.addView(restore,buttonLayoutParamsFor(dpToPx(57)));restore.setOnClickListener(v->restore());
        // An empty subtitle (not null) makes actionTile add the detail line, which becomes
        // syncDetail. The click first requires an activated account. The enabled flag blocks a
        // second tap while a sync is in flight. The old lastSyncAt is captured so the result is
        // called changed only when the sync reported ok and the timestamp moved forward. Otherwise
        // the details are shown under a neutral title with a brown accent.
        LinearLayout sync=actionTile("به‌روزرسانی پیشرفت با سرور","",R.drawable.ic_e11_cloud_sync,Color.rgb(0,150,141),Color.rgb(2,96,102),Color.rgb(48,227,201),false);syncDetail=(TextView)sync.getTag();commercialPanel.addView(sync,buttonLayoutParamsFor(dpToPx(56)));updateSyncLabel();sync.setOnClickListener(v->{if(!ActivationManager.isActivated(this)){showThemedMessage("همگام‌سازی پیشرفت","برای استفاده رایگان ثبت‌نام لازم نیست. همگام‌سازی ابری فقط برای حساب دارای لایسنس فعال است.",GREEN);return;}if(!sync.isEnabled())return;sync.setEnabled(false);sync.setAlpha(.75f);syncDetail.setText("در حال همگام‌سازی…");long previous=CloudProgressManager.lastSyncAt(this);CloudProgressManager.syncNow(this,analytics,(ok,restored,revision,details)->{sync.setEnabled(true);sync.setAlpha(1f);refresh();boolean changed=ok&&CloudProgressManager.lastSyncAt(this)>previous;showThemedMessage(changed?"به‌روزرسانی پیشرفت":"وضعیت همگام‌سازی",details,changed?GREEN:Color.rgb(175,112,61));});});
        // Content is wrapped by FixedTabletViewport before display. The inset listener pads the
        // scroll view itself. Top padding is the status inset minus 8dp, but never below 3dp: at
        // density 2 an inset of 48px gives max(6, 48-16)=32px, and an inset of 0 gives 6px. Bottom
        // padding is the bottom inset plus 4dp.
        LinearLayout diagnostics=actionTile("بررسی سلامت اپ",null,R.drawable.ic_e11_shield,Color.rgb(13,145,191),Color.rgb(4,82,132),Color.rgb(59,204,241),false);commercialPanel.addView(diagnostics,buttonLayoutParamsFor(dpToPx(48)));diagnostics.setOnClickListener(v->startActivity(new Intent(this,DiagnosticsActivity.class)));LinearLayout update=actionTile("بررسی آپدیت اپلیکیشن",null,R.drawable.ic_e11_update,Color.rgb(98,141,187),Color.rgb(57,88,139),Color.rgb(172,203,242),false);commercialPanel.addView(update,buttonLayoutParamsFor(dpToPx(48)));update.setOnClickListener(v->DistributionUpdateManager.checkInteractive(this));setContentView(FixedTabletViewport.wrap(this,root));root.setClipToPadding(false);root.setOnApplyWindowInsetsListener((view,insets)->{int top=Math.max(dpToPx(3),insets.getSystemWindowInsetTop()-dpToPx(8));view.setPadding(0,top,0,insets.getSystemWindowInsetBottom()+dpToPx(4));return insets;});root.requestApplyInsets();}
    /**
     * Full-width tile params with 10dp side and 4dp vertical margins; only the height varies per
     * tile.
     */
    private LinearLayout.LayoutParams buttonLayoutParamsFor(int h){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,h);lp.setMargins(dpToPx(10),dpToPx(4),dpToPx(10),dpToPx(4));return lp;}
    /**
     * Background for dialogs; showThemedMessage overrides its stroke with an accent colour.
     */
    private GradientDrawable lightCard(){GradientDrawable d=new GradientDrawable();d.setColor(CARD);d.setCornerRadius(dpToPx(18));d.setStroke(dpToPx(1),Color.rgb(172,216,242));return d;}
    private TextView toolbarIcon(String icon,boolean primary){TextView v=createText(icon,33,Color.WHITE,true);v.setGravity(Gravity.CENTER);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(42,92,150),Color.rgb(12,48,99)});d.setShape(GradientDrawable.OVAL);d.setStroke(dpToPx(1),Color.rgb(91,157,207));v.setBackground(d);v.setClickable(true);v.setFocusable(true);return v;}
    /**
     * Circular icon with a diagonal gradient from a lighter shade to the given colour. The lighter
     * shade adds 38 to each channel, clamped at 255: rgb(27,93,150) becomes rgb(65,131,188) at the
     * top-left. The drawable is tinted white regardless of its own colours.
     */
    private ImageView iconBubble(int drawableRes,int top,int ring){ImageView v=new ImageView(this);v.setImageResource(drawableRes);v.setColorFilter(Color.WHITE);v.setPadding(dpToPx(12),dpToPx(12),dpToPx(12),dpToPx(12));GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(Math.min(255,Color.red(top)+38),Math.min(255,Color.green(top)+38),Math.min(255,Color.blue(top)+38)),top});d.setShape(GradientDrawable.OVAL);d.setStroke(dpToPx(1),ring);v.setBackground(d);return v;}
    /**
     * Left-to-right row of arrow, centred text column and icon bubble. The subtitle TextView is
     * stored as the row's tag so callers can update it later. With a null subtitle the view is
     * still created and tagged but never added. The featured variant uses a 3dp stroke, a gold
     * arrow, larger warm-coloured text and a 46dp icon instead of 36dp.
     */
    private LinearLayout actionTile(String title,String subtitle,int drawableRes,int top,int bottom,int edge,boolean featured){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dpToPx(8),0,dpToPx(8),0);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{top,bottom});d.setCornerRadius(dpToPx(17));d.setStroke(dpToPx(featured?3:1),edge);row.setBackground(d);row.setElevation(dpToPx(3));row.setClickable(true);row.setFocusable(true);TextView go=createText("‹",28,featured?GOLD:Color.rgb(223,236,252),false);go.setGravity(Gravity.CENTER);row.addView(go,new LinearLayout.LayoutParams(dpToPx(25),-1));LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setGravity(Gravity.CENTER);TextView main=createText(title,15,Color.WHITE,true);main.setGravity(Gravity.CENTER);main.setMaxLines(1);main.setAutoSizeTextTypeUniformWithConfiguration(12,16,1,1);text.addView(main,new LinearLayout.LayoutParams(-1,-2));TextView sub=createText(subtitle==null?"":subtitle,11,Color.rgb(218,234,247),false);sub.setGravity(Gravity.CENTER);sub.setMaxLines(1);sub.setIncludeFontPadding(false);sub.setPadding(0,0,0,0);if(subtitle!=null)text.addView(sub,new LinearLayout.LayoutParams(-1,-2));row.addView(text,new LinearLayout.LayoutParams(0,-2,1));if(featured){main.setTextSize(19);main.setAutoSizeTextTypeUniformWithConfiguration(16,20,1,1);main.setTextColor(Color.rgb(255,244,203));main.setPadding(0,0,0,0);sub.setTextSize(13);sub.setTextColor(Color.rgb(255,225,153));sub.setPadding(0,0,0,0);}row.addView(iconBubble(drawableRes,featured?Color.rgb(121,87,15):top,edge),new LinearLayout.LayoutParams(dpToPx(featured?46:36),dpToPx(featured?46:36)));row.setTag(sub);row.setContentDescription(title);return row;}
    /**
     * A thin divider goes before every row except the first child, and email and credits rows also
     * count as children. The layout is chosen by the key's prefix. Status-style keys become one
     * right-aligned line "key value"; when the license-state key is shown for an activated
     * account, a check mark is added and everything from it to the end is coloured green. The
     * recovery-key layout shrinks its text to as small as 8sp with no ellipsis. All others get a
     * left-aligned value and a right-aligned key.
     */
    private void addAccountRow(String k,String v,int iconRes){LinearLayout row=new LinearLayout(this);row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);if(accountRows.getChildCount()>0){View line=new View(this);line.setBackgroundColor(Color.argb(65,118,178,230));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dpToPx(1));lp.setMargins(dpToPx(5),0,dpToPx(5),0);accountRows.addView(line,lp);}boolean isPlanRow=k.startsWith("پلن فعلی");boolean isLicenseStateRow=k.startsWith("وضعیت لایسنس");boolean isAccountStateRow=k.startsWith("وضعیت حساب");boolean isRecoveryRow=k.startsWith("کد بازیابی");int targetHeight=dpToPx(32);if(isPlanRow||isLicenseStateRow||isAccountStateRow){boolean activated=ActivationManager.isActivated(this);String lineText=k+" "+((isLicenseStateRow&&activated)?"✓ "+v:v);TextView planText=createText(lineText,15,Color.WHITE,true);planText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);planText.setTextDirection(View.TEXT_DIRECTION_RTL);planText.setSingleLine(true);planText.setAutoSizeTextTypeUniformWithConfiguration(13,16,1,1);if(isLicenseStateRow&&activated){SpannableString styled=new SpannableString(lineText);int check=lineText.indexOf("✓");if(check>=0)styled.setSpan(new ForegroundColorSpan(Color.rgb(76,238,161)),check,lineText.length(),android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);planText.setText(styled);}row.addView(planText,new LinearLayout.LayoutParams(0,-1,1));}else if(isRecoveryRow){TextView value=createText(v,12,Color.WHITE,false);value.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);value.setTextDirection(View.TEXT_DIRECTION_LTR);value.setPadding(dpToPx(1),0,dpToPx(1),0);value.setSingleLine(true);value.setIncludeFontPadding(false);value.setAutoSizeTextTypeUniformWithConfiguration(8,13,1,1);value.setEllipsize(null);row.addView(value,new LinearLayout.LayoutParams(0,-1,1));TextView key=createText(k,12,Color.rgb(225,238,252),true);key.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);key.setPadding(dpToPx(3),0,dpToPx(3),0);key.setSingleLine(true);row.addView(key,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,-1));}else{TextView value=createText(v,15,Color.WHITE,false);value.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);value.setTextDirection(View.TEXT_DIRECTION_LTR);value.setSingleLine(true);value.setAutoSizeTextTypeUniformWithConfiguration(12,16,1,1);row.addView(value,new LinearLayout.LayoutParams(0,-1,1));TextView key=createText(k,14,Color.rgb(225,238,252),true);key.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(key,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,-1));}ImageView icon=iconBubble(iconRes,Color.rgb(31,83,139),Color.rgb(97,155,206));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dpToPx(25),dpToPx(25));ip.leftMargin=dpToPx(5);icon.setPadding(dpToPx(5),dpToPx(5),dpToPx(5),dpToPx(5));row.addView(icon,ip);accountRows.addView(row,new LinearLayout.LayoutParams(-1,targetHeight));}
    /**
     * Shown in place of the email row when no email is stored; the button opens ActivationActivity
     * with the register entry mode.
     */
    private void addOptionalEmailRow(){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);row.setGravity(Gravity.CENTER_VERTICAL);Button register=createButton("ثبت ایمیل",GREEN);register.setTextSize(12);LearningUiStyle.action(this,register,GREEN,true);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(dpToPx(81),dpToPx(37));rp.setMargins(dpToPx(2),0,dpToPx(7),0);row.addView(register,rp);register.setOnClickListener(v->{Intent i=new Intent(this,ActivationActivity.class);i.putExtra("v8_entry_mode","register");startActivity(i);});TextView value=createText("هنوز ثبت نشده",13,Color.rgb(230,243,255),false);value.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);row.addView(value,new LinearLayout.LayoutParams(0,dpToPx(40),1));TextView key=createText("ایمیل:",14,Color.rgb(225,238,252),true);row.addView(key,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpToPx(40)));ImageView icon=iconBubble(R.drawable.ic_e11_cloud_sync,Color.rgb(31,83,139),Color.rgb(97,155,206));icon.setPadding(dpToPx(6),dpToPx(6),dpToPx(6),dpToPx(6));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dpToPx(29),dpToPx(29));ip.leftMargin=dpToPx(7);row.addView(icon,ip);accountRows.addView(row,new LinearLayout.LayoutParams(-1,dpToPx(43)));}
    /**
     * A label and number pair laid out right-to-left, while the number itself is kept
     * left-to-right so multi-digit values are not mirrored.
     */
    private LinearLayout creditMetric(String label,int value){LinearLayout pair=new LinearLayout(this);pair.setOrientation(LinearLayout.HORIZONTAL);pair.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);pair.setGravity(Gravity.CENTER_VERTICAL);TextView text=createText(label,12,Color.rgb(216,235,255),false);text.setGravity(Gravity.CENTER_VERTICAL);text.setSingleLine(true);text.setPadding(dpToPx(1),0,dpToPx(1),0);TextView number=createText(String.valueOf(value),14,Color.WHITE,true);number.setGravity(Gravity.CENTER_VERTICAL);number.setTextDirection(View.TEXT_DIRECTION_LTR);number.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);number.setSingleLine(true);number.setPadding(dpToPx(3),0,dpToPx(3),0);pair.addView(text,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpToPx(28)));pair.addView(number,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpToPx(28)));return pair;}
    /**
     * One centred line holding both credit counts with a 1dp by 19dp separator between them, added
     * as a single 34dp child of accountRows.
     */
    private void addCompactCreditsRow(int learningCredit,int contributionCredit){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);row.addView(creditMetric("اعتبار یادگیری:",learningCredit),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpToPx(30)));View separator=new View(this);separator.setBackgroundColor(Color.rgb(98,161,218));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dpToPx(1),dpToPx(19));sp.setMargins(dpToPx(9),0,dpToPx(9),0);row.addView(separator,sp);row.addView(creditMetric("مشارکت:",contributionCredit),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpToPx(30)));accountRows.addView(row,new LinearLayout.LayoutParams(-1,dpToPx(34)));}
    /**
     * Rebuilds the summary from scratch each call. The plan maps free and silver explicitly, and
     * any other value is shown as gold. A stored recovery key is shown in full; failing that, a
     * masked form with only the license's last four characters is shown; with neither, the row is
     * omitted. Any exception while reading merit rewards drops the credits row silently rather
     * than failing the screen.
     */
    private void refresh(){if(accountRows==null)return;accountRows.removeAllViews();String plan=EntitlementManager.currentPlan(this);boolean activated=ActivationManager.isActivated(this);addAccountRow("پلن فعلی:","free".equals(plan)?"رایگان — ۵۰۰ جمله":"silver".equals(plan)?"نقره‌ای — ۴٬۰۰۰ جمله":"طلایی — ۱۱٬۰۰۰ جمله",R.drawable.ic_e11_license);addAccountRow("وضعیت حساب:",activated?"دارای حساب و لایسنس":"استفاده بدون ثبت‌نام",R.drawable.ic_e11_shield);addAccountRow("دسترسی:",activated?"دسترسی بر اساس پلن تأییدشده":"۵۰۰ جمله رایگان — آماده استفاده",R.drawable.ic_e11_book);String email=ActivationManager.email(this);if(email.isEmpty())addOptionalEmailRow();else addAccountRow("ایمیل:",email,R.drawable.ic_e11_cloud_sync);addAccountRow("نسخه\u0654 برنامه:",installedVersionLabel(),R.drawable.ic_e11_update);addAccountRow("کانال نصب:",installationChannelLabel(),R.drawable.ic_e11_book);String recoveryKey=ActivationManager.recoveryKey(this);String license=ActivationManager.licenseLast4(this);if(!recoveryKey.isEmpty())addAccountRow("کد بازیابی:",recoveryKey,R.drawable.ic_e11_key);else if(!license.isEmpty())addAccountRow("کد بازیابی:","••••"+license,R.drawable.ic_e11_key);try{JSONObject merit=MeritRewards.profile(this);addCompactCreditsRow(merit.optInt("learning_credits",0),merit.optInt("contribution_credits",0));}catch(Exception ignored){}updateSyncLabel();}

    private String installedVersionLabel(){
        // Produces "versionName (Build code)", for example "2.3 (Build 45)". getLongVersionCode is
        // used on Android P and newer and the older int field before that. A null version name or
        // any lookup failure falls back to the Persian unknown label.
        String l="نامشخص";try{PackageInfo p=getPackageManager().getPackageInfo(getPackageName(),0);String n=p.versionName==null?"نامشخص":p.versionName;long c=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?p.getLongVersionCode():p.versionCode;l=n+" (Build "+c+")";}catch(Exception ignored){}return l;
    }
    private String installationChannelLabel(){
        // Always returns the same fixed label, whatever the actual install source.
        return "وب‌سایت نمونه";
    }
    /**
     * A timestamp of zero or less means no successful sync has been recorded; otherwise the time
     * is formatted with a Persian-Iran locale.
     */
    private void updateSyncLabel(){if(syncDetail==null)return;long at=CloudProgressManager.lastSyncAt(this);syncDetail.setText(at>0?"آخرین همگام‌سازی: "+new SimpleDateFormat("yyyy/MM/dd، HH:mm",new Locale("fa","IR")).format(new Date(at)):"هنوز همگام‌سازی موفقی ثبت نشده است");}
    /**
     * Starts only once per resume and only for a tile that is attached to a window (so never for
     * gold) while system animations are enabled. It cycles 0 to 1 and back over 1.3 s each way. At
     * p=0 the stroke is 2dp in rgb(197,143,47); at p=1 it is 4dp in rgb(255,234,154), with
     * elevation growing from 3dp to 7dp.
     */
    private void startPurchasePulse(){if(purchaseBackground==null||purchaseTile==null||purchasePulse!=null||!purchaseTile.isAttachedToWindow()||!ValueAnimator.areAnimatorsEnabled())return;purchasePulse=ValueAnimator.ofFloat(0f,1f);purchasePulse.setDuration(1300L);purchasePulse.setRepeatCount(ValueAnimator.INFINITE);purchasePulse.setRepeatMode(ValueAnimator.REVERSE);purchasePulse.setInterpolator(new AccelerateDecelerateInterpolator());purchasePulse.addUpdateListener(animation->{if(purchaseBackground==null||purchaseTile==null)return;float p=(Float)animation.getAnimatedValue();purchaseBackground.setStroke(dpToPx(2)+Math.round(dpToPx(2)*p),Color.rgb((int)(197+58*p),(int)(143+91*p),(int)(47+107*p)));purchaseTile.setElevation(dpToPx(3)+dpToPx(4)*p);});purchasePulse.start();}
    /**
     * Besides cancelling, it resets the tile to a steady 3dp gold stroke and 3dp elevation, so a
     * paused screen never keeps a mid-pulse look.
     */
    private void stopPurchasePulse(){if(purchasePulse!=null){purchasePulse.cancel();purchasePulse=null;}if(purchaseBackground!=null)purchaseBackground.setStroke(dpToPx(3),Color.rgb(246,195,81));if(purchaseTile!=null)purchaseTile.setElevation(dpToPx(3));}

    /**
     * Dialog for entering a license key. Blank input only sets a field error. The button is
     * disabled during strict verification and restored in the callback. On success the key is
     * saved as the recovery key and a cloud sync follows. Whatever that sync's result, the summary
     * is refreshed, the dialog closed and the success dialog shown. A failure shows the returned
     * details with a red accent and leaves the dialog open for another try.
     */
    private void restore(){final Dialog d=new Dialog(this);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dpToPx(20),dpToPx(17),dpToPx(20),dpToPx(18));p.setBackground(lightCard());TextView title=createText("بازیابی لایسنس",21,INK,true);title.setGravity(Gravity.CENTER);p.addView(title);EditText key=new EditText(this);key.setHint("E11K-....");key.setTextColor(INK);key.setHintTextColor(Color.rgb(120,145,165));key.setSingleLine(true);key.setTextDirection(View.TEXT_DIRECTION_LTR);p.addView(key,new LinearLayout.LayoutParams(-1,dpToPx(58)));p.addView(createText("کد را از ایمیل خرید/فعال‌سازی وارد کن. پوشه Spam/Junk را هم بررسی کن.",12,MUTED,false));Button ok=createButton("بازیابی", GREEN);p.addView(ok,buttonLayoutParams());Button cancel=createButton("انصراف", Color.rgb(93,118,138));p.addView(cancel,buttonLayoutParams());cancel.setOnClickListener(v->d.dismiss());ok.setOnClickListener(v->{String value=key.getText().toString().trim();if(value.isEmpty()){key.setError("کد لایسنس را وارد کن");return;}ok.setEnabled(false);ok.setText("در حال بازیابی…");EntitlementManager.verifyLicenseKeyStrictAsync(this,analytics,value,(success,verifiedPlan,details)->{ok.setEnabled(true);ok.setText("بازیابی");if(success){ActivationManager.saveRecoveryKey(this,value);CloudProgressManager.syncNow(this,analytics,(s,t,a,det)->{refresh();d.dismiss();LicenseSuccessDialog.show(this,verifiedPlan,value,ActivationManager.email(this),()->{});});}else showThemedMessage("بازیابی انجام نشد",details,Color.rgb(175,73,73));});});d.setContentView(p);d.show();Window w=d.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(FixedTabletViewport.dialogWidth(this,.92f),ViewGroup.LayoutParams.WRAP_CONTENT);}}

    /**
     * Generic one-button message; the accent colours both the card border and the button. The
     * window is made transparent so the rounded card shows, dimmed behind to 0.58, and sized to
     * 90% of FixedTabletViewport's dialog width.
     */
    private void showThemedMessage(String t,String m,int accent){Dialog d=new Dialog(this);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dpToPx(20),dpToPx(16),dpToPx(20),dpToPx(18));GradientDrawable bg=lightCard();bg.setStroke(dpToPx(1),accent);p.setBackground(bg);TextView title=createText(t,21,INK,true);title.setGravity(Gravity.CENTER);p.addView(title,new LinearLayout.LayoutParams(-1,dpToPx(52)));TextView msg=createText(m,15,MUTED,false);msg.setGravity(Gravity.CENTER);msg.setTextDirection(View.TEXT_DIRECTION_RTL);LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,ViewGroup.LayoutParams.WRAP_CONTENT);mp.setMargins(0,dpToPx(4),0,dpToPx(12));p.addView(msg,mp);Button ok=createButton("باشه",accent);p.addView(ok,buttonLayoutParams());ok.setOnClickListener(v->d.dismiss());d.setContentView(p);d.show();Window w=d.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setDimAmount(.58f);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setLayout(FixedTabletViewport.dialogWidth(this,.90f),ViewGroup.LayoutParams.WRAP_CONTENT);}}
    /**
     * Text defaults to right-to-left, right-aligned, with 3dp and 5dp padding; callers override
     * gravity or direction where a value must read left to right.
     */
    private TextView createText(String t,int s,int c,boolean bold){TextView tv=new TextView(this);tv.setText(t);tv.setTextSize(s);tv.setTextColor(c);tv.setTypeface(persianTypeface,bold?Typeface.BOLD:Typeface.NORMAL);tv.setTextDirection(View.TEXT_DIRECTION_RTL);tv.setGravity(Gravity.RIGHT);tv.setLineSpacing(dpToPx(3),1.05f);tv.setPadding(dpToPx(3),dpToPx(5),dpToPx(3),dpToPx(5));return tv;}
    /**
     * Three-stop vertical gradient around the given colour, slightly lighter at the top and darker
     * at the bottom, clamped to 0..255. GREEN rgb(28,150,96) runs from rgb(40,163,111) to
     * rgb(19,140,85).
     */
    private Button createButton(String t,int color){Button b=new Button(this);b.setText(t);b.setTextColor(Color.WHITE);b.setTextSize(15);b.setTypeface(persianTypeface,Typeface.BOLD);b.setAllCaps(false);GradientDrawable d=new GradientDrawable();d.setColors(new int[]{Color.rgb(Math.min(255,Color.red(color)+12),Math.min(255,Color.green(color)+13),Math.min(255,Color.blue(color)+15)),color,Color.rgb(Math.max(0,Color.red(color)-9),Math.max(0,Color.green(color)-10),Math.max(0,Color.blue(color)-11))});d.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);d.setCornerRadius(dpToPx(13));d.setStroke(dpToPx(1),Color.argb(110,202,218,230));b.setBackground(d);return b;}
    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 is 33px, and 3dp at 1.5 is 4.5, which
     * rounds to 5px.
     */
    private int dpToPx(int dp){return Math.round(dp*getResources().getDisplayMetrics().density);}
    /**
     * Shared 50dp full-width params for the dialog buttons, with a small bottom margin so stacked
     * buttons sit close together.
     */
    private LinearLayout.LayoutParams buttonLayoutParams(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dpToPx(50));lp.setMargins(dpToPx(9),dpToPx(5),dpToPx(9),dpToPx(1));return lp;}
}
