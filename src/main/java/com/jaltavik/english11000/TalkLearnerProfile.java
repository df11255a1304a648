/*
 * Keeps per-intent counters of how conversation turns ended and uses them to choose how much help
 * to offer. record() files each decision under its intent, and recommendHelp() weighs the latest
 * outcome against those counters. serialize() and deserialize() carry the whole map as one
 * versioned string. Intent ids that are not 1 to 32 lowercase letters or underscores are never
 * stored.
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tiny offline ledger of conversation skills used to adapt help. */
public final class TalkLearnerProfile {
  private static final String VERSION = "v1";

  /**
   * Counters for one intent. An accepted turn goes to at most one of the first three, checking the
   * independent, assisted, then repaired flags in that order.
   */
  static final class Skill {
    int independent;
    int assisted;
    int repaired;
    int echo;
    int unrelated;
  }

  private final Map<String, Skill> skills = new HashMap<>();

  private static String safeFunction(String function) {
    return function != null && function.matches("[a-z_]{1,32}") ? function : "";
  }

  /**
   * An invalid id gets a fresh detached Skill, so reads return zeros and writes are discarded. A
   * valid id gets a map entry created on first use.
   */
  private Skill skill(String function) {
    String id = safeFunction(function);
    if (id.isEmpty()) return new Skill();
    Skill skill = skills.get(id);
    if (skill == null) {
      skill = new Skill();
      skills.put(id, skill);
    }
    return skill;
  }

  public void record(LessonConversationEngine.Decision d) {
    if (d == null || safeFunction(d.intent).isEmpty()) return;
    Skill s = skill(d.intent);
    // An accepted turn with none of the three flags is not counted, and outcomes other than those
    // checked leave the counters unchanged.
    if (d.outcome == LessonConversationEngine.Outcome.ACCEPTED) {
      if (d.independent) s.independent++;
      else if (d.assisted) s.assisted++;
      else if (d.repaired) s.repaired++;
    } else if (d.outcome == LessonConversationEngine.Outcome.INAPPROPRIATE_ECHO) {
      s.echo++;
    } else if (d.outcome == LessonConversationEngine.Outcome.UNRELATED
        || d.outcome == LessonConversationEngine.Outcome.SKIPPED) {
      s.unrelated++;
    }
  }

  public int independentCount(String function) { return skill(function).independent; }
  public int assistedCount(String function) { return skill(function).assisted; }

  /** Returns 0 for no help, 1 for answer ideas, 3 for a full choice. */
  public int recommendHelp(String function, LessonConversationEngine.Outcome latest,
      int consecutiveMiss, int repairedTurns, int lastScore) {
    // Order matters here. Resolved outcomes need no help, and two or more misses in a row escalate
    // to a full choice before anything else. An echo gets answer ideas. Example: UNRELATED with
    // one miss and stored counts of echo 1, unrelated 1, independent 0 gives 1.
    if (latest == LessonConversationEngine.Outcome.ACCEPTED
        || latest == LessonConversationEngine.Outcome.UNCERTAIN
        || latest == LessonConversationEngine.Outcome.STOPPED) {
      return 0;
    }
    if (consecutiveMiss >= 2) return 3;
    if (latest == LessonConversationEngine.Outcome.INAPPROPRIATE_ECHO) {
      return 1;
    }
    Skill s = skill(function);
    boolean repeatedStruggle = s.echo + s.unrelated >= 2 && s.independent == 0;
    // A negative lastScore never counts as heavily supported.
    boolean heavilySupported = repairedTurns >= 2 && lastScore >= 0 && lastScore < 70;
    return repeatedStruggle || heavilySupported
        ? 1 : 0;
  }

  public String serialize() {
    // The format is "v1" followed by one ";key,independent,assisted,repaired,echo,unrelated"
    // record per intent, in sorted key order, so equal profiles give equal strings.
    StringBuilder out = new StringBuilder(VERSION);
    List<String> keys = new ArrayList<>(skills.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      Skill s = skills.get(key);
      out.append(';').append(key).append(',').append(s.independent).append(',')
          .append(s.assisted).append(',').append(s.repaired).append(',')
          .append(s.echo).append(',').append(s.unrelated);
    }
    return out.toString();
  }

  /** Deliberately fault-tolerant and whole-object: malformed data becomes empty. */
  public static TalkLearnerProfile deserialize(String raw) {
    TalkLearnerProfile out = new TalkLearnerProfile();
    // Any oversize input, wrong version or bad record returns the blank profile. Records are
    // parsed into a staging copy that is returned only when each one passes. "v1" alone yields an
    // empty profile, while "v1;" fails on its empty record.
    if (raw == null || raw.length() > 10_000) return out;
    String[] records = raw.split(";", -1);
    if (records.length == 0 || !VERSION.equals(records[0])) return out;
    TalkLearnerProfile staged = new TalkLearnerProfile();
    try {
      // Records past the 79th are ignored, and a repeated key keeps its last counts.
      for (int i = 1; i < records.length && i < 80; i++) {
        String[] parts = records[i].split(",", -1);
        if (parts.length != 6 || safeFunction(parts[0]).isEmpty()) return out;
        Skill s = new Skill();
        s.independent = Integer.parseInt(parts[1]);
        s.assisted = Integer.parseInt(parts[2]);
        s.repaired = Integer.parseInt(parts[3]);
        s.echo = Integer.parseInt(parts[4]);
        s.unrelated = Integer.parseInt(parts[5]);
        if (s.independent < 0 || s.assisted < 0 || s.repaired < 0
            || s.echo < 0 || s.unrelated < 0) {
          return out;
        }
        staged.skills.put(parts[0], s);
      }
      return staged;
    } catch (RuntimeException ignored) {
      return out;
    }
  }
}
