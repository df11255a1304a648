/*
 * Decides whether a spoken reply fits a named conversation function by matching regular
 * expressions. score() trims and lowercases the transcript, applies two veto rules, then looks up
 * the function's Intent, which passes if any of its patterns is found. It returns 92 for a match,
 * 0 only from the vetoes, and -1 for null, blank, unknown or unmatched input.
 */
package com.jaltavik.english11000;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Regex intent gates for conversation lessons. */
public final class TalkResponseRuleBank {
  /**
   * Holds one function's alternative patterns. They are compiled once when the map is built and
   * tested with find(), so the ^ anchor, not the method, ties each one to the start of the
   * transcript.
   */
  private static final class Intent {
    final Pattern[] patterns;
    Intent(String... patterns) {
      this.patterns = new Pattern[patterns.length];
      for (int i = 0; i < patterns.length; i++) {
        this.patterns[i] = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE);
      }
    }
    boolean matches(String normalized) {
      for (Pattern p : patterns) if (p.matcher(normalized).find()) return true;
      return false;
    }
  }

  /**
   * Built once in the static block and wrapped as unmodifiable, so concurrent reads need no
   * locking.
   */
  private static final Map<String, Intent> INTENTS;
  static {
    Map<String, Intent> m = new HashMap<>();
    // Trailing boundaries prevent unrelated words beginning with these tokens ("highway").
    m.put("greet", new Intent("^(?:hi|hello|hey|good (?:morning|afternoon|evening)|morning)(?:\\b|$)"));
    // The optional lead-in lets a bare "fine" match as well as "things are pretty good". The
    // second pattern allows a verb and an intensifier, as in "i am doing really well".
    // Contractions are spelled with a space ("i m", "it s"), so "i'm fine" with its apostrophe
    // fails here.
    m.put("feeling", new Intent(
        "^(?:(?:i (?:m|am|feel)|it s|it is|things are|everything is|my day is)\\s+)?" +
        "(?:pretty\\s+)?(?:good|fine|great|well|okay|ok|bad|sad|tired|happy|not bad|not so good)\\b",
        "^(?:i (?:m|am)|it s|it is|things are|everything is|my day is)\\s+(?:doing\\s+|going\\s+|feeling\\s+)?(?:really\\s+|quite\\s+|pretty\\s+)?(?:well|good|fine|great|okay|ok|bad|better|wonderful|terrible)\\b",
        "^could be better\\b", "^not too bad\\b", "^all right\\b"));
    m.put("ask_feeling", new Intent(
        "^(?:and you|what about you|how about you|how about yourself)\\b",
        "^how (?:are you|are things|is your day|s it going|s your day|have you been)\\b"));
    // The second form accepts "i am" plus one or two words of at least two letters and nothing
    // after, e.g. "i am sam". score() vetoes common feeling words that would also fit it.
    m.put("name", new Intent("^(?:my name is|you can call me|they call me|i (?:m|am) called)\\s+.+",
        "^i (?:m|am)\\s+[a-z]{2,}(?:\\s+[a-z]{2,})?$"));
    m.put("origin", new Intent("^(?:i (?:m|am) from|i come from|i was born in|i grew up in|originally from|from)\\s+.+"));
    // Accepts either a full origin statement or a short answer such as "no" or "nearby".
    m.put("origin_local", new Intent(
        "^(?:i (?:m|am) from|i come from|i was born in|i grew up in|originally from|from|i (?:m|am) not from)\\s+.+",
        "^(?:yes|no|nope|yeah|not really|around here|nearby|out of town)\\b"));
    // Covers negative short answers too, e.g. "nope" or "this isn t my first time".
    m.put("yes", new Intent("^(?:yes|yeah|yep|no|nope|not really|of course|sure|absolutely|i (?:m|am) (?:new|not new)|it is|it isn t|this is my first time|this isn t my first time)\\b"));
    // The second pattern lets a bare place phrase such as "in the city" count.
    m.put("location", new Intent("^(?:i live|we live|i (?:m|am) living|i (?:m|am) based|i stay|i (?:m|am) in|my home is|my place is)\\s+.+",
        "^(?:nearby|around here|downtown|in|near|at)\\s+.+"));
    m.put("work", new Intent(
        "^(?:i (?:work|study|teach)|i (?:m|am) (?:working|studying|unemployed|retired|a student|an intern)|i don t work|i do not work|i have (?:a |no )?job|i work as|i work in|i work for|i (?:m|am) employed as)\\b.*",
        "^(?:i do nothing|i stay at home|i (?:m|am) between jobs|i (?:m|am) looking for work)\\b"));
    m.put("work_place", new Intent(
        "^(?:yes|no|yeah|nope|not really|i (?:do|don t|work|don t work)|i (?:m|am) working|i work at|i work in|i work for)\\b.*"));
    m.put("purpose", new Intent(
        "^(?:i (?:m|am) here (?:for|to|on|because|visiting)|i came (?:here )?to|i came for|i m visiting|i am visiting|i (?:m|am) on (?:vacation|holiday|a trip)|i (?:m|am) a tourist|i moved here|i (?:m|am) new here)\\b.*",
        "^(?:to (?:work|study|visit|meet|travel|see)|for (?:a |my )?).+"));
    m.put("acquaintances", new Intent(
        "^(?:yes|no|yeah|nope|not yet|not really|i (?:know|don t know|have|don t have|haven t met)|we (?:know|have)|a few|some|many|nobody|no one|one or two)\\b.*"));
    m.put("meet_name", new Intent("^(?:nice to meet|pleased to meet|it s (?:nice|a pleasure) to meet|hello|hi)\\b.*"));
    // Covers how two people know each other: a shared "we" verb, a relationship noun after "he s"
    // or "this is", or a short answer like "from school".
    m.put("work_together", new Intent(
        "^we (?:know|met|meet|work|worked|study|studied|grew up)\\b.*",
        "^we (?:have|ve) been (?:friends|neighbors|neighbours|colleagues|classmates|family)\\b.*",
        "^we (?:are|re) (?:friends|cousins|relatives|family|neighbors|neighbours|colleagues|classmates)\\b.*",
        "^we used to (?:work|study|live|go to school)\\b.*",
        "^(?:he s|she s|they re|he is|she is|they are|this is)\\s+(?:my|a|our)\\s+(?:friend|colleague|classmate|neighbor|neighbour|cousin|relative)\\b.*",
        "^(?:from (?:school|college|university|work|a class)|through (?:work|friends|family))\\b.*"));
    m.put("thanks", new Intent(
        "^(?:thank you|thanks|thank|i appreciate|much appreciated)\\b.*",
        "^(?:it s|it is|i (?:m|am))\\s+(?:really\\s+)?(?:nice|lovely|great|good|glad|happy|pleased)\\s+(?:to be here|to visit|to meet you|here)\\b.*"));
    m.put("good_to_see", new Intent("^(?:nice to see|good to see|great to see|lovely to see|you too|same here)\\b.*"));
    m.put("farewell", new Intent("^(?:bye|goodbye|bye bye|see you|take care|later|good night|have a (?:good|nice|great)|have a wonderful)\\b.*"));
    // Overlaps farewell and too; which one applies depends only on the function passed to score().
    m.put("then", new Intent("^(?:see you|bye|goodbye|later|until then|take care|have a (?:good|nice|great))\\b.*"));
    m.put("too", new Intent("^(?:you too|same to you|thanks|thank you|likewise|have a (?:good|nice|great))\\b.*"));
    INTENTS = Collections.unmodifiableMap(m);
  }

  private TalkResponseRuleBank() {}

  /**
   * @return 92 when a pattern of the intent matches, 0 when the reply is ruled out
   *     for the intent, or -1 when no pattern applies.
   */
  public static int score(String function, String rawTranscript) {
    if (function == null || rawTranscript == null) return -1;
    // Locale.US keeps the lowercasing independent of the device language.
    String t = rawTranscript.trim().toLowerCase(java.util.Locale.US);
    if (t.isEmpty()) return -1;
    // Never classify an obvious question as the declarative answer intent.
    if (!"ask_feeling".equals(function) && (t.startsWith("what ") || t.startsWith("where ")
        || t.startsWith("how ") || t.startsWith("who ") || t.startsWith("do you ")
        || t.startsWith("are you ") || t.startsWith("is this "))) {
      return 0;
    }
    // Explicit name introductions must not capture ordinary explicit "I am ..." feeling replies.
    if ("name".equals(function) && t.matches("i (?:m|am) (?:good|fine|okay|ok|happy|sad|tired|hungry|busy|great|well|new)")) {
      return 0;
    }
    Intent intent = INTENTS.get(function);
    if (intent == null) return -1;
    // A miss returns -1, not 0, so a non-matching reply is told apart from a vetoed one.
    return intent.matches(t)
        ? 92
        : -1;
  }
}
