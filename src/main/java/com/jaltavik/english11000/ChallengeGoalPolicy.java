/*
 * Turns a zero-based day index into a daily goal of 10 through 18, then 20.
 */
package com.jaltavik.english11000;

final class ChallengeGoalPolicy {
    static int publicGoal(int dayIndex) { int g = Math.max(1, dayIndex + 1); return g < 10 ? g + 9 : 20; }
    private ChallengeGoalPolicy() {}
}
