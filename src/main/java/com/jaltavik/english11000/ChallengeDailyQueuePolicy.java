/*
 * Returns distinct positive sentence ids in first-seen order, stopping at capacity. Nulls and ids
 * of 0 or less are skipped, and a capacity of 0 or less gives an empty list. For example, new [4,
 * 7], review [7, 9, 12] and capacity 3 give [4, 7, 9].
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * New sentences are taken first; review sentences only fill the remaining daily capacity.
 */
final class ChallengeDailyQueuePolicy {
    private ChallengeDailyQueuePolicy() { }

    static List<Integer> select(List<Integer> newSentenceIds, List<Integer> reviewSentenceIds, int capacity) {
        LinkedHashSet<Integer> scheduled = new LinkedHashSet<>();
        for (List<Integer> group : Arrays.asList(newSentenceIds, reviewSentenceIds)) {
            for (Integer sentenceId : group) {
                if (scheduled.size() >= capacity) {
                    return new ArrayList<>(scheduled);
                }
                if (sentenceId != null && sentenceId > 0) {
                    scheduled.add(sentenceId);
                }
            }
        }
        return new ArrayList<>(scheduled);
    }
}
