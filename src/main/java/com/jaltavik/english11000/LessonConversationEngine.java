/*
 * Runs a scripted speaking exercise in which the engine says prompt sentences from one of three
 * fixed lesson scripts, and the learner's recognized speech is scored against the expected answer
 * sentence. The caller constructs the engine with the lesson lines and then calls begin or
 * restore; after that, respond advances the script. Each answer returns a Decision that holds the
 * next prompt, the outcome and the scoring flags. Every method reads and updates one shared
 * cursor, stepIndex, along with per-turn counters for failures and help, whole-session tallies,
 * and two per-sentence bit sets. snapshot and restore turn that state into a colon-separated
 * checkpoint string and read it back.
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Scripted conversation practice that plays the lines of a fixed 50-sentence lesson
 * and scores the learner's spoken answers.
 */
public final class LessonConversationEngine {

    /**
     * One scripted turn. scene indexes the lesson's scene-name array. prompts lists the 1-based
     * sentence ids the engine says, joined with spaces. expected is the 1-based id of the model
     * answer. intent is the key that selects the help text and the scoring rules.
     */
    private static final class Step {
        final int scene; final int[] prompts; final int expected; final String intent;
        Step(int s, int[] p, int e, String i) { scene = s; prompts = p; expected = e; intent = i; }
    }

    /**
     * Set by respond. ACCEPTED means the answer was not an echo and scored at least 60.
     * INAPPROPRIATE_ECHO and UNRELATED are failed answers that keep the same turn. UNCERTAIN
     * covers silence or a request to repeat. STOPPED is a quit request. SKIPPED means a second
     * failure moved the script on without credit.
     */
    public enum Outcome { ACCEPTED, INAPPROPRIATE_ECHO, UNRELATED, UNCERTAIN, STOPPED, SKIPPED }

    /**
     * Immutable result of one call to respond. The shorter constructors fill defaults and chain
     * into the full one, so callers only pass what differs.
     */
    public static final class Decision {
        /**
         * Text the engine should say next: the next prompt, the same prompt again, a repeat
         * request, or empty when paused, stopped or finished.
         */
        public final String reply;
        /**
         * On an accepted turn, this holds the engine's own reply to a counter-question from the
         * learner, while reply carries the next prompt; otherwise it is empty.
         */
        public final String preface;
        public final String intent;
        public final boolean understood;
        public final boolean finished;
        public final boolean paused;
        public final int matchScore;
        /**
         * 1-based id of the expected answer sentence for the turn just judged, or 0 when the input
         * was silence, a repeat request or a stop.
         */
        public final int lessonSentenceId;
        public final Outcome outcome;
        public final boolean independent;
        public final boolean assisted;
        public final boolean repaired;
        /**
         * Value of failuresForTurn after this turn; it is reset to 0 on accepted and skipped
         * turns.
         */
        public final int failures;

        /**
         * Defaults paused to false.
         */
        Decision(String reply, boolean understood, boolean finished, int matchScore, int lessonSentenceId) {
            this(reply, understood, finished, false, matchScore, lessonSentenceId);
        }

        /**
         * Defaults the preface to an empty string.
         */
        Decision(String reply, boolean understood, boolean finished, boolean paused, int matchScore, int lessonSentenceId) {
            this(reply, understood, finished, paused, matchScore, lessonSentenceId, "");
        }

        /**
         * Derives the outcome from understood (ACCEPTED or UNCERTAIN), leaves the three turn-type
         * flags false and failures at 0, and sets the intent to an empty string.
         */
        Decision(String reply, boolean understood, boolean finished, boolean paused, int matchScore, int lessonSentenceId, String preface) {
            this(reply, understood, finished, paused, matchScore, lessonSentenceId, preface,
                    understood ? Outcome.ACCEPTED : Outcome.UNCERTAIN, false, false, false, 0, "");
        }

        Decision(String reply, boolean understood, boolean finished, boolean paused, int matchScore,
                 int lessonSentenceId, String preface, Outcome outcome, boolean independent, boolean assisted,
                 boolean repaired, int failures, String intent) {
            this.reply = reply;
            // A null preface is stored as an empty string, so readers never need a null check.
            this.preface = preface == null ? "" : preface;
            this.intent = intent;
            this.understood = understood;
            this.finished = finished;
            this.paused = paused;
            this.matchScore = matchScore;
            this.lessonSentenceId = lessonSentenceId;
            this.outcome = outcome;
            this.independent = independent;
            this.assisted = assisted;
            this.repaired = repaired;
            this.failures = failures;
        }
    }

    /**
     * Scene titles for lesson one, indexed by Step.scene; the five entries match scenes 0 to 4 in
     * STEPS.
     */
    private static final String[] SCENE_NAMES = {
            "آشنایی صبحگاهی",
            "گفت‌وگو در یک موقعیت تازه",
            "آشنایی با دوستان",
            "احوالپرسی دوباره",
            "خداحافظی"
    };

    /**
     * Lesson one script, in order. When expected equals the only prompt id, as in the greet step
     * at sentence 4, the model answer is the same sentence said back.
     */
    private static final Step[] STEPS = {
            new Step(0, new int[]{1}, 2, "greet"),
            new Step(0, new int[]{3, 6}, 7, "feeling"),
            new Step(0, new int[]{10}, 11, "name"),
            new Step(0, new int[]{9, 12}, 13, "origin"),
            new Step(0, new int[]{14}, 15, "yes"),
            new Step(1, new int[]{4}, 4, "greet"),
            new Step(1, new int[]{7, 8}, 7, "feeling"),
            new Step(1, new int[]{16}, 17, "yes"),
            new Step(1, new int[]{18}, 19, "location"),
            new Step(1, new int[]{20}, 21, "work"),
            new Step(1, new int[]{22}, 23, "work_place"),
            new Step(1, new int[]{24}, 25, "purpose"),
            new Step(1, new int[]{26}, 27, "acquaintances"),
            new Step(2, new int[]{5}, 5, "greet"),
            new Step(2, new int[]{28}, 29, "meet_name"),
            new Step(2, new int[]{30}, 31, "work_together"),
            new Step(2, new int[]{32}, 33, "origin_local"),
            new Step(2, new int[]{34}, 35, "thanks"),
            new Step(3, new int[]{36}, 37, "feeling"),
            new Step(3, new int[]{38}, 39, "feeling"),
            new Step(3, new int[]{40}, 41, "feeling"),
            new Step(3, new int[]{42}, 43, "good_to_see"),
            new Step(4, new int[]{44}, 44, "farewell"),
            new Step(4, new int[]{45}, 46, "then"),
            new Step(4, new int[]{47}, 48, "farewell"),
            new Step(4, new int[]{49}, 50, "too")
    };

    /**
     * Scene titles for lesson two, indexed by scenes 0 to 3 of LESSON_TWO_STEPS.
     */
    private static final String[] SCENE_NAMES_TWO = {
            "سلام و ادب", "درخواست‌های ساده", "کمک و پاسخ", "پایان گفتگو"
    };

    /**
     * Lesson two script. Several steps share one expected sentence, such as id 3 for each
     * l2_reassure step, so practiced can mark the same sentence more than once.
     */
    private static final Step[] LESSON_TWO_STEPS = {
            new Step(0, new int[]{2}, 3, "l2_reassure"), new Step(0, new int[]{7}, 4, "l2_thanks"),
            new Step(0, new int[]{8}, 5, "l2_thanks"), new Step(0, new int[]{9}, 10, "l2_offer_help"),
            new Step(0, new int[]{4}, 6, "l2_welcome"), new Step(0, new int[]{11}, 12, "l2_agree"),
            new Step(1, new int[]{13}, 14, "l2_yes_can"), new Step(1, new int[]{17}, 18, "l2_speak_slow"),
            new Step(1, new int[]{19}, 20, "l2_wait_here"), new Step(1, new int[]{21}, 22, "l2_agree"),
            new Step(1, new int[]{25}, 26, "l2_thanks_help"), new Step(1, new int[]{37}, 38, "l2_accept_help"),
            new Step(2, new int[]{30}, 3, "l2_reassure"), new Step(2, new int[]{31}, 32, "l2_seat_free"),
            new Step(2, new int[]{44}, 45, "l2_approve"), new Step(2, new int[]{28}, 29, "l2_reassure"),
            new Step(2, new int[]{43}, 14, "l2_yes_can"), new Step(3, new int[]{46}, 3, "l2_reassure"),
            new Step(3, new int[]{48}, 4, "l2_thanks"), new Step(3, new int[]{50}, 4, "l2_farewell_reply")
    };

    /**
     * Scene titles for lesson three, indexed by scenes 0 to 3 of LESSON_THREE_STEPS.
     */
    private static final String[] SCENE_NAMES_THREE = {
            "کار و تحصیل", "زندگی و علایق", "برنامه روزانه", "جمع‌بندی"
    };

    /**
     * Lesson three script. Its prompts do not follow sentence order; for example, id 33 is asked
     * first and id 1 comes in scene 2.
     */
    private static final Step[] LESSON_THREE_STEPS = {
            new Step(0, new int[]{33}, 34, "l3_work_study"), new Step(0, new int[]{27}, 28, "l3_languages"),
            new Step(0, new int[]{35}, 36, "l3_work_time"), new Step(1, new int[]{29}, 30, "l3_free_time"),
            new Step(1, new int[]{31}, 32, "l3_hobbies"), new Step(1, new int[]{37}, 38, "l3_nearby"),
            new Step(1, new int[]{25}, 26, "l3_age"), new Step(2, new int[]{39}, 40, "l3_busy"),
            new Step(2, new int[]{1}, 2, "l3_work_study"), new Step(2, new int[]{6}, 7, "l3_household"),
            new Step(2, new int[]{8}, 9, "l3_family"), new Step(2, new int[]{11}, 12, "l3_transport"),
            new Step(2, new int[]{13}, 14, "l3_routine"), new Step(3, new int[]{15}, 16, "l3_home_activity"),
            new Step(3, new int[]{22}, 23, "l3_feeling"), new Step(3, new int[]{45}, 46, "l3_practice")
    };

    /**
     * Chooses the step table, the scene names, the match rules and the checks in available.
     */
    private final int lessonNumber;
    private final Step[] steps;
    private final String[] sceneNames;
    /**
     * Private copy of the lesson lines; step ids index into it as id - 1.
     */
    private final List<String> lesson;
    private final Random random;
    /**
     * Per-sentence flag that is set when a sentence has been heard as a prompt or reached as an
     * accepted answer; it is indexed by id - 1.
     */
    private final boolean[] covered = new boolean[VoicePackPolicy.SENTENCES_PER_LESSON];
    /**
     * Per-sentence flag that is set only when the learner's answer for that sentence was accepted;
     * skipped turns leave it unset.
     */
    private final boolean[] practiced = new boolean[VoicePackPolicy.SENTENCES_PER_LESSON];
    /**
     * stepIndex is the cursor into steps and equals steps.length once finished. attempts counts
     * scored answers, excluding silence, repeat requests and stops. understood counts accepted
     * answers.
     */
    private int stepIndex = 0, attempts = 0, understood = 0, points = 0;
    /**
     * unclearInRow counts consecutive silences or repeat requests and is capped at 3.
     * completedSteps counts accepted plus skipped turns, so it moves in step with stepIndex.
     */
    private int unclearInRow = 0, completedSteps = 0;
    /**
     * helpForTurn is the highest help detail level (0 to 3) used on the current turn.
     * failuresForTurn counts failed answers on it; both reset whenever the turn ends.
     */
    private int helpForTurn = 0, failuresForTurn = 0;
    /**
     * Each accepted turn adds to exactly one of these three counters, so their sum equals
     * understood for a session run from its start.
     */
    private int independentTurns = 0, assistedTurns = 0, repairedTurns = 0;
    private boolean started = false, finished = false;

    public LessonConversationEngine(List<String> lessonLines, Random random) {
        this(1, lessonLines, random);
    }

    /**
     * Any lesson number other than 2 or 3 falls back to the lesson one tables, but available then
     * returns false, so begin refuses to run.
     */
    public LessonConversationEngine(int lessonNumber, List<String> lessonLines, Random random) {
        this.lessonNumber = lessonNumber;
        steps = lessonNumber == 3 ? LESSON_THREE_STEPS : lessonNumber == 2 ? LESSON_TWO_STEPS : STEPS;
        sceneNames = lessonNumber == 3 ? SCENE_NAMES_THREE : lessonNumber == 2 ? SCENE_NAMES_TWO : SCENE_NAMES;
        lesson = new ArrayList<String>(lessonLines);
        this.random = random == null ? new Random() : random;
    }

    /**
     * Verifies that the supplied lines are the corpus the step tables were written for. It
     * requires the exact line count and exact text at a few fixed positions, because the prompt
     * and expected ids would otherwise point at the wrong sentences.
     */
    public boolean available() {
        if (lesson.size() != VoicePackPolicy.SENTENCES_PER_LESSON) return false;
        if (lessonNumber == 3) return "I’m a student.".equals(lesson.get(0))
                && "Do you work or study?".equals(lesson.get(32))
                && "I practice every day.".equals(lesson.get(45))
                && "That’s a little about me.".equals(lesson.get(49));
        if (lessonNumber == 2) return "Excuse me.".equals(lesson.get(0)) && "Can you help me?".equals(lesson.get(8))
                && "Can I help you?".equals(lesson.get(36)) && "Have a good one.".equals(lesson.get(49));
        // Only the lesson one check for sentence 10 turns curly quotes into straight ones first;
        // the other comparisons need the exact characters shown.
        return lessonNumber == 1 && "Hi!".equals(lesson.get(0)) && "How are you?".equals(lesson.get(5))
                && "What's your name?".equals(normalizeApostrophe(lesson.get(9)))
                && "Have a good day.".equals(lesson.get(48));
    }

    /**
     * Marks the session as started and returns the first prompt, which also marks those prompt
     * sentences as covered. Throws if the corpus check fails.
     */
    public String begin() {
        if (!available()) throw new IllegalStateException("Talk lesson corpus mismatch");
        started = true;
        return activateStep();
    }

    /**
     * Returns an empty string when the session is not running. restore rejects an empty string, so
     * a finished session cannot be checkpointed.
     */
    public String snapshot() {
        if (!started || finished) return "";
        // Packs each boolean array into a long, one bit per sentence, with sentence id n at bit n
        // - 1. Lesson 1 with sentences 1 and 3 covered gives c = 5, written as hex "5".
        long c = 0L, p = 0L;
        for (int i = 0; i < VoicePackPolicy.SENTENCES_PER_LESSON; i++) {
            if (covered[i]) c |= 1L << i;
            if (practiced[i]) p |= 1L << i;
        }
        // Produces 14 colon-separated fields: version, corpus signature, stepIndex, attempts,
        // understood, points, unclearInRow, completedSteps, the two hex masks joined by a comma,
        // failures, help, independent, assisted and repaired. restore checks this exact count.
        return "v3:" + lessonSignature() + ":" + stepIndex + ":" + attempts + ":" + understood + ":" + points + ":" + unclearInRow + ":" + completedSteps
                + ":" + Long.toHexString(c) + "," + Long.toHexString(p)
                + ":" + failuresForTurn + ":" + helpForTurn + ":" + independentTurns + ":"
                + assistedTurns + ":" + repairedTurns;
    }

    /** Returns false instead of crashing if an unknown or malformed checkpoint is encountered. */
    public boolean restore(String saved) {
        // Requires a matching corpus first, since the stored masks and step index mean nothing
        // against different lines.
        if (!available() || saved == null || saved.isEmpty()) return false;
        try {
            String[] p = saved.split(":");
            // The older 9-field form stops after the masks field; the five turn-quality fields
            // that follow in v3 are filled with defaults further down.
            boolean oldFormat = p.length == 9 && "v2".equals(p[0]);
            boolean v3 = p.length == 14 && "v3".equals(p[0]);
            // The signature in field 1 must equal the hash of the current lines, so a checkpoint
            // saved against different text is refused.
            if ((!oldFormat && !v3) || !lessonSignature().equals(p[1])) return false;
            int si = Integer.parseInt(p[2]), at = Integer.parseInt(p[3]), un = Integer.parseInt(p[4]);
            int pts = Integer.parseInt(p[5]), unclear = Integer.parseInt(p[6]), completed = Integer.parseInt(p[7]);
            // The limit of -1 keeps empty parts, so a malformed "5," still yields two parts and
            // then fails in the hex parse instead of slipping through.
            String[] ma = p[8].split(",", -1);
            if (ma.length != 2) return false;
            // Parsed as unsigned so the masks round-trip with Long.toHexString, which writes a
            // long as unsigned hex.
            long c = Long.parseUnsignedLong(ma[0], 16), pr = Long.parseUnsignedLong(ma[1], 16);
            // Rejects values that respond could never produce. completed must equal stepIndex
            // because both increase together, at most at most attempts accepted answers can exist,
            // unclearInRow is capped at 3, and no mask bit may lie at or above the sentence count.
            if (si < 0 || si >= steps.length || completed != si || at < 0 || un < 0 || un > at
                    || pts < 0 || unclear < 0 || unclear > 3 || c >>> VoicePackPolicy.SENTENCES_PER_LESSON != 0 || pr >>> VoicePackPolicy.SENTENCES_PER_LESSON != 0)
                return false;
            int failures = v3 ? Integer.parseInt(p[9]) : 0;
            int help = v3 ? Integer.parseInt(p[10]) : 0;
            // For v2 checkpoints, every accepted turn is counted as independent, since that format
            // has no per-kind breakdown.
            int independent = v3 ? Integer.parseInt(p[11]) : un;
            int assisted = v3 ? Integer.parseInt(p[12]) : 0;
            int repaired = v3 ? Integer.parseInt(p[13]) : 0;
            // These bounds mirror the caps used in respond (20) and noteHelpUsed (3). The three
            // turn kinds together cannot exceed understood.
            if (failures < 0 || failures > 20 || help < 0 || help > 3 || independent < 0
                    || assisted < 0 || repaired < 0 || independent + assisted + repaired > un) return false;
            // Fields are written only after every check has passed, so a rejected checkpoint
            // leaves the engine state unchanged.
            for (int i = 0; i < VoicePackPolicy.SENTENCES_PER_LESSON; i++) {
                covered[i] = (c & (1L << i)) != 0;
                practiced[i] = (pr & (1L << i)) != 0;
            }
            stepIndex = si; attempts = at; understood = un; points = pts; unclearInRow = unclear;
            completedSteps = completed; failuresForTurn = failures; helpForTurn = help;
            independentTurns = independent; assistedTurns = assisted; repairedTurns = repaired;
            started = true; finished = false;
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Hash of all lines joined by newlines, written in hex. It ties a checkpoint to the exact
     * corpus text and never contains a colon, so it survives the split in restore.
     */
    private String lessonSignature() {
        return Integer.toHexString(String.join("\n", lesson).hashCode());
    }

    /**
     * Rebuilds the current prompt text the same way activateStep does, but without marking
     * sentences as covered, so it can be called again to repeat a prompt.
     */
    public String currentPrompt() {
        if (!started || finished) return "";
        StringBuilder text = new StringBuilder();
        for (int id : steps[stepIndex].prompts) {
            if (text.length() > 0) text.append(' ');
            text.append(lesson.get(id - 1));
        }
        return text.toString();
    }

    public boolean isStarted() { return started; }
    public boolean isFinished() { return finished; }
    public int attempts() { return attempts; }
    public int understood() { return understood; }
    public int points() { return points; }
    public int completedSteps() { return completedSteps; }
    public int expectedConversationTurns() { return steps.length; }
    public int independentTurns() { return independentTurns; }
    public int assistedTurns() { return assistedTurns; }
    public int repairedTurns() { return repairedTurns; }
    public int failuresOnCurrentTurn() { return failuresForTurn; }

    /**
     * Clamped so the method still answers after the last step, when stepIndex equals steps.length.
     */
    public String currentIntent() {
        return steps[Math.min(stepIndex, steps.length - 1)].intent;
    }

    /**
     * Keeps the highest level seen on this turn, clamped to 0..3. noteHelpUsed(5) followed by
     * noteHelpUsed(1) leaves 3. Any value above 0 makes the next accepted answer count as
     * assisted.
     */
    public void noteHelpUsed(int detailLevel) {
        helpForTurn = Math.max(helpForTurn, Math.min(3, Math.max(0, detailLevel)));
    }

    /**
     * Text of the model answer for the current turn, or empty when no session is running.
     */
    public String fullExampleForCurrentStep() {
        return started && !finished ? lesson.get(currentAnswerSentenceId() - 1) : "";
    }

    /**
     * Clamped the same way as currentIntent, so it is valid after the session finishes.
     */
    public int currentAnswerSentenceId() {
        return steps[Math.min(stepIndex, steps.length - 1)].expected;
    }

    /** Zero-based index of the current scene. */
    public int sceneIndex() { return steps[Math.min(stepIndex, steps.length - 1)].scene; }

    public int sceneCount() { return sceneNames.length; }

    /** Hint for the current turn; a detail level of 2 or more gives an English answer pattern. */
    public String helpForCurrentStep(int detailLevel) {
        // Lessons two and three have their own intent tables. Lesson one falls through to the
        // switch below. Any intent missing from a table gets the generic default.
        if (!started || finished) return "";
        Step step = steps[stepIndex];
        boolean detail = detailLevel >= 2;
        if (lessonNumber == 3) return lessonThreeHelp(step.intent, detail);
        if (lessonNumber == 2) return lessonTwoHelp(step.intent, detail);
        switch (step.intent) {
            case "greet":
                return detail ? "Hi! / Hello!" : "به طرف مقابل سلام کن.";
            case "feeling":
            case "ask_feeling":
                if (step.intent.equals("ask_feeling")) return detail ? "How are you?" : "حال طرف مقابل رو بپرس.";
                return detail ? "I'm + adjective" : "بگو حالت چطوره؛ کوتاه هم می‌تونی جواب بدی.";
            case "name":
                return detail ? "My name is + name" : "اسمت رو بگو.";
            case "origin":
            case "origin_local":
                return detail ? "I'm from + place" : "نام شهر یا کشورت رو بگو.";
            case "yes":
                return detail ? (step.expected == 15 ? "Yes, I am. / No, I'm not." : "Yes, it is. / No, it isn't.") : "به سؤال بله یا نه جواب بده.";
            case "thanks": return detail ? "Thanks. / Thank you." : "از طرف مقابل تشکر کن.";
            case "location": return detail ? "I live in + place" : "بگو کجا زندگی می‌کنی.";
            case "work": return detail ? "I work in + place" : "\u062f\u0631\u0628\u0627\u0631\u0647\u0654 \u06a9\u0627\u0631 \u06cc\u0627 \u062f\u0631\u0633\u062a \u0628\u06af\u0648.";
            case "work_place": return detail ? "Yes, I do. / No, I don't." : "بگو اینجا کار می‌کنی یا نه.";
            case "purpose": return detail ? "I'm here for + reason" : "بگو برای چه کاری اینجایی.";
            case "acquaintances": return detail ? "I know + person" : "بگو اینجا کسی رو می‌شناسی یا نه.";
            case "meet_name": return detail ? "Nice to meet you." : "با دوست جدید سلام‌واحوالپرسی کن.";
            case "then": return detail ? "See you then." : "برای خداحافظی یک عبارت کوتاه بگو.";
            case "good_to_see": return detail ? "Good to see you too." : "از دیدن طرف مقابل ابراز خوشحالی کن.";
            case "farewell": return detail ? "See you later. / Bye!" : "برای خداحافظی یک عبارت کوتاه بگو.";
            case "work_together": return detail ? "We work together." : "بگو از کجا همدیگه رو می‌شناسید.";
            case "too": return detail ? "You too." : "برای او هم آرزوی خوبی کن.";
            default: return detail ? "I ..." : "کوتاه و مرتبط با سؤال جواب بده.";
        }
    }

    /**
     * Lesson three help text keyed by intent. detail chooses the English answer pattern over the
     * instruction text.
     */
    private static String lessonThreeHelp(String intent, boolean detail) {
        switch (intent) {
            case "l3_work_study": return detail ? "I work / I study" : "درباره کار یا تحصیلت بگو.";
            case "l3_languages": return detail ? "I speak + number + languages" : "بگو چه زبان‌هایی صحبت می‌کنی.";
            case "l3_work_time": return detail ? "I start at + time" : "ساعت شروع کار یا درست را بگو.";
            case "l3_free_time": return detail ? "I usually + activity" : "از وقت آزادت بگو.";
            case "l3_hobbies": return detail ? "I like + activity" : "از سرگرمی موردعلاقه‌ات بگو.";
            case "l3_nearby": return detail ? "Yes, I live close by / No" : "بگو نزدیک زندگی می‌کنی یا نه.";
            case "l3_age": return detail ? "I'm + age" : "سنت را بگو.";
            case "l3_busy": return detail ? "A little / Yes / No" : "بگو امروز سرت شلوغ هست یا نه.";
            case "l3_household": return detail ? "I live with / I live alone" : "درباره محل زندگی‌ات بگو.";
            case "l3_family": return detail ? "I have + family / I don't have" : "از خانواده‌ات بگو.";
            case "l3_transport": return detail ? "I take the bus / I drive" : "بگو چطور سر کار می‌روی.";
            case "l3_routine": return detail ? "I get up early / I go to bed late" : "از برنامه روزانه‌ات بگو.";
            case "l3_home_activity": return detail ? "I cook / I like reading" : "از کارهای موردعلاقه‌ات بگو.";
            case "l3_feeling": return detail ? "I'm tired / I'm happy" : "از حالت بگو.";
            case "l3_practice": return detail ? "I practice every day" : "درباره تمرین انگلیسی بگو.";
            default: return detail ? "I ..." : "از همین درس کوتاه جواب بده.";
        }
    }

    /**
     * Lesson two help text keyed by intent, with the same detail switch as lesson three.
     */
    private static String lessonTwoHelp(String intent, boolean detail) {
        switch (intent) {
            case "l2_reassure":
                return detail ? "No + problem" : "به طرف مقابل اطمینان بده.";
            case "l2_thanks_help":
            case "l2_thanks":
                return detail ? "Thank + you" : "از طرف مقابل تشکر کن.";
            case "l2_approve":
                return detail ? "Yes, that's + ..." : "بگو خوبه یا نه.";
            case "l2_seat_free":
                return detail ? "Yes, this seat is + ..." : "بگو این صندلی خالیه یا نه.";
            case "l2_offer_help":
                return detail ? "Sure, I can + verb" : "بگو می‌تونی کمک کنی.";
            case "l2_yes_can":
                return detail ? "Yes, I + can" : "بگو می‌تونی این کار رو انجام بدی.";
            case "l2_welcome":
                return detail ? "You're + welcome" : "در جواب تشکر چیزی بگو.";
            case "l2_speak_slow":
                return detail ? "I'll speak + slowly" : "بگو آهسته صحبت می‌کنی.";
            case "l2_wait_here":
                return detail ? "I'll wait + here" : "بگو همین‌جا منتظر می‌مونی.";
            case "l2_agree":
                return detail ? "Of + course" : "کوتاه موافقت کن.";
            case "l2_accept_help":
                return detail ? "Yes, that would be + ..." : "کمک را قبول کن، یا مؤدبانه رد کن.";
            case "l2_farewell_reply":
                return detail ? "Thank + you / You + too" : "در جواب آرزوی روز خوب تشکر کن.";
            default:
                return detail ? "Yes, ..." : "یک پاسخ کوتاه و مرتبط بده.";
        }
    }

    /** Title of the current scene. */
    public String sceneTitle() { return sceneNames[sceneIndex()]; }

    public int coveredSentenceCount() {
        int n = 0; for (boolean b : covered) if (b) n++; return n;
    }

    public int practicedSentenceCount() {
        int n = 0; for (boolean b : practiced) if (b) n++; return n;
    }

    /**
     * Ids outside 1..sentence count return false instead of indexing out of range.
     */
    public boolean hasCoveredSentence(int sentenceId) {
        return sentenceId >= 1 && sentenceId <= VoicePackPolicy.SENTENCES_PER_LESSON && covered[sentenceId - 1];
    }

    /**
     * Percentage of scored attempts that were accepted, rounded. For example, 3 accepted out of 4
     * attempts gives round(75.0) = 75; with no attempts it returns 0 to avoid dividing by zero.
     */
    public int communicationScore() {
        if (attempts <= 0) return 0;
        return Math.min(100, Math.round((understood * 100f) / attempts));
    }

    /**
     * Called whenever stepIndex moves. Past the last step it sets finished and returns an empty
     * string. Otherwise it joins the prompt sentences and marks each one as covered.
     */
    private String activateStep() {
        if (stepIndex >= steps.length) { finished = true; return ""; }
        Step step = steps[stepIndex];
        StringBuilder prompt = new StringBuilder();
        for (int id : step.prompts) {
            if (prompt.length() > 0) prompt.append(' ');
            prompt.append(lesson.get(id - 1));
            covered[id - 1] = true;
        }
        return prompt.toString();
    }

    /** True when the answer repeats the current question or starts like a question itself. */
    boolean isInappropriateEcho(String recognizedText) {
        // Echo detection applies only to a running session with a non-empty answer.
        if (!started || finished) return false;
        Step step = steps[stepIndex];
        String recognized = normalize(recognizedText);
        if (recognized.isEmpty()) return false;
        // For greetings, farewells and wishes, saying the prompt back is itself the right answer,
        // so repetition there is never an echo.
        if ("greet".equals(step.intent) || "farewell".equals(step.intent) || "then".equals(step.intent)
                || "good_to_see".equals(step.intent) || "too".equals(step.intent)
                || "l2_farewell_reply".equals(step.intent)) return false;
        // An answer equal to the whole prompt, after normalization, is an echo. For a two-sentence
        // prompt, both sentences must appear in order.
        if (recognized.equals(normalize(currentPrompt()))) return true;
        // Only prompt sentences that end in a question mark are checked for partial matches, and
        // they must match on word boundaries. With the prompt "How are you?", both "how are you"
        // and "fine how are you" count as echoes, while "fine and you" does not.
        for (int id : step.prompts) {
            String prompt = lesson.get(id - 1);
            if (prompt.trim().endsWith("?")) {
                String p = normalize(prompt);
                if (recognized.equals(p) || recognized.startsWith(p + " ")
                        || recognized.endsWith(" " + p) || recognized.contains(" " + p + " ")) {
                    return true;
                }
            }
        }
        // For this intent the expected answer is itself a question.
        if ("ask_feeling".equals(step.intent)) return false;
        // Any answer that opens with one of these question starters is treated as asking back
        // instead of answering.
        return recognized.startsWith("what ") || recognized.startsWith("where ") || recognized.startsWith("how ")
                || recognized.startsWith("are you ") || recognized.startsWith("do you ")
                || recognized.startsWith("is this ") || recognized.startsWith("who ")
                || recognized.startsWith("have you ");
    }

    /**
     * Scores one recognized answer and moves the script forward. Silence and stop requests do not
     * count as attempts. An accepted answer or a second failure ends the turn and returns the next
     * prompt. A first failure returns the same prompt with the running failure count.
     */
    public Decision respond(String recognizedText) {
        if (!started || finished) return new Decision("", false, true, 0, 0);
        String spoken = normalize(recognizedText);
        Step step = steps[stepIndex];
        // Silence and requests to repeat are not counted as attempts. The first asks the learner
        // to say it again, and any further one in a row pauses with an empty reply. The count stops
        // at 3, the most restore accepts.
        if (spoken.isEmpty() || spoken.equals("one more time please") || spoken.equals("sorry could you say that again")) {
            unclearInRow = Math.min(3, unclearInRow + 1);
            if (unclearInRow == 1) return new Decision("Sorry, could you say that again?", false, false,
                    false, 0, 0, "", Outcome.UNCERTAIN, false, false, false, failuresForTurn, step.intent);
            return new Decision("", false, false, true, 0, 0, "", Outcome.UNCERTAIN,
                    false, false, false, failuresForTurn, step.intent);
        }
        // Any real input ends a run of silences, so the next silence is again answered with a
        // request to repeat.
        unclearInRow = 0;
        // "bye" or "goodbye" pauses the session as STOPPED, except during the closing scene used
        // by the check: scene 3 for lesson two and scene 4 otherwise. There the word is scored as
        // a normal answer.
        if (spoken.equals("stop conversation") || ((spoken.equals("bye") || spoken.equals("goodbye"))
                && step.scene != (lessonNumber == 2 ? 3 : 4))) {
            return new Decision("", false, false, true, 0, 0, "", Outcome.STOPPED, false, false, false, failuresForTurn, step.intent);
        }

        attempts++;
        boolean echo = isInappropriateEcho(recognizedText);
        // An echo is given score 0 without running the keyword rules, so a repeated question can
        // never pass.
        int score = echo ? 0 : matchScore(recognizedText);
        if (!echo && score >= 60) {
            // The three kinds do not overlap. Any help used makes the turn assisted. Without help,
            // earlier failures on the turn make it repaired. No help and no failures make it
            // independent.
            boolean independent = helpForTurn == 0 && failuresForTurn == 0;
            boolean assisted = helpForTurn > 0;
            boolean repaired = !independent && !assisted;
            if (independent) independentTurns++;
            if (assisted) assistedTurns++;
            if (repaired) repairedTurns++;
            understood++;
            // Points per accepted turn are 10 for independent, 8 for repaired and 6 for assisted.
            points += independent ? 10 : assisted ? 6 : 8;
            // The expected sentence counts as both covered and practiced only when the answer is
            // accepted.
            covered[step.expected - 1] = true;
            practiced[step.expected - 1] = true;
            // In lesson one's feeling step, an answer such as "fine and you" prefaces the next
            // prompt with the engine's own reply, so the question the learner asked back is
            // answered.
            String preface = lessonNumber == 1 && stepIndex == 1
                    && (spoken.contains("and you") || spoken.contains("how about you")) ? "I'm good, thanks." : "";
            // completedSteps and stepIndex rise together, which is the invariant restore checks.
            completedSteps++;
            stepIndex++;
            failuresForTurn = 0; helpForTurn = 0;
            // On the last step the session finishes, and the preface goes in reply because no next
            // prompt follows it.
            if (stepIndex >= steps.length) { finished = true; return new Decision(preface, true, true, false,
                    score, step.expected, "", Outcome.ACCEPTED, independent, assisted, repaired, 0, step.intent); }
            return new Decision(activateStep(), true, false, false, score, step.expected, preface, Outcome.ACCEPTED,
                    independent, assisted, repaired, 0, step.intent);
        }
        // Capped at 20, the largest value restore accepts.
        failuresForTurn = Math.min(20, failuresForTurn + 1);
        // The second failed answer on a turn skips it with no points and without marking the
        // expected sentence as practiced.
        if (failuresForTurn >= 2) {
            completedSteps++;
            stepIndex++;
            failuresForTurn = 0; helpForTurn = 0;
            if (stepIndex >= steps.length) { finished = true; return new Decision("", false, true, false, 0,
                    step.expected, "", Outcome.SKIPPED, false, false, false, 0, step.intent); }
            return new Decision(activateStep(), false, false, false, 0, step.expected, "",
                    Outcome.SKIPPED, false, false, false, 0, step.intent);
        }
        // First failure: the prompt is repeated and outcome tells an echo apart from an unrelated
        // answer.
        return new Decision(currentPrompt(), false, false, false, score, step.expected, "",
                echo ? Outcome.INAPPROPRIATE_ECHO : Outcome.UNRELATED,
                false, false, false, failuresForTurn, step.intent);
    }

    private static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        return b == null || b.isEmpty() ? a : a + " " + b;
    }

    /**
     * Returns 0 to 100. An exact normalized match of the model sentence scores 100. Otherwise
     * lessons two and three use their own rules, and lesson one asks the rule bank first and then
     * falls back to the keyword switch. respond accepts any score of 60 or more.
     */
    public int matchScore(String recognizedText) {
        if (!started || finished) return 0;
        String s = normalize(recognizedText);
        if (s.isEmpty()) return 0;
        if (isInappropriateEcho(recognizedText)) return 0;
        Step step = steps[stepIndex];
        // Exact match of the model answer after normalization. For example, "Hi." scores 100
        // against the model answer "Hi!" because punctuation is removed.
        if (s.equals(normalize(lesson.get(step.expected - 1)))) return 100;
        if (lessonNumber == 3) return lessonThreeMatch(s, step.intent);
        if (lessonNumber == 2) return lessonTwoMatch(s, step.intent);
        // A non-negative score from the rule bank replaces the keyword switch entirely; a negative
        // result means the bank has no rule for this intent.
        int rich = TalkResponseRuleBank.score(step.intent, s);
        if (rich >= 0) return rich;
        int base;
        switch (step.intent) {
            case "greet":
                base = any(s, "hi", "hello", "hey", "morning", "afternoon", "evening") ? 90 : 0;
                break;
            case "feeling":
                // Negated answers are checked first. "not good" scores 91 here instead of being
                // counted as a positive answer.
                if ((has(s, "not") && has(s, "bad")) || (has(s, "not") && any(s, "good", "god", "fine", "well", "okay"))) base = 91;
                else if (any(s, "bad", "sad", "terrible")) base = 87;
                else if (any(s, "good", "god", "fine", "great", "okay", "ok", "well", "nice", "pretty")) base = 90;
                else if (s.contains("not too") || s.contains("all right")) base = 80;
                else base = 0;
                break;
            case "name":
                if (s.contains("my name") || s.contains("name is")) base = 96;
                else if (any(s, "mike", "john")) base = 87;
                else if (s.startsWith("i m ") || s.startsWith("i am ")) base = 82;
                else base = s.split(" ").length == 1 && s.length() >= 3 && !any(s, "yes", "no", "good", "bad") ? 78 : 0;
                break;
            case "origin":
            case "origin_local":
                if (has(s, "from") || any(s, "canada", "iran", "india", "turkey", "america",
                        "town", "nearby", "around", "ottawa", "toronto", "tehran")) base = 94;
                else base = any(s, "yes", "no", "here", "local") ? 76 : 0;
                break;
            case "yes":
                base = any(s, "yes", "yeah", "yep", "sure", "first", "new", "no", "nope", "not") ? 92 : 0;
                break;
            case "thanks": base = any(s, "thank", "thanks", "glad", "pleasure") || s.contains("nice to be here")
                    || s.contains("happy to be here") || s.contains("good to be here") || s.contains("appreciate it") ? 90 : 0;
                break;
            case "location":
                if (any(s, "live", "nearby", "around", "here", "ottawa", "toronto", "downtown", "town", "city", "canada")) base = 92;
                else base = s.startsWith("i m in") || s.startsWith("i am in") ? 82 : 0;
                break;
            case "work":
                if (any(s, "work", "working", "job", "jobs", "office", "teacher", "student", "study", "business")) base = 92;
                else base = any(s, "nothing", "unemployed", "jobless", "retired", "homemaker", "freelancer", "driver", "nurse", "engineer")
                        || s.contains("stay at home") || s.contains("between jobs") || s.contains("not employed")
                        || s.contains("do not do anything") || s.contains("don t do anything") ? 88 : 0;
                break;
            case "work_place": base = any(s, "work", "working", "job", "office", "downtown") || any(s, "yes", "no", "here", "nearby") ? 90 : 0;
                break;
            case "purpose":
                if (any(s, "class", "course", "study", "work", "working", "office", "immigrant", "moved", "moving",
                        "visiting", "visit", "family", "vacation", "holiday", "tourist", "tourism", "trip", "travel",
                        "sightseeing", "conference", "meeting", "shopping")) base = 93;
                else base = s.contains("here for") || s.contains("new here") ? 86 : 0;
                break;
            case "acquaintances": base = any(s, "yes", "no", "yeah", "people", "friends", "know", "anyone", "couple", "few") ? 92 : 0;
                break;
            case "meet_name": base = s.contains("nice to meet") || s.contains("pleased to meet") || s.equals("hello john") || s.equals("hi john") ? 92 : 0;
                break;
            case "work_together":
                base = any(s, "work", "working", "together", "friends", "school", "class", "office", "met", "university",
                        "college", "campus", "studied", "neighbor", "neighbors", "neighbour", "neighbours", "cousin",
                        "cousins", "family", "relative", "relatives", "childhood")
                        || s.contains("know each other from ") || s.contains("know each other since ")
                        || s.contains("met each other at ") || s.contains("met through ") ? 90 : 0;
                break;
            case "good_to_see": base = s.contains("see you") || s.contains("good to see") || s.contains("nice to see") || s.equals("you too") ? 88 : 0;
                break;
            case "ask_feeling":
                base = s.contains("how are") || s.contains("how about you") || s.contains("how s it going")
                        || s.contains("and you") || s.contains("how are things") || s.contains("how is your day") ? 92 : 0;
                break;
            case "too": base = s.contains("you too") || s.contains("same to you") || s.equals("thanks") || s.equals("thank you") ? 92 : 0;
                break;
            case "then":
            case "farewell":
                base = any(s, "bye", "goodbye", "later", "tomorrow", "then", "care", "soon") || s.contains("see you") ? 92 : 0;
                break;
            default:
                base = 0;
                break;
        }
        // Multi-word answers earn a small bonus.
        return base > 0 && s.split(" ").length > 1 ? Math.min(98, base + 2) : base;
    }

    /**
     * Each rule for lesson three is a full-string regex on normalized text, where apostrophes have
     * become spaces (so it reads "don t"). Any match scores 92 and anything else 0.
     */
    private static int lessonThreeMatch(String s, String intent) {
        switch (intent) {
            case "l3_work_study":
                // A leading "i " or "we " is optional, then one of the listed verb phrases, then
                // any text. For example, "i work full time at a shop" matches.
                return s.matches("(?:i |we )?(?:work|study|am a student|m a student|work and study|m studying|am studying|m working|am working|don t work|do not work|am not working|m not working|work full time|work part time).*") || s.matches("(?:student|teacher|office worker|no job|not working|both)") ? 92 : 0;
            case "l3_languages":
                return s.matches("(?:i |we )?(?:speak|know|am learning|m learning).*") || s.matches("(?:one|two|three|four|five|english|french|persian|arabic)(?: languages?)?") ? 92 : 0;
            case "l3_work_time":
                return s.matches("(?:i |we )?(?:start|begin|work from|don t work|do not work).*") || s.matches("(?:at )?(?:[0-9]{1,2}(?: [0-9]{1,2})?|eight|nine|ten|early|late|in the morning|in the afternoon)") ? 92 : 0;
            case "l3_free_time":
                return s.matches("(?:i |we )?(?:usually|like|watch|read|cook|play|stay|go|exercise|study|take|don t|do not).*") || s.matches("(?:reading|soccer|photos|at home|nothing|music)") ? 92 : 0;
            case "l3_hobbies":
                // The pattern "(?: .*|)" allows the answer word alone or followed by more words.
                // "yes" and "yes i do" both match, but "yesterday" does not.
                return s.matches("(?:yes|no|not really|a little|sure)(?: .*|)") || s.matches("(?:i |we )?(?:like|love|play|read|take|watch|enjoy|don t have|do not have).*") || s.matches("(?:soccer|reading|photos|music|cooking)") ? 92 : 0;
            case "l3_nearby":
                return s.matches("(?:yes|no|yeah|nope|a little|not really|sometimes|of course|nearby|close by|not today)(?: .*|)") || s.matches("(?:i |we )?(?:live|am busy|m busy|am not busy|m not busy|don t live|do not live).*") ? 92 : 0;
            case "l3_age":
                return s.matches("(?:i am|i m|i am turning|i m turning|my age is) .*") || s.matches("(?:[0-9]{1,3}|twenty five|twenty|thirty|forty|fifty|eighteen|nineteen|prefer not to say)") ? 92 : 0;
            case "l3_busy":
                return s.matches("(?:yes|no|yeah|nope|a little|not really|sometimes|of course|nearby|close by|not today)(?: .*|)") || s.matches("(?:i |we )?(?:live|am busy|m busy|am not busy|m not busy|don t live|do not live).*") ? 92 : 0;
            case "l3_household":
                return s.matches("(?:i |we )?(?:live|stay|am living|m living).*") || s.matches("(?:alone|with my family|with friends)") ? 92 : 0;
            case "l3_family":
                return s.matches("(?:i |we )?(?:have|don t have|do not have|live with).*") || s.matches("(?:yes|no|one|two|three|none)") ? 92 : 0;
            case "l3_transport":
                return s.matches("(?:i |we )?(?:take|drive|walk|ride|go|don t drive|do not drive).*") || s.matches("(?:by bus|by car|on foot|bus|car)") ? 92 : 0;
            case "l3_routine":
                return s.matches("(?:i |we )?(?:get up|wake up|go to bed|sleep|start|work|study|don t get up|do not get up).*") || s.matches("(?:me too|same here|not me|early|late|at eight|at nine)") ? 92 : 0;
            case "l3_home_activity":
                return s.matches("(?:i |we )?(?:cook|read|like|love|don t cook|do not cook|watch|play).*") || s.matches("(?:yes|no|sometimes|reading|cooking)") ? 92 : 0;
            case "l3_feeling":
                // Both conditions must hold: a being or feeling verb at the start and one of the
                // listed feeling words anywhere in the answer.
                return s.matches("(?:i |we )?(?:am|m|feel|am not|m not).*") && (s.contains("tired") || s.contains("happy") || s.contains("nervous") || s.contains("good") || s.contains("fine") || s.contains("okay")) ? 92 : 0;
            case "l3_practice":
                return s.matches("(?:i |we )?(?:practice|study|learn|am learning|m learning|don t practice|do not practice).*") || s.matches("(?:every day|sometimes|not every day|yes|no)") ? 92 : 0;
            default:
                return 0;
        }
    }

    /**
     * Lesson two accepts only whole answers that match one of the listed phrasings, checked on
     * normalized text. An intent missing from the switch leaves match false and scores 0.
     */
    private static int lessonTwoMatch(String s, String intent) {
        boolean match = false;
        switch (intent) {
            case "l2_reassure":
                match = s.matches("no problem|no worries|it s (?:okay|ok|fine)|that s (?:okay|ok|fine)|it is (?:okay|fine)|do not worry|don t worry|all good");
                break;
            case "l2_thanks_help":
            case "l2_thanks":
                match = s.matches("thanks(?: a lot| so much| for (?:your )?help)?|thank you(?: very much| so much| for (?:your )?help)?|many thanks|that s very helpful|thank you i appreciate it|i appreciate it|okay|ok|no thank you|no thanks");
                break;
            case "l2_approve":
                match = s.matches("yes|no|no sorry|not really|yes that s perfect|that s perfect|it s perfect|perfect|great|that s fine|it s fine|that s okay|okay|ok|looks good");
                break;
            case "l2_seat_free":
                match = s.matches("yes|no|yes it is|no it isn t|yes this seat is free|this seat is free|no it s taken|no this seat is taken|(?:sorry )?(?:this|the) seat is taken|yes you can sit here|you can sit here|sure you can sit here|someone is (?:already )?sitting here|no someone is (?:already )?sitting here|sure|of course|no sorry");
                break;
            case "l2_speak_slow":
                match = s.matches("sure|of course|okay|ok|yes(?: i can)?|i ll speak slowly|i will speak slowly|(?:sure|of course) i ll speak slowly|(?:sure|of course) i will speak slowly|sorry i can t(?: right now)?|no sorry");
                break;
            case "l2_wait_here":
                match = s.matches("okay|ok|sure|all right|yes|i ll wait (?:here|for you)|i will wait (?:here|for you)|(?:okay|sure) i ll wait (?:here|for you)|(?:okay|sure) i will wait (?:here|for you)|sorry i can t wait|no sorry");
                break;
            case "l2_accept_help":
                match = s.matches("yes|yes please|yes that would be great|that would be great|sure|please|thank you|thanks|no thanks|no thank you");
                break;
            case "l2_offer_help":
                match = s.matches("sure(?: i can help)?|yes(?: i can(?: help)?)?|of course|i can help|okay i can help|absolutely|okay|ok|sorry i can t(?: help(?: right now)?)?|no sorry|no i can t");
                break;
            case "l2_agree":
            case "l2_yes_can":
                match = s.matches("yes(?: i can)?|no(?: i can t| i cannot)?|sure(?: i can)?|of course|all right|alright|okay|ok|certainly|sorry i can t(?: (?:open it|wait|follow you|write it down))?|i ll (?:follow you|open it)|i will (?:follow you|open it)|sure i ll follow you|sure i will follow you|no sorry");
                break;
            case "l2_welcome":
                match = s.matches("you re welcome|you are welcome|no problem|my pleasure|of course");
                break;
            case "l2_farewell_reply":
                match = s.matches("you too|same to you|thank you|thanks|bye|goodbye|have a good one");
                break;
        }
        // Lesson two has no partial credit: a match scores 92 and anything else 0.
        return match ? 92 : 0;
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        // Curly quotes are made straight before the apostrophe rules run, because those patterns
        // only match the straight character.
        return normalizeApostrophe(raw).toLowerCase(Locale.US)
                .replaceAll("([a-z])'s\\b", "$1 s").replaceAll("i'm\\b", "i m")
                .replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Maps the right and left single curly quotes to a straight apostrophe.
     */
    private static String normalizeApostrophe(String s) {
        return s.replace('\u2019', '\'').replace('\u2018', '\'');
    }

    /**
     * True if at least one needle matches any word of s under the rules in has.
     */
    private static boolean any(String s, String... needles) {
        for (String n : needles) if (has(s, n)) return true;
        return false;
    }

    /**
     * Compares whole space-separated words, so "no" does not match inside "know". It also accepts
     * simple inflections and one-letter recognition slips.
     */
    private static boolean has(String s, String token) {
        for (String word : s.split(" ")) {
            if (word.equals(token) || simpleVerbForm(word, token) || isMinorRecognitionMistake(word, token)) return true;
        }
        return false;
    }

    /**
     * Accepts the expected word with a regular -ing, -s, -ed or -es ending
     * (words shorter than four letters must match exactly).
     */
    private static boolean simpleVerbForm(String spoken, String expected) {
        // "work" matches "working", "works" and "worked". For a base ending in e, "live" also
        // matches "living".
        if (expected.length() < 4) return false;
        return spoken.equals(expected + "ing") || spoken.equals(expected + "s")
                || spoken.equals(expected + "ed") || spoken.equals(expected + "es")
                || (expected.endsWith("e") && spoken.equals(expected.substring(0, expected.length() - 1) + "ing"));
    }

    /**
     * Tolerates a single changed, added or dropped letter in longer words, such as
     * morning/morming, but never for "no" or "not".
     */
    private static boolean isMinorRecognitionMistake(String spoken, String expected) {
        // Only expected words of at least five letters qualify, against spoken words of at least
        // four letters, and their lengths may differ by at most one.
        if (expected.length() < 5 || spoken.length() < 4) return false;
        if (Math.abs(spoken.length() - expected.length()) > 1) return false;
        if (spoken.equals("not") || spoken.equals("no") || expected.equals("not") || expected.equals("no")) {
            return false;
        }
        // Two cursors walk both words together. At the first mismatch, the longer word's cursor
        // skips one letter. When the lengths are equal, both cursors step past the substituted
        // letter. A second mismatch fails straight away.
        int i = 0, j = 0, differences = 0;
        while (i < spoken.length() && j < expected.length()) {
            if (spoken.charAt(i) == expected.charAt(j)) { i++; j++; continue; }
            differences++;
            if (differences > 1) return false;
            // For example, "helo" against "hello" mismatches at index 3. j skips the extra l, the
            // remaining o matches, and there is one difference, so it returns true.
            if (spoken.length() > expected.length()) i++;
            else if (spoken.length() < expected.length()) j++;
            else { i++; j++; }
        }
        // A letter still left in either word counts as the one allowed difference. "hell" against
        // "hello" ends with j short by one letter, so it returns true.
        differences += i < spoken.length() || j < expected.length() ? 1 : 0;
        return differences <= 1;
    }
}
