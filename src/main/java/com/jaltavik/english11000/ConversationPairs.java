/*
 * Keeps a fixed table of seventeen lesson 1 question/answer pairs. Through available, it returns
 * the subset whose expected text still equals the lines at the stored positions. Results keep the
 * table's order, so pairs come back sorted by question position.
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fixed question/answer line pairs for the lesson 1 conversation, addressed by line position.
 */
public final class ConversationPairs {
    /**
     * Positions are public for callers, while the expected strings stay private and are read only
     * by available's matching.
     */
    public static final class Pair {
        public final int questionPos;
        public final int answerPos;
        private final String expectedQuestion;
        private final String expectedAnswer;

        /**
         * The constructor is private so the table is the only source of pairs.
         */
        private Pair(int questionPos, int answerPos,
                     String expectedQuestion, String expectedAnswer) {
            this.questionPos = questionPos;
            this.answerPos = answerPos;
            this.expectedQuestion = expectedQuestion;
            this.expectedAnswer = expectedAnswer;
        }
    }

    // A pair is offered only when both lines still match the expected text.
    private static final Pair[] LESSON_ONE = new Pair[] {
            new Pair(5, 6, "How are you?", "I\u2019m good, thanks."),
            new Pair(9, 10, "What\u2019s your name?", "My name is Mike."),
            new Pair(11, 12, "Where are you from?", "I\u2019m from Canada."),
            new Pair(13, 14, "Are you new here?", "Yes, I am."),
            new Pair(15, 16, "Is this your first time here?", "Yes, it is."),
            new Pair(17, 18, "Where do you live?", "I live nearby."),
            new Pair(19, 20, "What do you do?", "I work in an office."),
            new Pair(21, 22, "Do you work here?", "No, I work downtown."),
            new Pair(23, 24, "What brings you here?", "I\u2019m here for a class."),
            new Pair(25, 26, "Do you know anyone here?", "I know a few people."),
            new Pair(29, 30, "How do you know each other?", "We work together."),
            new Pair(31, 32, "Are you from around here?", "No, I\u2019m from out of town."),
            new Pair(35, 36, "How\u2019s it going?", "Pretty good."),
            new Pair(37, 38, "How are things?", "Not bad."),
            new Pair(39, 40, "How\u2019s your day going?", "It\u2019s going well."),
            new Pair(41, 42, "Nice to see you.", "Good to see you too."),
            new Pair(48, 49, "Have a good day.", "You too.")
    };

    private ConversationPairs() { }

    public static List<Pair> available(int lessonNumber, List<String> lines) {
        // Only lesson 1 with exactly 50 lines qualifies. Any other lesson, a null list or another
        // size returns an empty immutable list.
        if (lessonNumber != 1 || lines == null || lines.size() != VoicePackPolicy.SENTENCES_PER_LESSON) return Collections.emptyList();
        // A fresh mutable list, which stays empty when no pair matches.
        List<Pair> result = new ArrayList<>();
        for (Pair candidate : LESSON_ONE) {
            if (candidate.questionPos < lines.size()
                    && candidate.answerPos < lines.size()
                    && candidate.expectedQuestion.equals(
                    lines.get(candidate.questionPos))
                    && candidate.expectedAnswer.equals(
                    lines.get(candidate.answerPos))) {
                result.add(candidate);
            }
        }
        return result;
    }
}
