/*
 * Runs an adaptive multiple-choice placement test and turns the answers into a suggested
 * CEFR-style level. The flow is onCreate, then advance on each Next tap, then showResult. onCreate
 * fills a fixed question bank, builds the views and draws the first question. Each advance scores
 * the current question and nudges a single logistic ability value. It then either ends the test or
 * picks the next level and question from unused bank entries. showResult writes the range, the
 * recommended level and per-skill percentages to preferences, sends analytics, and opens a dialog
 * whose buttons route to activation, plans or lessons.
 */
package com.jaltavik.english11000;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also implements the text-to-speech init callback, so the engine built in onCreate reports back
 * to onInit before any listening prompt can be spoken.
 */
public class AssessmentActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Skill codes index skillRight, skillTotal and SKILLS. Their order also sets the rotation used
     * by addNextQuestion, where asked.size() % 4 picks the skill.
     */
    static final int GRAMMAR = 0;
    static final int MEANING = 1;
    static final int NATURALNESS = 2;
    static final int LISTENING = 3;

    /**
     * Level labels indexed by the 0..5 level stored in each question, by levelRight and
     * levelTotal, and by the rounded ability.
     */
    static final String[] LEVELS = {"A1", "A2", "B1", "B2", "C1", "C2"};
    /**
     * Display labels in the same order as the skill codes, used in the result dialog.
     */
    static final String[] SKILLS = {"گرامر", "درک جمله", "طبیعی بودن", "Listening"};

    /**
     * One bank question. level is 0..5, skill is one of the four codes, and correct is an index
     * into options. listenText is set only through the longer constructor, and render shows the
     * play button only when it is non-null.
     */
    static class Q {
        int level;
        int skill;
        String prompt;
        String fa;
        String listenText;
        String[] options;
        int correct;

        Q(int level, int skill, String prompt, String fa, String[] options, int correct) {
            this.level = level;
            this.skill = skill;
            this.prompt = prompt;
            this.fa = fa;
            this.options = options;
            this.correct = correct;
        }

        Q(int level, int skill, String prompt, String fa, String listenText, String[] options, int correct) {
            this(level, skill, prompt, fa, options, correct);
            this.listenText = listenText;
        }
    }

    /**
     * bank is the fixed pool built in buildBank. asked keeps questions in the order shown, and its
     * last element is always the current one. used holds bank indices already drawn, so no
     * question repeats within one test.
     */
    final ArrayList<Q> bank = new ArrayList<>();
    final ArrayList<Q> asked = new ArrayList<>();
    final HashSet<Integer> used = new HashSet<>();

    /**
     * Answer tallies per level and per skill. They feed shouldFinish (evidence around a level) and
     * showResult (percentages). They change only in advance, once per answered question.
     */
    final int[] levelRight = new int[6];
    final int[] levelTotal = new int[6];
    final int[] skillRight = new int[4];
    final int[] skillTotal = new int[4];
    /**
     * Sliding window of the last five level estimates. shouldFinish stops early only when at least
     * four of these agree.
     */
    final ArrayDeque<Integer> recentRecommendations = new ArrayDeque<>();

    Typeface faFont;
    TextView progress;
    TextView instruction;
    TextView prompt;
    TextView faHint;
    Button listen;
    LinearLayout choices;
    Button next;
    ScrollView pageScroll;
    TextToSpeech tts;

    /**
     * Starts at level 2 (B1), matching the starting ability of 2.0, so the first question sits
     * mid-scale.
     */
    int currentLevel = 2;
    /**
     * Index of the chosen option for the current question, or -1 when nothing is chosen yet.
     * advance refuses to score while it is -1.
     */
    int selected = -1;
    int correctStreak = 0;
    int wrongStreak = 0;
    /**
     * Value of asked.size() at the last full redraw. It lets render tell a new question apart from
     * a redraw caused by picking an option.
     */
    int renderedQuestionIndex = -1;
    double ability = 2.0;

    final int CYAN = Color.rgb(0, 198, 255);
    final int GOLD = Color.rgb(255, 211, 64);
    final int GREEN = Color.rgb(34, 176, 105);

    LearningAnalytics analytics;

    /**
     * The test never stops before 15 answers and always stops at 24. Since the bank holds 36
     * questions, at most 24 are ever drawn.
     */
    final int MIN_QUESTIONS = 15;
    final int MAX_QUESTIONS = 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the bank must exist before addNextQuestion draws from it, and
        // buildUi must create the views before render writes to them.
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(2, 13, 32));
        getWindow().setNavigationBarColor(Color.rgb(2, 13, 32));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        faFont = persianTypeface();
        analytics = new LearningAnalytics(this);
        buildBank();
        buildUi();
        // Passing this as the listener means onInit sets the speech locale asynchronously. A
        // listening question can therefore appear before the engine is ready.
        tts = new TextToSpeech(this, this);
        addNextQuestion();
        render();
        // Analytics failures are swallowed so the test still starts if building or sending the
        // payload throws.
        try {
            JSONObject payload = new JSONObject();
            payload.put("adaptive", true);
            payload.put("bank_size", bank.size());
            analytics.track("placement_started", 0, 0, -1, payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the font up by resource name. getIdentifier returns 0 when no such font exists, and
     * any load failure also falls back to the plain sans-serif face.
     */
    Typeface persianTypeface() {
        int id = getResources().getIdentifier("vazirmatn_medium", "font", getPackageName());
        if (id != 0) {
            try {
                return getResources().getFont(id);
            } catch (Exception ignored) {
            }
        }
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 2.75, dp(14) gives 38.5 +
     * 0.5 = 39.
     */
    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded rectangle background used throughout. A stroke colour of 0 means no border, and the
     * border is always 1dp when present.
     */
    GradientDrawable panel(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Centred, padded TextView in the Persian face. Callers override typeface, gravity or padding
     * afterwards as needed.
     */
    TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTypeface(faFont);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(5), dp(10), dp(5));
        return tv;
    }

    /**
     * Styled button with a cyan border. Clearing the state list animator removes the default press
     * elevation shadow.
     */
    Button action(String s, int fill) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextColor(Color.WHITE);
        b.setTextSize(15);
        b.setAllCaps(false);
        b.setTypeface(faFont);
        b.setBackground(panel(fill, CYAN, 15));
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Builds the layers of the screen: background image, tinted veil, then a scroll view holding a
     * vertical column. The column holds the header, progress bar, question card, Next dock and
     * promo banner. Only the progress, instruction, prompt, faHint, listen, choices and next views
     * are kept in fields for render to update.
     */
    void buildUi() {
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.rgb(2, 13, 32));

        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.lesson_background_clean);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stage.addView(bg, new FrameLayout.LayoutParams(-1, -1));

        View veil = new View(this);
        veil.setBackgroundColor(Color.argb(45, 20, 5, 70));
        stage.addView(veil, new FrameLayout.LayoutParams(-1, -1));

        // On shorter viewports, allow the page to scroll instead of crushing
        // the question and answer areas.
        pageScroll = new ScrollView(this);
        // With fillViewport off, the column keeps its natural height and scrolls when the viewport
        // is short.
        pageScroll.setFillViewport(false);
        pageScroll.setVerticalScrollBarEnabled(false);
        pageScroll.setClipToPadding(false);
        stage.addView(pageScroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(14), dp(16), dp(14), dp(6));
        // Replaces the static padding with inset-aware padding, taking whichever is larger of a
        // fixed minimum and the system bar plus a margin. With a 24dp status bar, the top becomes
        // 34dp rather than 17dp.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top;
            int bottom;
            // API 30 and later read system bar insets through the WindowInsets.Type API. Older
            // versions use the deprecated system-window getters.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars());
                top = s.top;
                bottom = s.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Keep content off the status and navigation bars with a compact top padding.
            v.setPadding(dp(14), Math.max(dp(17), top + dp(10)), dp(14), Math.max(dp(8), bottom + dp(4)));
            return insets;
        });
        pageScroll.addView(root, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        // The header is forced left-to-right so the back button stays on the right even under a
        // right-to-left locale.
        headerRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        headerRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ImageView back = SharedPageHeader.back(this, this::finish);
        // An empty 48dp view on the left balances the 48dp back button on the right, which keeps
        // the weighted title centred.
        headerRow.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView headerTitle = text("تعیین سطح رایگان", 23, GOLD);
        headerTitle.setTypeface(faFont, Typeface.BOLD);
        headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        headerRow.addView(headerTitle, new LinearLayout.LayoutParams(0, dp(44), 1));
        headerRow.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(headerRow, new LinearLayout.LayoutParams(-1, dp(51)));

        // The back button exits the assessment.
        back.setOnClickListener(v -> finish());

        progress = text("", 14, Color.rgb(205, 225, 245));
        progress.setTypeface(faFont);
        progress.setBackground(panel(Color.argb(180, 3, 35, 78), CYAN, 16));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(35));
        plp.setMargins(0, dp(5), 0, dp(8));
        root.addView(progress, plp);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(10), dp(9), dp(10), dp(9));
        card.setBackground(panel(Color.argb(238, 2, 25, 61), CYAN, 22));
        root.addView(card, new LinearLayout.LayoutParams(-1, -2));

        instruction = text("گزینه درست رو انتخاب کن.", 14, Color.WHITE);
        instruction.setTypeface(faFont);
        instruction.setSingleLine(true);
        instruction.setPadding(dp(2), 0, dp(2), 0);
        card.addView(instruction, new LinearLayout.LayoutParams(-1, dp(28)));

        prompt = text("", 21, Color.WHITE);
        applyEnglishSentenceFont(prompt);
        // The prompt is limited to two lines so it never pushes the Listening
        // row or the navigation controls.
        prompt.setMaxLines(2);
        prompt.setSingleLine(false);
        prompt.setEllipsize(null);
        prompt.setGravity(Gravity.CENTER);
        prompt.setPadding(dp(3), 0, dp(3), 0);
        // Auto-size shrinks long prompts from 21sp down to 16sp so they fit the fixed 62dp height
        // within the two-line limit.
        prompt.setAutoSizeTextTypeUniformWithConfiguration(16, 21, 1, TypedValue.COMPLEX_UNIT_SP);
        card.addView(prompt, new LinearLayout.LayoutParams(-1, dp(62)));

        faHint = text("", 14, GOLD);
        faHint.setTypeface(faFont);
        faHint.setTextDirection(View.TEXT_DIRECTION_RTL);
        faHint.setMaxLines(2);
        faHint.setSingleLine(false);
        faHint.setEllipsize(null);
        faHint.setGravity(Gravity.CENTER);
        faHint.setPadding(dp(2), 0, dp(2), 0);
        faHint.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP);

        // Keep the playback button in its own reserved row below the guidance
        // text. This prevents the audio button from being squeezed between text
        // lines and prevents text height changes from shifting navigation.
        FrameLayout assessmentTool = new FrameLayout(this);
        // faHint and the listen button share one frame. render shows only one of them at a time:
        // the hint for reading questions, the button for listening questions.
        assessmentTool.addView(faHint, new FrameLayout.LayoutParams(-1, -1));
        listen = action("🔊  گوش کن", Color.rgb(7, 83, 154));
        listen.setTextSize(14f);
        listen.setMinWidth(0);
        listen.setMinimumWidth(0);
        listen.setMinHeight(0);
        listen.setMinimumHeight(0);
        listen.setGravity(Gravity.CENTER);
        listen.setPadding(dp(6), 0, dp(6), 0);
        assessmentTool.addView(listen, new FrameLayout.LayoutParams(dp(150), dp(38), Gravity.CENTER));
        listen.setVisibility(View.GONE);
        card.addView(assessmentTool, new LinearLayout.LayoutParams(-1, dp(40)));
        listen.setOnClickListener(v -> playListening());

        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        card.addView(choices, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dock = new LinearLayout(this);
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(0, dp(6), 0, dp(2));
        next = action("بعدی", GREEN);
        dock.addView(next, new LinearLayout.LayoutParams(dp(250), dp(47)));
        root.addView(dock, new LinearLayout.LayoutParams(-1, dp(60)));
        // Next scores the current selection through advance. The selection itself is set by
        // tapping option rows in render.
        next.setOnClickListener(v -> advance());

        // The promo image depends on the current plan: "silver" gets one banner, every other value
        // gets the other.
        String currentPlan = EntitlementManager.currentPlan(this);
        ImageView promo = new ImageView(this);
        promo.setImageResource("silver".equals(currentPlan)
                ? R.drawable.e11_promo_silver
                : R.drawable.e11_promo_free_approved_v206);
        promo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        promo.setContentDescription("مشاهده پلن‌های نقره‌ای و طلایی");
        promo.setClickable(true);
        promo.setOnClickListener(v -> startActivity(new Intent(this, PlansActivity.class)));
        LinearLayout.LayoutParams plmp = new LinearLayout.LayoutParams(-1, dp(70));
        plmp.setMargins(0, dp(5), 0, dp(2));
        root.addView(promo, plmp);

        setContentView(FixedTabletViewport.wrap(this, stage));
    }

    /**
     * Scores the current question, updates the tallies, streaks and ability, and records the new
     * level estimate. It then either shows the result or draws and renders the next question. It
     * is called only from the Next button and does nothing but warn when no option is selected.
     */
    void advance() {
        if (selected < 0) {
            showAssessmentNotice("انتخاب پاسخ", "لطفاً اول یکی از گزینه‌ها رو انتخاب کن.", false);
            return;
        }
        // The question being answered is always the last one added to asked.
        Q q = asked.get(asked.size() - 1);
        boolean correct = selected == q.correct;
        levelTotal[q.level]++;
        skillTotal[q.skill]++;
        if (correct) {
            levelRight[q.level]++;
            skillRight[q.skill]++;
            // Streaks are mutually exclusive. A right answer clears the wrong streak and a wrong
            // answer clears the right streak, so at most one can reach 2 in selectNextLevel.
            correctStreak++;
            wrongStreak = 0;
        } else {
            wrongStreak++;
            correctStreak = 0;
        }
        updateAbility(q.level, correct);
        int recommendedNow = estimateLevel();
        recentRecommendations.addLast(recommendedNow);
        while (recentRecommendations.size() > 5) recentRecommendations.removeFirst();
        try {
            JSONObject payload = new JSONObject();
            payload.put("level", LEVELS[q.level]);
            payload.put("skill", skillKey(q.skill));
            payload.put("correct", correct);
            payload.put("question_no", asked.size());
            // Rounds ability to two decimals for the payload. For example, 2.3596 becomes 2.36.
            payload.put("ability", Math.round(ability * 100.0) / 100.0);
            analytics.track("placement_answered", 0, 0, correct ? 100 : 0, payload);
        } catch (Exception ignored) {
        }
        // shouldFinish runs before the next question is added, so asked.size() there equals the
        // number of answers given.
        if (shouldFinish()) showResult();
        else {
            selectNextLevel(correct);
            addNextQuestion();
            // The selection is cleared only after the next question is added, and before render,
            // so the new options all draw unselected.
            selected = -1;
            render();
        }
    }

    /**
     * Moves ability by the gap between the outcome and the predicted chance of success, so
     * surprising results move it most. From ability 2.0, a right answer at level 2 has p = 0.5 and
     * gives 2.0 + 0.72 × 0.5 = 2.36. A wrong answer at level 3 has p ≈ 0.223 and gives about 1.84.
     */
    void updateAbility(int level, boolean correct) {
        // Logistic (Rasch-style) ability update in logits. Question levels
        // A1..C2 map to difficulties 0..5.
        double difficulty = level;
        double p = 1.0 / (1.0 + Math.exp(-1.25 * (ability - difficulty)));
        double observed = correct ? 1.0 : 0.0;
        double learningRate = 0.72;
        ability += learningRate * (observed - p);
        // The clamps keep ability within half a level beyond the ends of the scale. estimateLevel
        // still rounds the extremes to 0 and 5, and showResult turns them into single-level
        // ranges.
        if (ability < -0.35) ability = -0.35;
        if (ability > 5.35) ability = 5.35;
    }

    /**
     * Picks the next question's level from the rounded ability, plus or minus one after two
     * answers in a row going the same way. For example, ability 2.36 after two right answers gives
     * target 3. The streak is then reset, so the boost needs two fresh answers to fire again. The
     * correct parameter is not read; the streaks carry that information.
     */
    void selectNextLevel(boolean correct) {
        int target = (int) Math.round(ability);
        // Streak rules are only boosters for quick settling; ability remains
        // the canonical adaptive state.
        if (correctStreak >= 2) {
            target += 1;
            correctStreak = 0;
        } else if (wrongStreak >= 2) {
            target -= 1;
            wrongStreak = 0;
        }
        // Clamped to 0..5 because the boost can push the target past either end.
        currentLevel = Math.max(0, Math.min(5, target));
    }

    /**
     * Stops at 24 answers, never before 15, and in between only when the last four or five
     * estimates are identical and levels target−1 to target+1 together have at least 7 answers. At
     * target 0, only levels 0 and 1 count, because the range is clamped.
     */
    boolean shouldFinish() {
        int n = asked.size();
        if (n >= MAX_QUESTIONS) return true;
        if (n < MIN_QUESTIONS) return false;

        // After the minimum, stop once the recent recommendations agree and
        // enough answers were given at that level and its neighbours.
        if (recentRecommendations.size() < 4) return false;
        // target starts at -1 as a "not yet set" marker. Valid estimates are 0..5, so the first
        // value always becomes the reference.
        int target = -1;
        for (int value : recentRecommendations) {
            if (target < 0) target = value;
            else if (value != target) return false;
        }
        int evidence = 0;
        for (int lvl = Math.max(0, target - 1); lvl <= Math.min(5, target + 1); lvl++) evidence += levelTotal[lvl];
        return evidence >= 7;
    }

    /**
     * Draws the next unused bank question, trying in turn: the current level with the rotating
     * skill; the current level with any skill; the same skill at levels one, two and so on further
     * below, then above; and finally any unused question. With 36 questions and at most 24 drawn,
     * the last fallback always finds one.
     */
    void addNextQuestion() {
        // The skill rotates through grammar, meaning, naturalness and listening by position in the
        // test, so every skill gets asked regardless of level.
        int skill = asked.size() % 4;
        int index = findUnused(currentLevel, skill);
        // Keep the same adaptive level even when a specific bank cell is empty:
        // first reuse that level with a different bank skill, not an adjacent band.
        if (index < 0) index = findUnused(currentLevel, -1);
        int step = 1;
        while (index < 0 && step < 6) {
            // Near the ends of the scale, the clamp makes a step land on the same level again,
            // which repeats a lookup that cannot succeed but does no harm.
            index = findUnused(Math.max(0, currentLevel - step), skill);
            if (index < 0) index = findUnused(Math.min(5, currentLevel + step), skill);
            step++;
        }
        if (index < 0) {
            for (int i = 0; i < bank.size(); i++) if (!used.contains(i)) { index = i; break; }
        }
        if (index >= 0) {
            used.add(index);
            asked.add(bank.get(index));
        }
    }

    /**
     * Linear scan that returns the lowest matching unused bank index, so within a cell questions
     * come out in buildBank order. A skill of -1 matches any skill. It returns -1 when nothing
     * matches.
     */
    int findUnused(int level, int skill) {
        for (int i = 0; i < bank.size(); i++) {
            Q q = bank.get(i);
            if (!used.contains(i) && q.level == level && (skill < 0 || q.skill == skill)) return i;
        }
        return -1;
    }

    /**
     * Redraws the current question from scratch. The option rows are removed and rebuilt on every
     * call, including each tap on an option, and the selected row gets the gold styling. Scroll
     * reset and the entrance animation run only when a new question is shown.
     */
    void render() {
        if (asked.isEmpty()) return;
        Q q = asked.get(asked.size() - 1);
        progress.setText("سوال " + persian(asked.size()) + "   •   آزمون تطبیقی");
        boolean listeningQuestion = q.skill == LISTENING;
        instruction.setText(listeningQuestion ? "جمله رو گوش کن و پاسخ بده." : "گزینه درست رو انتخاب کن.");
        // Listening questions hide the written sentence and the hint. The only way to get the
        // sentence is the play button, which speaks listenText.
        prompt.setText(listeningQuestion ? "Listening" : q.prompt);
        faHint.setText(q.fa);
        faHint.setVisibility(listeningQuestion ? View.GONE : View.VISIBLE);
        listen.setVisibility(listeningQuestion && q.listenText != null ? View.VISIBLE : View.GONE);
        choices.removeAllViews();
        // asked grows by one for each new question, so comparing its size with the last rendered
        // size tells a fresh question apart from a redraw after a tap.
        boolean newQuestion = renderedQuestionIndex != asked.size();
        if (newQuestion) {
            renderedQuestionIndex = asked.size();
            // Posted so the scroll runs after the rebuilt layout has been measured.
            pageScroll.post(() -> pageScroll.scrollTo(0, 0));
        }

        for (int i = 0; i < q.options.length; i++) {
            final int index = i;
            boolean active = selected == i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(5), dp(10), dp(5));
            row.setMinimumHeight(dp(59));
            GradientDrawable shape = panel(active ? Color.rgb(12, 98, 160) : Color.rgb(4, 48, 94), active ? GOLD : Color.rgb(34, 157, 213), 15);
            shape.setStroke(dp(active ? 2 : 1), active ? GOLD : Color.rgb(34, 157, 213));
            row.setBackground(shape);

            TextView letter = text(String.valueOf(i + 1), 15, Color.WHITE);
            letter.setTextDirection(View.TEXT_DIRECTION_LTR);
            letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            letter.setPadding(0, 0, 0, 0);
            letter.setBackground(panel(active ? Color.rgb(181, 128, 24) : Color.rgb(18, 111, 167), Color.rgb(91, 199, 241), 10));
            row.addView(letter, new LinearLayout.LayoutParams(dp(31), dp(31)));

            TextView textChoice = text(q.options[i], 16, Color.WHITE);
            applyEnglishSentenceFont(textChoice);
            textChoice.setSingleLine(false);
            textChoice.setMaxLines(3);
            textChoice.setGravity(Gravity.CENTER);
            textChoice.setPadding(dp(7), dp(6), dp(7), dp(6));
            textChoice.setAutoSizeTextTypeUniformWithConfiguration(14, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            row.addView(textChoice, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, dp(4), 0, dp(4));
            choices.addView(row, rowParams);

            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription("گزینه " + (i + 1) + ": " + q.options[i]);
            // Selecting only stores the index and redraws. Nothing is scored until Next is
            // pressed.
            row.setOnClickListener(v -> {
                selected = index;
                render();
            });

            if (newQuestion) {
                row.setAlpha(0f);
                row.setTranslationY(dp(13));
                // Rows fade and slide in one after another, 60ms apart. With four options, the
                // last starts 180ms after the first.
                row.animate().alpha(1f).translationY(0f).setStartDelay(index * 60L)
                        .setDuration(260L).start();
            }
        }
        // From the minimum question count onward the button label changes, since any press may now
        // end the test.
        next.setText(asked.size() >= MIN_QUESTIONS ? "ادامه / نتیجه" : "بعدی");
    }

    /**
     * Speaks the current question's listenText slightly slowed, replacing anything already queued.
     * It does nothing if the engine or the text is missing.
     */
    void playListening() {
        Q q = asked.get(asked.size() - 1);
        if (tts != null && q.listenText != null) {
            tts.setSpeechRate(0.88f);
            tts.speak(q.listenText, TextToSpeech.QUEUE_FLUSH, null, "assessment");
        }
    }

    @Override
    public void onInit(int status) {
        // Sets US English only when the engine initialised. If it failed, speak calls still go to
        // the engine but no locale is set here.
        if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.US);
    }

    /**
     * Looks up the font resource by name. If it is missing the platform condensed bold face is
     * used, and that face is also the fallback when loading throws.
     */
    void applyEnglishSentenceFont(TextView tv) {
        if (tv == null) return;
        // English sentences use a condensed bold Latin face.
        int id = getResources().getIdentifier("roboto_condensed_bold", "font", getPackageName());
        try {
            tv.setTypeface(id != 0 ? getResources().getFont(id) : Typeface.create("sans-serif-condensed", Typeface.BOLD));
        } catch (Exception ignored) {
            tv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        }
    }

    /**
     * Rounds ability to the nearest level and clamps to 0..5. Math.round(-0.35) gives 0, so the
     * lower clamp keeps A1 as the result.
     */
    int estimateLevel() {
        int level = (int) Math.round(ability);
        return Math.max(0, Math.min(5, level));
    }

    /**
     * Stable English keys for analytics and preference names. Any code other than the first three
     * maps to "listening".
     */
    String skillKey(int skill) {
        if (skill == GRAMMAR) return "grammar";
        if (skill == MEANING) return "meaning";
        if (skill == NATURALNESS) return "naturalness";
        return "listening";
    }

    /**
     * Whole-number percentage, rounded. For example, 2 of 3 gives 67. A skill never asked reports
     * 0 instead of dividing by zero.
     */
    int pct(int right, int total) {
        if (total <= 0) return 0;
        return (int) Math.round(100.0 * right / total);
    }

    /**
     * Builds the final report and shows it in a dialog. Saving to preferences and analytics happen
     * before the dialog appears, so they are done even if the user closes it at once.
     */
    void showResult() {
        int rec = estimateLevel();
        // The range spans ability ±0.35, rounded outward. Ability 2.36 gives floor(2.01) = 2 and
        // ceil(2.71) = 3, so "B1–B2". Ability 2.0 gives levels 1 to 3, "A2–B2". At the clamp
        // -0.35, both ends are A1, so only "A1" is shown.
        int low = Math.max(0, (int) Math.floor(ability - 0.35));
        int high = Math.min(5, (int) Math.ceil(ability + 0.35));
        String range = LEVELS[low] + (high == low ? "" : "–" + LEVELS[high]);

        StringBuilder result = new StringBuilder();
        // Only skills that were actually asked appear in the percentage list, one per line.
        for (int i = 0; i < 4; i++) {
            if (skillTotal[i] > 0) result.append(SKILLS[i]).append(": ").append(persian(pct(skillRight[i], skillTotal[i]))).append("٪\n");
        }
        String strongest = "";
        String weakest = "";
        int bestPercent = -1;
        int worstPercent = 101;
        // Skills with fewer than two answers are skipped as too little evidence. Because the
        // comparisons are strict, a tie keeps the earlier skill in code order.
        for (int i = 0; i < 4; i++) {
            if (skillTotal[i] < 2) continue;
            int percent = pct(skillRight[i], skillTotal[i]);
            if (percent > bestPercent) {
                bestPercent = percent;
                strongest = SKILLS[i];
            }
            if (percent < worstPercent) {
                worstPercent = percent;
                weakest = SKILLS[i];
            }
        }
        SharedPreferences.Editor prefEditor = getSharedPreferences("assessment", MODE_PRIVATE)
                .edit()
                .putString("approx_range", range)
                .putString("recommended", LEVELS[rec])
                .putInt("recommended_index", rec)
                .putInt("questions_used", asked.size())
                .putLong("completed_at", System.currentTimeMillis());
        // All four skill percentages are stored. A skill that was never asked is stored as 0
        // through pct.
        for (int i = 0; i < 4; i++) prefEditor.putInt("skill_" + skillKey(i), pct(skillRight[i], skillTotal[i]));
        prefEditor.apply();
        try {
            JSONObject payload = new JSONObject();
            payload.put("recommended", LEVELS[rec]);
            payload.put("range", range);
            payload.put("questions", asked.size());
            payload.put("grammar", pct(skillRight[GRAMMAR], skillTotal[GRAMMAR]));
            payload.put("meaning", pct(skillRight[MEANING], skillTotal[MEANING]));
            payload.put("naturalness", pct(skillRight[NATURALNESS], skillTotal[NATURALNESS]));
            payload.put("listening", pct(skillRight[LISTENING], skillTotal[LISTENING]));
            analytics.track("placement_completed", 0, 0, -1, payload);
        } catch (Exception ignored) {
        }

        // The assessment names a suggested entry point. It is still not a paid
        // authorization source: activation remains a strict prerequisite for every paid plan.
        String assessmentPlan = rec == 0 ? "free" : (rec <= 2 ? "silver" : "gold");
        boolean activated = ActivationManager.isActivated(this);
        String paidPlan = activated ? EntitlementManager.currentPlan(this) : "";
        // True only when activated and the current plan already covers the suggestion. "gold"
        // covers every suggestion, "silver" covers "free" and "silver", and "free" covers only
        // "free". For example, a gold suggestion with a silver plan gives false, so the gold
        // recommendation text is shown.
        boolean continueSuggestedPlan = activated && (
                "gold".equals(paidPlan)
                        || ("free".equals(assessmentPlan)
                        && ("free".equals(paidPlan) || "silver".equals(paidPlan)))
                        || ("silver".equals(assessmentPlan)
                        && "silver".equals(paidPlan)));
        String planRecommendation = continueSuggestedPlan
                ? "فعلاً همین پلن رو ادامه بده."
                : ("free".equals(assessmentPlan)
                ? "پیشنهاد ما: فعال‌سازی ۵۰۰ جمله."
                : "silver".equals(assessmentPlan)
                ? "پیشنهاد ما: پلن نقره‌ای، ۴٬۰۰۰ جمله."
                : "پیشنهاد ما: پلن طلایی، ۱۱٬۰۰۰ جمله.");

        Dialog dialog = new Dialog(this);
        ScrollView resultScroll = new ScrollView(this);
        resultScroll.setFillViewport(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(18), dp(12), dp(18), dp(12));
        content.setBackground(panel(Color.rgb(4, 45, 96), CYAN, 22));
        resultScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        TextView title = text("نتیجه تعیین سطح شما", 21, GOLD);
        title.setTypeface(faFont, Typeface.BOLD);
        content.addView(title, new LinearLayout.LayoutParams(-1, dp(40)));
        TextView body = text("شما در سطح " + range + " هستید.\n"
                + result.toString().trim()
                + (strongest.length() > 0 ? "\nنقطه قوت: «" + strongest + "»" : "")
                + "\n" + planRecommendation, 16, Color.WHITE);
        body.setTypeface(faFont);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setGravity(Gravity.CENTER);
        body.setSingleLine(false);
        body.setEllipsize(null);
        body.setLineSpacing(dp(1), 1.03f);
        body.setPadding(dp(5), 0, dp(5), 0);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // A vertical result panel with full-width buttons. All three choices are
        // always present; the whole panel may scroll on very short screens.
        Button primary = action(
                continueSuggestedPlan ? "ادامه یادگیری"
                        : ("free".equals(assessmentPlan) ? "فعال‌سازی ۵۰۰ جمله"
                        : ("silver".equals(assessmentPlan) ? "فعال‌سازی ۴٬۰۰۰ جمله" : "فعال‌سازی ۱۱٬۰۰۰ جمله")),
                GREEN);
        LinearLayout.LayoutParams primaryLp = new LinearLayout.LayoutParams(-1, dp(48));
        primaryLp.setMargins(0, dp(8), 0, 0);
        content.addView(primary, primaryLp);
        Button keepFree = action("فعلاً از پایه شروع می‌کنم", Color.rgb(17, 105, 144));
        LinearLayout.LayoutParams keepFreeLp = new LinearLayout.LayoutParams(-1, dp(48));
        keepFreeLp.setMargins(0, dp(5), 0, 0);
        content.addView(keepFree, keepFreeLp);
        Button close = action("بستن", Color.rgb(50, 67, 87));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(-1, dp(44));
        closeLp.setMargins(0, dp(5), 0, 0);
        content.addView(close, closeLp);
        final String finalPlan = assessmentPlan;
        // Either continues learning at the recommended level, or sends the user to activation
        // (when not activated) or to the plans screen. Both of those routes end this screen.
        primary.setOnClickListener(v -> {
            dialog.dismiss();
            if (continueSuggestedPlan) {
                saveChosenStart(rec, false);
                showAssessmentNotice("ادامه یادگیری", "از بخش «سطح‌ها» درس‌های مناسب رو انتخاب کن.", true);
                return;
            }
            Intent intent;
            if (!activated) {
                intent = new Intent(this, ActivationActivity.class);
                // The extra tells the activation screen whether to open in free mode or plans
                // mode, depending on the suggested tier.
                intent.putExtra("v8_entry_mode", "free".equals(finalPlan)
                        ? "free" : "plans");
            } else {
                intent = new Intent(this, PlansActivity.class);
                intent.putExtra("e11_focus_plan", "gold".equals(finalPlan)
                        ? "gold" : "compare");
            }
            startActivity(intent);
            finish();
        });
        keepFree.setOnClickListener(v -> {
            // Records level 0 as the chosen start whatever the result was. The notice then
            // finishes the activity once it is dismissed.
            saveChosenStart(0, false);
            dialog.dismiss();
            showAssessmentNotice("شروع از پایه", "از بخش «سطح‌ها» یادگیری رو از A1 شروع کن.", true);
        });
        close.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        // Back or an outside tap ends the test like close, so the last answer is never sent again.
        dialog.setOnCancelListener(d -> finish());
        dialog.setContentView(resultScroll);
        dialog.show();
        Window resultWindow = dialog.getWindow();
        if (resultWindow != null) {
            resultWindow.setBackgroundDrawableResource(android.R.color.transparent);
            // The width comes from FixedTabletViewport at 92% and the height wraps the content.
            // This runs after show(), once the dialog window exists.
            resultWindow.setLayout(FixedTabletViewport.dialogWidth(this, 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Shows a small dialog with a title, a message and one button. It returns early if the
     * activity is finishing or destroyed, since a dialog cannot be attached then. With
     * finishAfterOk, any dismissal, including back or an outside tap (cancel goes through
     * dismiss), also finishes the activity.
     */
    void showAssessmentNotice(String title, String message, boolean finishAfterOk) {
        // Styled in-app card instead of a bare native AlertDialog.
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = new Dialog(this);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(16), dp(20), dp(18));
        card.setBackground(panel(Color.rgb(4, 45, 96), CYAN, 22));

        TextView heading = text(title, 21, GOLD);
        heading.setTypeface(faFont, Typeface.BOLD);
        card.addView(heading, new LinearLayout.LayoutParams(-1, dp(48)));

        TextView body = text(message, 16, Color.WHITE);
        body.setTypeface(faFont);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setSingleLine(false);
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(6), dp(8), dp(6), dp(10));
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));

        Button ok = action("متوجه شدم", Color.rgb(7, 83, 154));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(-1, dp(50));
        okParams.setMargins(0, dp(8), 0, 0);
        card.addView(ok, okParams);
        ok.setOnClickListener(v -> dialog.dismiss());
        if (finishAfterOk) dialog.setOnDismissListener(d -> finish());

        dialog.setContentView(card);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.55f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(FixedTabletViewport.dialogWidth(this, 0.90f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Stores the chosen start level in two preference files: as a label under "assessment" and as
     * an index under "learning". The level must be 0..5 because it indexes LEVELS.
     */
    void saveChosenStart(int level, boolean showMessage) {
        getSharedPreferences("assessment", MODE_PRIVATE).edit().putString("chosen_start", LEVELS[level]).apply();
        getSharedPreferences("learning", MODE_PRIVATE).edit().putInt("placement_level_index", level).apply();
    }

    /**
     * Rewrites each decimal digit of n as the character at the same offset in map. For example, 15
     * uses map positions 1 and 5.
     */
    String persian(int n) {
        String latin = String.valueOf(n);
        String map = "۰۱۲۳۴۵۶۷۸۹";
        String result = "";
        for (char c : latin.toCharArray()) result += map.charAt(c - '0');
        return result;
    }

    /**
     * Fills the pool with six questions per level, from level 0 to level 5. findUnused takes the
     * earliest unused match, so the order within each level decides which question is asked first
     * for a given level and skill.
     */
    void buildBank() {
        // A1
        bank.add(new Q(0, GRAMMAR, "My sister ___ a student.", "خواهر من دانش‌آموز است.", new String[]{"am", "is", "are", "be"}, 1));
        bank.add(new Q(0, GRAMMAR, "Where ___ you live?", "کجا زندگی می‌کنی؟", new String[]{"do", "does", "are", "is"}, 0));
        bank.add(new Q(0, MEANING, "I’m on my way.", "نزدیک‌ترین معنی را انتخاب کنید.", new String[]{"I’m coming now.", "I’m staying here.", "I’m going to sleep.", "I’m already home."}, 0));
        bank.add(new Q(0, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین جمله را انتخاب کنید.", new String[]{"Can you help me?", "Can you to help me?", "You can help me are?", "Can help you me?"}, 0));
        bank.add(new Q(0, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "I’ll call you later.", new String[]{"I’ll phone you later.", "I called you yesterday.", "Please call me now.", "I can’t use the phone."}, 0));
        bank.add(new Q(0, MEANING, "I’m a little tired.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"I need some rest.", "I’m very angry.", "I’m very hungry.", "I’m ready to run."}, 0));

        // A2
        bank.add(new Q(1, GRAMMAR, "We ___ to the museum last Saturday.", "شنبه گذشته به موزه رفتیم.", new String[]{"go", "went", "have go", "going"}, 1));
        bank.add(new Q(1, GRAMMAR, "I’ve lived here ___ 2023.", "از سال ۲۰۲۳ اینجا زندگی کرده‌ام.", new String[]{"for", "since", "from", "during"}, 1));
        bank.add(new Q(1, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین جمله را انتخاب کنید.", new String[]{"I’m interested in photography.", "I’m interested on photography.", "I interest in photography.", "I’m interesting in photography."}, 0));
        bank.add(new Q(1, MEANING, "Could you give me a minute?", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"Please wait briefly.", "Tell me the exact time.", "Give me your phone.", "Come back tomorrow."}, 0));
        bank.add(new Q(1, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "I forgot to bring it with me.", new String[]{"I left it behind by mistake.", "I decided not to buy it.", "I gave it to someone.", "I brought two of them."}, 0));
        bank.add(new Q(1, GRAMMAR, "If you’re tired, you ___ go to bed early.", "اگر خسته‌ای بهتر است زود بخوابی.", new String[]{"should", "would", "have", "did"}, 0));

        // B1
        bank.add(new Q(2, GRAMMAR, "If it ___ tomorrow, we’ll stay home.", "اگر فردا باران ببارد، خانه می‌مانیم.", new String[]{"rains", "will rain", "rained", "would rain"}, 0));
        bank.add(new Q(2, MEANING, "She turned down the offer.", "معنی جمله را انتخاب کنید.", new String[]{"She accepted it.", "She rejected it.", "She changed it.", "She delayed it."}, 1));
        bank.add(new Q(2, GRAMMAR, "I wish I ___ more free time.", "کاش وقت آزاد بیشتری داشتم.", new String[]{"have", "had", "will have", "would had"}, 1));
        bank.add(new Q(2, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین جمله را انتخاب کنید.", new String[]{"I’m not sure what you mean.", "I’m not sure what do you mean.", "I not sure what you mean.", "I’m no sure what you mean."}, 0));
        bank.add(new Q(2, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "It took me a while to get used to it.", new String[]{"I needed time to become comfortable with it.", "I stopped using it immediately.", "I understood it before trying it.", "I replaced it after one day."}, 0));
        bank.add(new Q(2, MEANING, "I can’t make up my mind.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"I can’t decide.", "I can’t remember.", "I can’t hear you.", "I can’t afford it."}, 0));

        // B2
        bank.add(new Q(3, GRAMMAR, "By the time we arrived, the film ___ .", "تا وقتی رسیدیم، فیلم شروع شده بود.", new String[]{"starts", "has started", "had started", "was start"}, 2));
        bank.add(new Q(3, GRAMMAR, "Despite ___ tired, she finished the report.", "با وجود خستگی، گزارش را تمام کرد.", new String[]{"be", "being", "she was", "to be"}, 1));
        bank.add(new Q(3, MEANING, "His explanation was plausible.", "plausible نزدیک‌تر است به:", new String[]{"believable", "confusing", "unnecessary", "funny"}, 0));
        bank.add(new Q(3, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین گزینه را انتخاب کنید.", new String[]{"I’d rather you told me the truth.", "I’d rather you tell me the truth yesterday.", "I rather you told me the truth.", "I’d rather you to tell me the truth."}, 0));
        bank.add(new Q(3, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "We ended up taking a different route.", new String[]{"We finally used another route.", "We planned the route months ago.", "We refused to travel.", "We arrived by the usual route."}, 0));
        bank.add(new Q(3, MEANING, "The meeting was put off until Friday.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"It was postponed.", "It was shortened.", "It was cancelled forever.", "It was moved to an earlier day."}, 0));

        // C1
        bank.add(new Q(4, GRAMMAR, "Hardly ___ the meeting started when the fire alarm went off.", "گزینه درست را انتخاب کنید.", new String[]{"had", "has", "did", "was"}, 0));
        bank.add(new Q(4, MEANING, "The new evidence calls his account into question.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"confirms his story", "makes his story doubtful", "explains his story", "publishes his story"}, 1));
        bank.add(new Q(4, MEANING, "Her comments were taken out of context.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"quoted without the surrounding meaning", "translated accurately", "completely ignored", "formally withdrawn"}, 0));
        bank.add(new Q(4, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین جمله را انتخاب کنید.", new String[]{"Had I known, I would have called you.", "Had I knew, I would call you yesterday.", "If I had knew, I would have call you.", "Had I know, I had called you."}, 0));
        bank.add(new Q(4, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "I don’t want to jump to conclusions.", new String[]{"I don’t want to decide before having enough evidence.", "I want to finish this as quickly as possible.", "I don’t want to discuss the conclusion.", "I have already made a final decision."}, 0));
        bank.add(new Q(4, MEANING, "That explanation doesn’t quite add up.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"It doesn’t seem logically consistent.", "It is too mathematically difficult.", "It is completely proven.", "It contains too many numbers."}, 0));

        // C2
        bank.add(new Q(5, MEANING, "The committee’s response was deliberately equivocal.", "equivocal نزدیک‌تر است به:", new String[]{"clear and decisive", "ambiguous", "enthusiastic", "irrelevant"}, 1));
        bank.add(new Q(5, MEANING, "His apology did little to allay their concerns.", "allay نزدیک‌تر است به:", new String[]{"increase", "hide", "reduce", "justify"}, 2));
        bank.add(new Q(5, NATURALNESS, "Choose the most natural sentence.", "طبیعی‌ترین گزینه را انتخاب کنید.", new String[]{"The findings bear out our initial hypothesis.", "The findings carry out our initial hypothesis.", "The findings bring out our initial hypothesis.", "The findings take out our initial hypothesis."}, 0));
        bank.add(new Q(5, GRAMMAR, "Were it not for her support, the project ___ long ago.", "گزینه درست را انتخاب کنید.", new String[]{"would have failed", "will have failed", "had failed", "would fail yesterday"}, 0));
        bank.add(new Q(5, LISTENING, "Listening", "جمله را گوش کنید و نزدیک‌ترین معنی را انتخاب کنید.", "His remarks were intended to defuse the situation.", new String[]{"They were meant to reduce tension.", "They were meant to create a dispute.", "They were intended to end the meeting immediately.", "They were designed to avoid answering anything."}, 0));
        bank.add(new Q(5, MEANING, "The distinction is subtle but consequential.", "معنی نزدیک‌تر را انتخاب کنید.", new String[]{"The difference is small but important.", "The difference is obvious and harmless.", "The difference is temporary and accidental.", "There is no meaningful difference."}, 0));
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine with the activity. tts is null-checked in case onCreate did
        // not reach its creation.
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }
}
