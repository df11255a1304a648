/*
 * Decides which word positions and which words of an English sentence a dictation may use, and how
 * many days to wait before the next spelling check. chooseWordSlots picks positions from a seed,
 * eligibleWords filters a sentence's words by length, apostrophes, capitals and two fixed word
 * lists, and nextSpellingDelayDays maps a result and a success stage to days.
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SmartDictationPolicy {
    private static final Pattern ENGLISH_WORD = Pattern.compile("[A-Za-z]+(?:['’][A-Za-z]+)?");
    private static final Set<String> HOMOPHONE_RISK = new HashSet<>(Arrays.asList(
            "right", "write", "there", "their", "they're", "to", "too", "two", "one", "won", "here", "hear",
            "peace", "piece", "meet", "meat", "no", "know", "new", "knew", "night", "knight", "whether",
            "weather", "son", "sun", "week", "weak", "see", "sea", "buy", "by", "bye", "brake", "break",
            "flower", "flour", "hour", "our", "pair", "pear", "wear", "where", "which", "witch", "road",
            "rode", "ate", "eight", "eye", "i", "for", "four", "fore", "whole", "hole", "mail", "male",
            "sale", "sail", "tail", "tale", "sight", "site", "cite", "bare", "bear", "be", "bee", "blue",
            "blew", "made", "maid", "plain", "plane", "rain", "reign", "so", "sew", "some", "sum", "wait",
            "weight", "wood", "would", "your", "you're"));
    private static final Set<String> BASIC = new HashSet<>(Arrays.asList("this", "that", "with", "from", "have",
            "what", "when", "where", "were", "then", "than", "them", "they", "will", "shall", "could", "should",
            "would", "been", "being", "just", "very", "much", "more", "only", "also", "into", "about"));

    private SmartDictationPolicy() {}

    /**
     * Works in blocks of 10 positions, aiming at 30% of each block rounded and capped at 3, and
     * never picks a block's first or last position; the same seed always gives the same set. e.g.
     * 23 words form blocks of 10, 10 and 3 with targets 3, 3 and 1, and the last block can only
     * pick 21; a block of 2 has no candidates.
     */
    static Set<Integer> chooseWordSlots(int wordCount, long seed) {
        HashSet<Integer> selected = new HashSet<>();
        Random random = new Random(seed);
        for (int block = 0; block < wordCount; block += 10) {
            int blockSize = Math.min(10, wordCount - block);
            int target = Math.min(3, (int) Math.round(blockSize * 0.30d));
            ArrayList<Integer> candidates = new ArrayList<>();
            for (int offset = 1; offset < blockSize - 1; offset++) candidates.add(block + offset);
            Collections.shuffle(candidates, random);
            for (int candidate : candidates) {
                // The cap counts 3 for each earlier block, which the second pass guarantees for
                // every full block; this pass keeps picks non-adjacent.
                if (selected.size() >= block / 10 * 3 + target) break;
                if (!selected.contains(candidate - 1) && !selected.contains(candidate + 1)) selected.add(candidate);
            }
            // If spacing left the block short, this pass tops it up to the target, allowing
            // neighbours; re-adding an already chosen position changes nothing.
            for (int candidate : candidates) {
                int selectedInBlock = 0;
                for (int slot : selected) if (slot >= block && slot < block + blockSize) selectedInBlock++;
                if (selectedInBlock >= target) break;
                selected.add(candidate);
            }
        }
        return selected;
    }

    static List<String> eligibleWords(String sentence) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        if (sentence == null) return new ArrayList<>();
        Matcher matcher = ENGLISH_WORD.matcher(sentence);
        while (matcher.find()) {
            String token = matcher.group();
            String normalised = token.toLowerCase(Locale.US);
            if (token.length() < 4 || token.length() > 16 || token.contains("'") || token.contains("’")) continue;
            // A capitalised word anywhere but the very start of the sentence is skipped.
            if (matcher.start() > 0 && Character.isUpperCase(token.charAt(0))) continue;
            if (HOMOPHONE_RISK.contains(normalised) || BASIC.contains(normalised)) continue;
            words.add(normalised);
        }
        return new ArrayList<>(words);
    }

    static boolean acceptableStandaloneWord(String headword) {
        // A null, short, listed or multi-word headword does not yield exactly one eligible word,
        // so this returns false before reaching get.
        return eligibleWords(headword).size() == 1 && eligibleWords(headword).get(0).equals(headword.toLowerCase(Locale.US));
    }

    static int nextSpellingDelayDays(boolean correct, int previousSuccessfulStage) {
        if (!correct) return 1;
        if (previousSuccessfulStage <= 0) return 1;
        if (previousSuccessfulStage == 1) return 3;
        if (previousSuccessfulStage == 2) return 7;
        // e.g. stage 3 gives 14 days, 4 gives 21, 5 gives 28, and 6 or more is capped at 30.
        return Math.min(30, (previousSuccessfulStage - 1) * 7);
    }
}
