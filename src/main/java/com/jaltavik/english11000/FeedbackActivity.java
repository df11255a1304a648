/*
 * Builds a right-to-left support screen in code where the user can read replies to earlier reports
 * and compose a new one from optional text, a recorded voice clip and a picked screenshot.
 * onCreate reads the milestone, lesson and sentence id extras and calls showRecorder, which lays
 * out the views, starts a background fetch of past tickets and wires the buttons. The voice and
 * screenshot drafts are files held in fields. Recording, redoing, picking and typing each change
 * that state and then call updateSendState, which enables sending once any of the three inputs
 * exists. queueFeedback passes the drafts and a JSON metadata object to FeedbackQueue, deletes the
 * local drafts and swaps the content for a thank-you view.
 */
package com.jaltavik.english11000;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
    /**
     * Request code sent with the RECORD_AUDIO permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQ_MIC = 4101;
    /**
     * Recording cap in milliseconds. tick stops the recorder once the elapsed time reaches 90 000
     * ms.
     */
    private static final long MAX_RECORDING_MS = 90_000L;

    /**
     * Main-looper handler that reposts tick. onDestroy clears every callback and message it still
     * holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Typeface applied by text() and button(). It falls back to Typeface.DEFAULT when the font
     * resource cannot be loaded.
     */
    private Typeface fa;
    private LearningAnalytics analytics;
    /**
     * Non-null from startRecording until releaseRecorder runs.
     */
    private MediaRecorder recorder;
    /**
     * Non-null while playDraft's player exists. stopPlayback releases it and clears the field.
     */
    private MediaPlayer player;
    /**
     * The current voice recording file. It is null when nothing is recorded, after redo, and after
     * queueing.
     */
    private File draft;
    /**
     * SystemClock.elapsedRealtime value at recording start. It is the base for both the live timer
     * and the recorded duration.
     */
    private long startedAt = 0L;
    /**
     * Guards tick and stopRecording, so a second stop or a stale tick does nothing.
     */
    private boolean recording = false;
    /**
     * Taken from the intent. It picks the prompt text and the thank-you wording and is sent with
     * analytics and the feedback metadata.
     */
    private int milestone;
    private int lesson;
    private int sentenceId;
    private TextView timer;
    private TextView status;
    private TextView question;
    private EditText message;
    private Button playBtn;
    private Button redoBtn;
    private Button sendBtn;
    private FeedbackRecordButton recordBtn;

    /**
     * Rebuilt on every inbox load. It holds either one status line or one card per ticket.
     */
    private LinearLayout ticketList;
    private Button ticketRefresh;
    private Button screenshotBtn;
    private ImageView screenshotPreview;
    /**
     * Private copy of the picked image, or null when no screenshot is attached.
     */
    private File screenshotDraft;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int REQ_SCREENSHOT = 4102;

    /**
     * Runs every 250 ms while recording and recomputes elapsed time from startedAt each run, so
     * late handler posts never make the clock drift. At 90 000 ms or more it stops the recording
     * and shows a toast instead of reposting itself.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // removeCallbacks only drops posts that are still pending, so this flag check ends a
            // run that was already underway when stopRecording cleared the flag.
            if (!recording) return;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            timer.setText(formatTime(elapsed));
            if (elapsed >= MAX_RECORDING_MS) {
                stopRecording();
                Toast.makeText(FeedbackActivity.this, "حداکثر زمان وویس ۹۰ ثانیه است.", Toast.LENGTH_SHORT).show();
                return;
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Missing extras default to 0, which selects the generic prompt and hides the milestone line
     * on the thank-you view.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        milestone = getIntent().getIntExtra("milestone", 0);
        lesson = getIntent().getIntExtra("lesson", 0);
        sentenceId = getIntent().getIntExtra("sentence_id", 0);
        analytics = new LearningAnalytics(this);
        try { fa = getResources().getFont(R.font.vazirmatn_medium); } catch (Exception e) { fa = Typeface.DEFAULT; }
        // On API 30 and above, content draws behind the system bars. applySafeInsets then pads the
        // scroll root so nothing sits under them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        showRecorder();
    }

    /**
     * Pads the view by the system bar and cutout insets plus extraTop and extraBottom, added to
     * its original padding. The original padding is read once before the listener is set, so
     * repeated inset dispatches replace the padding rather than pile up. Example: original top 0,
     * extraTop 14dp at density 1 and a 24px status bar give a top padding of 38px.
     */
    private void applySafeInsets(View root, int extraTop, int extraBottom) {
        final int left = root.getPaddingLeft();
        final int right = root.getPaddingRight();
        final int top = root.getPaddingTop();
        final int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int systemTop;
            int systemBottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                systemTop = bars.top;
                systemBottom = bars.bottom;
                // While the keyboard is showing, the bottom padding uses whichever is larger, the
                // navigation bar or the keyboard height, so the message field can scroll above the
                // keyboard.
                if (insets.isVisible(WindowInsets.Type.ime()))        systemBottom = Math.max(systemBottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
            } else {
                systemTop = insets.getSystemWindowInsetTop();
                systemBottom = insets.getSystemWindowInsetBottom();
            }
            // The insets are returned unconsumed so child views still receive them.
            view.setPadding(left, top + extraTop + systemTop, right, bottom + extraBottom + systemBottom);
            return insets;
        });
        // Asks for an immediate dispatch so the listener runs now instead of waiting for the next
        // insets change.
        root.requestApplyInsets();
    }

    /**
     * Shared label factory: right-aligned RTL text in the app typeface, with line spacing and
     * small padding that compactSupportLabel may tighten later.
     */
    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(fa); t.setGravity(Gravity.RIGHT); t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setLineSpacing(dp(3), 1.05f); t.setPadding(dp(4), dp(5), dp(4), dp(5)); return t;
    }

    /**
     * Undoes the roomier padding and extra line spacing that text() applies, for the dense labels
     * on this screen.
     */
    private void compactSupportLabel(TextView label) {
        label.setPadding(dp(3), dp(1), dp(3), dp(1));
        label.setLineSpacing(0f, 1.0f);
    }

    /**
     * White bold label with caps off. The background and shape come from LearningUiStyle.action
     * for the given colour.
     */
    private Button button(String label, int bg) {
        Button b = new Button(this); b.setText(label); b.setTextSize(14); b.setTextColor(Color.WHITE); b.setTypeface(fa, Typeface.BOLD); b.setAllCaps(false);
        LearningUiStyle.action(this, b, bg, false);
        return b;
    }

    /**
     * Builds scroller > root column: header, ticket section, new-report form, recorder row, then
     * send and later buttons. Every view field used elsewhere is assigned here, so this must run
     * before any handler fires. loadSupportInbox is called only after ticketRefresh and ticketList
     * exist.
     */
    private void showRecorder() {
        int navy = Color.rgb(3, 24, 55), blue = Color.rgb(8, 76, 145), green = Color.rgb(28, 150, 96);
        int paleText = Color.rgb(196, 216, 235), gold = Color.rgb(255, 211, 64);
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setClipToPadding(false); scroller.setVerticalScrollBarEnabled(false);
        scroller.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ LearningUiStyle.NAVY_TOP, LearningUiStyle.NAVY_BOTTOM }));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. fillViewport lets the wrapped column
        // stretch to at least the screen height.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(20), dp(18), dp(10)); root.setGravity(Gravity.CENTER_HORIZONTAL); scroller.addView(root, new FrameLayout.LayoutParams(-1, -2));

        // Header: centred title with the back button pinned to the right edge.
        FrameLayout header = new FrameLayout(this);
        TextView head = text("پشتیبانی و بازخورد", 21, gold); head.setGravity(Gravity.CENTER); head.setTypeface(fa, Typeface.BOLD);
        header.addView(head, new FrameLayout.LayoutParams(-1, dp(52), Gravity.CENTER));
        // 52dp of side padding on the centred title leaves room for the 48dp back button, so the
        // text never runs under it.
        head.setPadding(dp(52), 0, dp(52), 0);
        header.addView(SharedPageHeader.back(this, this::finish), new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams headP = new LinearLayout.LayoutParams(-1, dp(58)); headP.setMargins(0,0,0,dp(9)); root.addView(header, headP);

        // Support tickets are fetched as soon as this screen is shown.
        LinearLayout ticketHeader = new LinearLayout(this);
        ticketHeader.setOrientation(LinearLayout.HORIZONTAL);
        // RTL direction places the title first, on the right, and the refresh button on the left.
        ticketHeader.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ticketHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView ticketTitle = text("پیام‌های پشتیبانی", 16, Color.rgb(255,211,64));
        ticketTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        compactSupportLabel(ticketTitle);
        ticketHeader.addView(ticketTitle, new LinearLayout.LayoutParams(0, dp(40), 1f));
        ticketRefresh = button("تازه‌سازی پاسخ‌ها", blue); ticketRefresh.setTextSize(12);
        LinearLayout.LayoutParams refreshP = new LinearLayout.LayoutParams(dp(158), dp(36)); refreshP.setMargins(dp(5), 0, 0, 0);
        ticketHeader.addView(ticketRefresh, refreshP);
        root.addView(ticketHeader, new LinearLayout.LayoutParams(-1, dp(42)));
        ticketList = new LinearLayout(this);
        ticketList.setOrientation(LinearLayout.VERTICAL);
        root.addView(ticketList, new LinearLayout.LayoutParams(-1, -2));
        ticketRefresh.setOnClickListener(v -> loadSupportInbox());
        TextView newReportTitle = text("ارسال گزارش جدید", 16, Color.rgb(255,211,64));
        compactSupportLabel(newReportTitle);
        root.addView(newReportTitle, new LinearLayout.LayoutParams(-1, -2));
        // The first fetch starts here. Its result reaches ticketList later on the UI thread.
        loadSupportInbox();

        question = text(promptForMilestone(), 13, Color.WHITE); question.setGravity(Gravity.RIGHT);
        compactSupportLabel(question);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2); qp.setMargins(0, dp(1), 0, dp(1)); root.addView(question, qp);

        TextView hint = text("فقط مواردی که خودت انتخاب می‌کنی ارسال می‌شن؛ صدای Speaking و Shadowing خودکار آپلود نمی‌شه.", 11, paleText); hint.setGravity(Gravity.RIGHT);
        compactSupportLabel(hint);
        root.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        message = new EditText(this);
        message.setHint("توضیح کوتاه درباره مشکل یا پیشنهاد (اختیاری)");
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        message.setTextColor(Color.WHITE);
        message.setHintTextColor(Color.WHITE);
        message.setTypeface(fa);
        message.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        message.setTextDirection(View.TEXT_DIRECTION_RTL);
        message.setMinLines(1);
        message.setMaxLines(3);
        message.setBackground(LearningUiStyle.framedSurface(this, Color.rgb(9, 57, 99), Color.rgb(5, 40, 78), Color.rgb(48, 127, 181), 12));
        message.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, dp(56)); mp.setMargins(0, dp(4), 0, dp(3)); root.addView(message, mp);
        screenshotBtn = button("افزودن اسکرین‌شات (اختیاری)", Color.rgb(105,61,137));
        screenshotBtn.setTextSize(12);
        LinearLayout.LayoutParams screenP = new LinearLayout.LayoutParams(-1, dp(42)); screenP.setMargins(0, dp(2), 0, dp(1));
        root.addView(screenshotBtn, screenP);
        screenshotPreview = new ImageView(this);
        screenshotPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        screenshotPreview.setVisibility(View.GONE);
        // While GONE the preview takes no space. It reserves 110dp only after a successful pick
        // makes it visible.
        root.addView(screenshotPreview, new LinearLayout.LayoutParams(-1, dp(110)));
        screenshotBtn.setOnClickListener(v -> chooseScreenshot());

        timer = text("۰۰:۰۰", 21, Color.WHITE); timer.setGravity(Gravity.CENTER);
        compactSupportLabel(timer);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, dp(30)); tp.setMargins(0, dp(3), 0, 0); root.addView(timer, tp);
        status = text("برای شروع، دکمهٔ ضبط رو بزن و راحت فارسی صحبت کن.", 11, paleText); status.setGravity(Gravity.CENTER);
        compactSupportLabel(status);
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // Forcing LTR keeps play on the left and redo on the right whatever the device locale.
        LinearLayout recorderRow = new LinearLayout(this); recorderRow.setOrientation(LinearLayout.HORIZONTAL); recorderRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); recorderRow.setGravity(Gravity.CENTER);
        playBtn = button("گوش دادن", blue); redoBtn = button("ضبط دوباره", Color.rgb(105, 61, 137));
        playBtn.setTextSize(12); redoBtn.setTextSize(12); playBtn.setMaxLines(2); redoBtn.setMaxLines(2);
        recordBtn = new FeedbackRecordButton(this, fa);
        // Keep the record button visually centered. Two side buttons share any
        // leftover width equally, so neither side can push the microphone aside.
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(0, dp(47), 1f);
        playParams.setMargins(0, 0, dp(7), 0);
        recorderRow.addView(playBtn, playParams);

        // Fixed 116dp square inside a 122dp row. The two weighted side buttons absorb all
        // remaining width.
        LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(dp(116), dp(116));
        recordParams.setMargins(dp(2), 0, dp(2), 0);
        recorderRow.addView(recordBtn, recordParams);

        LinearLayout.LayoutParams redoParams = new LinearLayout.LayoutParams(0, dp(47), 1f);
        redoParams.setMargins(dp(7), 0, 0, 0);
        recorderRow.addView(redoBtn, redoParams);
        LinearLayout.LayoutParams rowp = new LinearLayout.LayoutParams(-1, dp(122)); rowp.setMargins(0, dp(5), 0, dp(8)); root.addView(recorderRow, rowp);

        sendBtn = button("ارسال بازخورد", green); LearningUiStyle.action(this, sendBtn, green, true); root.addView(sendBtn, lp());
        Button later = button("فعلاً نه", Color.rgb(50,67,87)); root.addView(later, lp());

        // Play, redo and send start disabled and dimmed to 0.45 alpha. setReadyState and
        // updateSendState turn them back on.
        playBtn.setEnabled(false); redoBtn.setEnabled(false); sendBtn.setEnabled(false);
        playBtn.setAlpha(0.45f); redoBtn.setAlpha(0.45f); sendBtn.setAlpha(0.45f);
        // Every edit re-evaluates the send button, so typing alone can enable sending.
        message.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateSendState(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // A single button both starts and stops recording, depending on the recording flag.
        recordBtn.setOnClickListener(v -> { if (recording) stopRecording(); else ensureMicAndRecord(); });
        playBtn.setOnClickListener(v -> playDraft());
        // Redo discards only the voice draft and resets the timer. Text and screenshot stay, so
        // send may remain enabled.
        redoBtn.setOnClickListener(v -> { stopPlayback(); deleteDraft(); timer.setText("۰۰:۰۰"); status.setText("وویس قبلی حذف شد. دوباره ضبط کن."); setReadyState(false); updateSendState(); });
        sendBtn.setOnClickListener(v -> queueFeedback());
        later.setOnClickListener(v -> finish());

        // The insets listener goes on the scroller itself, inside the FixedTabletViewport wrapper.
        setContentView(FixedTabletViewport.wrap(this, scroller));
        applySafeInsets(scroller, dp(14), dp(10)); analytics.track("voice_feedback_screen", sentenceId, lesson, -1, props("milestone", milestone));
    }

    /**
     * Replaces the list with a single line. The null check covers calls made before the list is
     * built.
     */
    private void ticketMessage(String msg) {
        if (ticketList == null) return;
        ticketList.removeAllViews();
        TextView item = text(msg, 12, Color.rgb(196,216,235));
        compactSupportLabel(item);
        ticketList.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Disables refresh and shows a loading line, then does the HTTP work on a named background
     * thread and posts the result back with runOnUiThread. The button is re-enabled only in that
     * posted block, so it cannot start a second fetch while one is running.
     */
    private void loadSupportInbox() {
        if (ticketRefresh == null) return;
        ticketRefresh.setEnabled(false);
        ticketRefresh.setText("در حال بررسی پاسخ‌ها…");
        ticketMessage("در حال دریافت پیام‌ها…");
        new Thread(() -> {
            JSONArray tickets = null;
            String error = null;
            HttpURLConnection c = null;
            try {
                LearningAnalytics a = new LearningAnalytics(getApplicationContext());
                // Gets the install token by blocking this worker thread, which is possible because
                // the call runs off the main thread.
                String token = BackendSession.ensureBlocking(getApplicationContext(), a);
                // The installation id is appended with "&", so FEEDBACK_STATUS_URL must already
                // carry a query string. The id is URL-encoded as UTF-8.
                String endpoint = AppWebConfig.FEEDBACK_STATUS_URL + "&installation_id=" +
                        URLEncoder.encode(a.installationId(), "UTF-8");
                c = (HttpURLConnection) new URL(endpoint).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(18000);
                c.setRequestProperty("X-Install-Token", token);
                c.setRequestProperty("Accept", "application/json");
                // Any status other than 200 becomes an exception, so it reaches the same error
                // path as network failures.
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                JSONObject response = new JSONObject(BackendSession.read(c.getInputStream()));
                if (!response.optBoolean("success", false)) throw new IOException("response_not_success");
                tickets = response.optJSONArray("tickets");
            } catch (Exception ignored) {
                error = "دریافت پیام‌ها انجام نشد؛ اینترنت یا نسخهٔ سرور را بررسی کن.";
            } finally {
                // Disconnects in finally, so the connection is closed whether the request
                // succeeded or failed.
                if (c != null) c.disconnect();
            }
            String finalError = error;
            JSONArray finalTickets = tickets;
            runOnUiThread(() -> {
                // Drops the result if the activity is finishing, for example when the user left
                // during the fetch.
                if (isFinishing() || ticketList == null) return;
                ticketRefresh.setEnabled(true);
                ticketRefresh.setText("تازه‌سازی پاسخ‌ها");
                ticketList.removeAllViews();
                if (finalError != null) { ticketMessage(finalError); return; }
                // A missing or empty tickets array shows the empty-state line instead of cards.
                if (finalTickets == null || finalTickets.length() == 0) {
                    ticketMessage("هنوز گزارشی ثبت نشده است.");
                    return;
                }
                int shown = 0;
                for (int i = 0; i < finalTickets.length(); i++) {
                    JSONObject ticket = finalTickets.optJSONObject(i);
                    // Non-object entries are skipped. If every entry is skipped, shown stays 0 and
                    // the empty-state line appears below.
                    if (ticket == null) continue;
                    String subject = ticket.optString("message", "").trim();
                    String reply = ticket.optString("reply", "").trim();
                    String feedbackId = ticket.optString("feedback_id", "");
                    String created = ticket.optString("created_at", "");
                    // An empty message, such as a report with only attachments, gets a fixed
                    // placeholder label.
                    if (subject.isEmpty()) subject = "گزارش صوتی یا تصویری";
                    // Long messages are cut to 140 characters. A 200-character message shows its
                    // first 140 plus an ellipsis.
                    if (subject.length() > 140) subject = subject.substring(0, 140) + "…";
                    String body = "گزارش " + created + "\n" + subject + "\n";
                    // The last part is either a pending-status line or the support reply, chosen
                    // by whether reply is blank.
                    body += reply.isEmpty() ? "وضعیت: در انتظار پاسخ" : "پاسخ پشتیبانی:\n" + reply;
                    TextView card = text(body, 13, Color.WHITE);
                    card.setBackground(LearningUiStyle.framedSurface(this, Color.rgb(9, 57, 99), Color.rgb(5, 40, 78), Color.rgb(48, 127, 181), 12));
                    card.setPadding(dp(12), dp(9), dp(12), dp(9));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(3), 0, dp(5));
                    ticketList.addView(card, p);
                    shown++;
                }
                if (shown == 0) ticketMessage("هنوز گزارشی ثبت نشده است.");
            });
        }, "feedback-support-inbox").start();
    }

    /**
     * Full-width 44dp button params with small top and bottom margins, used for the stacked action
     * buttons.
     */
    private LinearLayout.LayoutParams lp() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(44)); p.setMargins(0, dp(3), 0, dp(1)); return p; }

    /**
     * Without RECORD_AUDIO it only asks for permission. Recording then starts from
     * onRequestPermissionsResult when the permission is granted.
     */
    private void ensureMicAndRecord() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC); return;
        }
        startRecording();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // An empty results array, as when the request is interrupted, is treated as a denial and
        // shows the microphone hint.
        if (code == REQ_MIC) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecording(); else status.setText("برای ضبط بازخورد صوتی باید دسترسی میکروفون رو فعال کنی."); }
    }

    /**
     * Stops playback and deletes any previous draft first, so at most one voice file exists.
     * Settings are AAC in MPEG-4, mono, 16 kHz and 24 000 bps. At the 90 s cap that is about 24
     * 000 × 90 / 8 = 270 000 bytes of audio.
     */
    private void startRecording() {
        stopPlayback(); deleteDraft(); draft = FeedbackQueue.newDraftFile(this);
        try {
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioChannels(1); recorder.setAudioSamplingRate(16000); recorder.setAudioEncodingBitRate(24000); recorder.setOutputFile(draft.getAbsolutePath()); recorder.prepare(); recorder.start();
            // The state flags and timer start only after recorder.start() succeeds.
            // setReadyState(false) keeps play and redo disabled during recording.
            recording = true; startedAt = SystemClock.elapsedRealtime(); recordBtn.setRecording(true); status.setText("در حال ضبط… حداکثر ۹۰ ثانیه"); setReadyState(false); handler.post(tick);
            analytics.track("voice_feedback_record_started", sentenceId, lesson, -1, props("milestone", milestone));
        } catch (Exception e) { releaseRecorder(); recording = false; recordBtn.setRecording(false); deleteDraft(); status.setText("شروع ضبط ممکن نشد. دوباره تلاش کن."); }
    }

    /**
     * Clears the flag and the pending tick before stopping the recorder. MediaRecorder.stop()
     * throws when no valid audio was captured, and that is ignored here; the size check below then
     * decides whether the draft is kept.
     */
    private void stopRecording() {
        if (!recording) return; recording = false; handler.removeCallbacks(tick); long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
        try { recorder.stop(); } catch (Exception ignored) {} releaseRecorder(); recordBtn.setRecording(false); timer.setText(formatTime(elapsedMs));
        // A draft of 256 bytes or less counts as a failed recording and is deleted.
        if (draft != null && draft.exists() && draft.length() > 256L) { status.setText("وویس آماده است. می‌تونی گوش بدی یا ارسالش کنی."); setReadyState(true); analytics.track("voice_feedback_record_ready", sentenceId, lesson, -1, props("duration_ms", elapsedMs)); }
        else { deleteDraft(); status.setText("وویس ذخیره نشد. دوباره ضبط کن."); setReadyState(false); }
    }

    /**
     * Enables or dims play and redo together, then recomputes send, because the draft may have
     * appeared or disappeared.
     */
    private void setReadyState(boolean ready) { playBtn.setEnabled(ready); redoBtn.setEnabled(ready); playBtn.setAlpha(ready ? 1f : 0.45f); redoBtn.setAlpha(ready ? 1f : 0.45f); updateSendState(); }
    /**
     * Send is enabled when there is a non-empty voice file, a non-empty screenshot copy, or
     * non-blank text. It returns early until sendBtn is built.
     */
    private void updateSendState() {
        if (sendBtn == null) return;
        boolean hasVoice = draft != null && draft.exists() && draft.length() > 0;
        boolean hasScreenshot = screenshotDraft != null && screenshotDraft.exists() && screenshotDraft.length() > 0;
        boolean hasText = message != null && !message.getText().toString().trim().isEmpty();
        boolean enabled = hasVoice || hasScreenshot || hasText;
        sendBtn.setEnabled(enabled);
        sendBtn.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Opens the system document picker limited to openable images. The result arrives in
     * onActivityResult under REQ_SCREENSHOT.
     */
    private void chooseScreenshot() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("image/*");
        startActivityForResult(picker, REQ_SCREENSHOT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != REQ_SCREENSHOT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The earlier copy is deleted before the new copy starts, so after a failed copy no
            // screenshot remains attached.
            if (screenshotDraft != null && screenshotDraft.exists()) screenshotDraft.delete();
            screenshotDraft = FeedbackQueue.newScreenshotDraft(this);
            try (InputStream input = getContentResolver().openInputStream(data.getData());
                 OutputStream output = new FileOutputStream(screenshotDraft)) {
                // Copies in 8 KB chunks and counts bytes before each write. A chunk that pushes
                // the total past 5 × 1024 × 1024 = 5 242 880 bytes throws before it is written,
                // and the catch removes the partial file.
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > 5L * 1024L * 1024L) throw new IOException("too_large");
                    output.write(buffer, 0, read);
                }
            }
            // The preview loads from the picked URI, not from the local copy.
            screenshotPreview.setImageURI(data.getData());
            screenshotPreview.setVisibility(View.VISIBLE);
            screenshotBtn.setText("اسکرین‌شات انتخاب شد — تغییر");
            status.setText("اسکرین‌شات آماده ارسال است.");
            updateSendState();
            analytics.track("feedback_screenshot_selected", sentenceId, lesson, -1);
        } catch (Exception e) {
            if (screenshotDraft != null && screenshotDraft.exists()) screenshotDraft.delete();
            screenshotDraft = null;
            Toast.makeText(this, "اسکرین‌شات قابل استفاده نیست یا بیشتر از ۵ مگابایت است.", Toast.LENGTH_LONG).show();
            updateSendState();
        }
    }

    /**
     * Stops any current player and then plays the draft synchronously after prepare(). The
     * completion listener releases the player and reports that playback finished.
     */
    private void playDraft() { if (draft == null || !draft.exists()) return; stopPlayback(); try { player = new MediaPlayer(); player.setDataSource(draft.getAbsolutePath()); player.setOnCompletionListener(mp -> { stopPlayback(); status.setText("پخش تموم شد."); }); player.prepare(); player.start(); status.setText("در حال پخش وویس…"); } catch (Exception e) { stopPlayback(); status.setText("پخش وویس ممکن نشد."); } }

    /**
     * Builds one feedback item from whatever inputs exist, queues it, then clears the drafts and
     * shows the thank-you view.
     */
    private void queueFeedback() {
        // A recording still in progress is finalised first, so only a finished file is queued.
        if (recording) stopRecording();
        try {
            String text = message == null ? "" : message.getText().toString().trim();
            // Presence here depends only on the files existing, not on their size as in
            // updateSendState.
            boolean hasVoice = draft != null && draft.exists();
            boolean hasScreenshot = screenshotDraft != null && screenshotDraft.exists();
            // With no voice, no screenshot and blank text it returns without any message.
            if (!hasVoice && !hasScreenshot && text.isEmpty()) return;
            // The random UUID becomes feedback_id and is also the contribution id passed to
            // MeritRewards.
            JSONObject meta = new JSONObject(); String feedbackId = UUID.randomUUID().toString();
            // created_at is epoch milliseconds. device_model joins Build.MANUFACTURER and
            // Build.MODEL with a space.
            meta.put("feedback_id", feedbackId); meta.put("installation_id", analytics.installationId()); meta.put("created_at", System.currentTimeMillis()); meta.put("milestone", milestone); meta.put("lesson", lesson); meta.put("sentence_id", sentenceId); meta.put("app_version", appVersion()); meta.put("android_sdk", Build.VERSION.SDK_INT); meta.put("device_model", Build.MANUFACTURER + " " + Build.MODEL); meta.put("language", "fa"); meta.put("source", "android_feedback"); meta.put("screen_name", "feedback");
            meta.put("message", text);
            // Absent attachments are passed as null. The local drafts are deleted right after this
            // call returns.
            FeedbackQueue.enqueue(this, hasVoice ? draft : null, hasScreenshot ? screenshotDraft : null, meta);
            if (draft != null && draft.exists()) draft.delete(); if (screenshotDraft != null && screenshotDraft.exists()) screenshotDraft.delete(); draft = null; screenshotDraft = null; setReadyState(false); analytics.track("feedback_queued", sentenceId, lesson, -1, props("milestone", milestone)); MeritRewards.submitContributionCandidate(this, analytics, "feedback", feedbackId, "android_feedback");
            showThankYou();
        } catch (Exception e) { status.setText("ذخیره بازخورد ممکن نشد. دوباره تلاش کن."); }
    }

    /**
     * Replaces the whole content view. The recorder views are no longer shown, but the fields
     * still point at them.
     */
    private void showThankYou() {
        int navy = Color.rgb(3, 24, 55), gold = Color.rgb(255,211,64), green = Color.rgb(28,150,96), blue = Color.rgb(8,76,145), pale = Color.rgb(196,216,235);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(38), dp(24), dp(28)); root.setGravity(Gravity.CENTER); root.setBackgroundColor(navy);
        TextView head = text("ممنون که کمک می‌کنی\nاپلیکیشن ۱۱٬۰۰۰ جمله انگلیسی\nبرای همه بهتر بشه", 20, gold); head.setGravity(Gravity.CENTER); head.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); head.setLineSpacing(dp(4), 1.08f); root.addView(head, new LinearLayout.LayoutParams(-1, -2));
        TextView body = text("بازخوردت ذخیره شد. اگر اینترنت در دسترس باشه ارسال می‌شه؛ در غیر این صورت اولین فرصت که آنلاین بشی، اپ خودش ارسالش می‌کنه.", 15, Color.WHITE); body.setGravity(Gravity.CENTER); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.setMargins(0, dp(14), 0, dp(12)); root.addView(body, bp);
        // Shown only for a positive milestone, with its digits converted to Persian numerals.
        if (milestone > 0) { TextView m = text("تا اینجا " + persianDigits(milestone) + " جمله رو پشت سر گذاشتی. مسیرهای کامل‌تر هم آماده‌اند.", 16, pale); m.setGravity(Gravity.CENTER); root.addView(m, new LinearLayout.LayoutParams(-1, -2)); }
        // Milestones of 500 or more get a different label on the plans button.
        Button see = button(milestone >= 500 ? "مشاهده پلن‌های کامل" : "مشاهده پلن‌ها", green); root.addView(see, lp());
        Button cont = button("ادامه یادگیری", blue); root.addView(cont, lp());
        // The source extra carries the milestone, for example "feedback_300".
        see.setOnClickListener(v -> { Intent i = new Intent(FeedbackActivity.this, PlansActivity.class); i.putExtra("source", "feedback_" + milestone); startActivity(i); });
        cont.setOnClickListener(v -> finish()); setContentView(FixedTabletViewport.wrap(this, root));
        applySafeInsets(root, 0, 0);
    }

    /**
     * Returns a dedicated prompt only for milestones of exactly 100, 300 or 500. Any other value,
     * including the default 0, gets the generic prompt.
     */
    private String promptForMilestone() {
        if (milestone == 100) return "تا اینجا ۱۰۰ جمله و دو درس رو تجربه کردی. اپ چقدر کمکت کرده؟ استفاده ازش راحت بوده؟ انگیزه‌ات برای ادامه بیشتر شده؟ اگر جایی مشکل یا نکته گیج‌کننده‌ای دیدی، توی یک وویس کوتاه برامون بگو.";
        if (milestone == 300) return "تا اینجا ۳۰۰ جمله رو تمرین کردی. حس می‌کنی این روش باعث شده بیشتر تمرین کنی یا بهتر یاد بگیری؟ کدوم بخش بیشتر کمکت کرده و کجا نیاز به بهبود داریم؟ راحت توی یک وویس بگو.";
        if (milestone == 500) return "۵۰۰ جمله رایگان رو تجربه کردی. واقعاً چه تغییری حس کردی؟ چه چیزی بیشتر کمکت کرد و چه مشکلی باید قبل از ادامه مسیر بهتر بشه؟ بازخوردت برای نسخه‌های بعدی خیلی مهمه.";
        return "مشکلی دیدی یا پیشنهادی داری؟ متن یا وویس بفرست؛ اسکرین‌شات هم اختیاریه.";
    }

    /**
     * Builds a one-key JSON object for analytics. A failing put is swallowed and leaves the object
     * empty.
     */
    private JSONObject props(String key, long value) { JSONObject p=new JSONObject(); try{p.put(key,value);}catch(Exception ignored){} return p; }
    /**
     * Returns the package versionName, or "unknown" if the lookup throws.
     */
    private String appVersion() { try { return getPackageManager().getPackageInfo(getPackageName(),0).versionName; } catch (Exception e) { return "unknown"; } }
    /**
     * Converts to whole seconds and formats as minutes:seconds, then swaps ASCII digits for
     * Persian ones. Example: 75 400 ms → 75 s → "01:15" → "۰۱:۱۵". Minutes have no cap, though the
     * 90 s limit keeps them at 01 or less.
     */
    private String formatTime(long ms) { long total = Math.max(0L, ms / 1000L); return String.format(Locale.US, "%02d:%02d", total / 60L, total % 60L).replace('0','۰').replace('1','۱').replace('2','۲').replace('3','۳').replace('4','۴').replace('5','۵').replace('6','۶').replace('7','۷').replace('8','۸').replace('9','۹'); }
    /**
     * The same digit mapping as formatTime, applied to an integer.
     */
    private String persianDigits(int n) { return String.valueOf(n).replace('0','۰').replace('1','۱').replace('2','۲').replace('3','۳').replace('4','۴').replace('5','۵').replace('6','۶').replace('7','۷').replace('8','۸').replace('9','۹'); }
    /**
     * Rounds dp × density to pixels. Example: 16dp at density 2.75 → 44px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Release errors are ignored, and the field is cleared in every case.
     */
    private void releaseRecorder() { try { if (recorder != null) recorder.release(); } catch (Exception ignored) {} recorder = null; }
    /**
     * The player is released and its reference cleared even if stop() throws.
     */
    private void stopPlayback() { if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} } player = null; }
    /**
     * Clears the field even when the file is already gone, so later checks see no voice.
     */
    private void deleteDraft() { if (draft != null && draft.exists()) draft.delete(); draft = null; }

    private void deleteScreenshotDraft() { if (screenshotDraft != null && screenshotDraft.exists()) screenshotDraft.delete(); screenshotDraft = null; }

    /**
     * Finalises any recording in progress when the screen loses focus. The draft stays for
     * playback or sending on return.
     */
    @Override protected void onPause() { if (recording) stopRecording(); super.onPause(); }
    /**
     * Removes pending ticks, finishes and releases the recorder and player, and deletes both
     * drafts, so unsent drafts do not outlive the activity.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (recording) stopRecording(); releaseRecorder(); stopPlayback(); deleteDraft(); deleteScreenshotDraft(); super.onDestroy(); }

}
