/*
 * goal clamps level to 1..21, giving 10 to 30, and stagePoints reuses it. total is computed in
 * long and capped at one billion. bonus is total minus 420; for example, level 3 gives a total of
 * 2000 and a bonus of 1580.
 */
package com.jaltavik.english11000;

/** Diamond curve: 1000 at the first level, then 500 more per level. */
final class ChallengeDiamondPolicy {
    private ChallengeDiamondPolicy() { }

    static int goal(int level) {
        int boundedLevel = Math.max(1, Math.min(21, level));
        return 9 + boundedLevel;
    }

    static int stagePoints(int level) {
        return goal(level);
    }

    static int total(int level) {
        int normalizedLevel = Math.max(1, level);
        return (int) Math.min(1_000_000_000L, 1_000L + ((long) normalizedLevel - 1L) * 500L);
    }

    static int bonus(int level) {
        return total(level) - (30 + 40 + 50 + 100 + 200);
    }
}
