/*
 * Finds which words of a target sentence an attempt got wrong and returns their character ranges
 * in the target for highlighting. Both texts are split into letter/digit tokens, an edit-distance
 * table is filled over the two word lists, and a backtrace from the last cell collects target
 * words that were substituted or have no counterpart in the attempt. The recognition path judges a
 * match with SpeechSpellingEquivalence.sameWord on normalized forms, while the dictation path
 * first expands listed contractions into two words and then requires exact equality. Extra attempt
 * words never produce a range, because only target offsets are reported.
 */
package com.jaltavik.english11000;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RecognitionDiffHighlighter {
    /**
     * A token is a run of letters or digits, optionally joined to further runs by a straight or
     * curly apostrophe, so "don't" stays one token while spaces, hyphens and other punctuation
     * split words.
     */
    static final Pattern TOKEN = Pattern.compile(
            "[\\p{L}\\p{N}]+(?:['\u2019][\\p{L}\\p{N}]+)*");

    /**
     * Keeps the normalized form used for comparison next to the UTF-16 offsets of the token in its
     * source text, so matching can ignore case while ranges still point at the original
     * characters.
     */
    private static final class Word {
        final String norm;
        final int start;
        final int end;
        Word(String raw, int start, int end) {
            // Locale.ROOT keeps lower-casing independent of the device locale, and the curly
            // apostrophe is folded to a straight one so both spellings compare equal.
            norm = raw.toLowerCase(java.util.Locale.ROOT).replace('\u2019', '\'');
            this.start = start;
            this.end = end;
        }
    }

    private static List<Word> words(String text) {
        List<Word> out = new ArrayList<>();
        // A null text is treated as empty and yields an empty list instead of an exception.
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        while (m.find()) out.add(new Word(m.group(), m.start(), m.end()));
        return out;
    }

    /**
     * Returns UTF-16 start/end offsets of target words that are inserted or
     * substituted after optimal word alignment.
     */
    static List<int[]> differingRanges(String attempt, String target) {
        List<Word> attemptWords = words(attempt);
        List<Word> targetWords = words(target);
        int n = attemptWords.size();
        int m = targetWords.size();
        // With no target words there is nothing to mark; an empty attempt against a non-empty
        // target still runs and marks every target word.
        if (m == 0) return Collections.emptyList();

        // dp[i][j] is the fewest word edits turning the first i attempt words into the first j
        // target words; row and column zero count pure deletions or insertions.
        int[][] dp = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) dp[i][0] = i;
        for (int j = 0; j <= m; j++) dp[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int replace = SpeechSpellingEquivalence.sameWord(
                        attemptWords.get(i - 1).norm, targetWords.get(j - 1).norm) ? 0 : 1;
                dp[i][j] = Math.min(dp[i - 1][j - 1] + replace,
                        Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1));
            }
        }

        List<int[]> ranges = new ArrayList<>();
        int i = n, j = m;
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0
                    && SpeechSpellingEquivalence.sameWord(
                            attemptWords.get(i - 1).norm, targetWords.get(j - 1).norm)
                    && dp[i][j] == dp[i - 1][j - 1]) {
                i--; j--;
            } else if (i > 0 && j > 0
                    && dp[i][j] == dp[i - 1][j - 1] + 1) {
                Word targetWord = targetWords.get(j - 1);
                ranges.add(new int[]{targetWord.start, targetWord.end});
                i--; j--;
            } else if (i > 0 && dp[i][j] == dp[i - 1][j] + 1) {
                i--;
            } else if (j > 0) {
                Word word = targetWords.get(j - 1);
                ranges.add(new int[]{word.start, word.end});
                j--;
            } else break;
        }
        // Ranges were collected from the end backwards; reversing puts them in ascending text
        // order.
        Collections.reverse(ranges);
        return ranges;
    }

    /**
     * Returns the listed expansion of a contraction, or the token itself lower-cased with straight
     * apostrophes as a single word. "cannot" is listed as well, so it aligns with "can not" and
     * "can't".
     */
    private static String[] expandDictationContraction(String token) {
        switch (token.toLowerCase(java.util.Locale.ROOT)
                .replace('\u2019', '\'')) {
            case "i'm": return new String[]{"i", "am"};
            case "i've": return new String[]{"i", "have"};
            case "i'll": return new String[]{"i", "will"};
            case "i'd": return new String[]{"i", "would"};
            case "you're": return new String[]{"you", "are"};
            case "you've": return new String[]{"you", "have"};
            case "you'll": return new String[]{"you", "will"};
            case "you'd": return new String[]{"you", "would"};
            case "he's": return new String[]{"he", "is"};
            case "he'll": return new String[]{"he", "will"};
            case "she's": return new String[]{"she", "is"};
            case "she'll": return new String[]{"she", "will"};
            case "it's": return new String[]{"it", "is"};
            case "we're": return new String[]{"we", "are"};
            case "we've": return new String[]{"we", "have"};
            case "we'll": return new String[]{"we", "will"};
            case "we'd": return new String[]{"we", "would"};
            case "they're": return new String[]{"they", "are"};
            case "they've": return new String[]{"they", "have"};
            case "they'll": return new String[]{"they", "will"};
            case "they'd": return new String[]{"they", "would"};
            case "that's": return new String[]{"that", "is"};
            case "there's": return new String[]{"there", "is"};
            case "what's": return new String[]{"what", "is"};
            case "let's": return new String[]{"let", "us"};
            case "who's": return new String[]{"who", "is"};
            case "isn't": return new String[]{"is", "not"};
            case "aren't": return new String[]{"are", "not"};
            case "wasn't": return new String[]{"was", "not"};
            case "weren't": return new String[]{"were", "not"};
            case "don't": return new String[]{"do", "not"};
            case "doesn't": return new String[]{"does", "not"};
            case "didn't": return new String[]{"did", "not"};
            case "can't": return new String[]{"can", "not"};
            case "cannot": return new String[]{"can", "not"};
            case "couldn't": return new String[]{"could", "not"};
            case "won't": return new String[]{"will", "not"};
            case "wouldn't": return new String[]{"would", "not"};
            case "shouldn't": return new String[]{"should", "not"};
            case "haven't": return new String[]{"have", "not"};
            case "hasn't": return new String[]{"has", "not"};
            case "hadn't": return new String[]{"had", "not"};
            case "mustn't": return new String[]{"must", "not"};
            default: return new String[]{token.toLowerCase(java.util.Locale.ROOT)
                    .replace('\u2019', '\'')};
        }
    }

    /**
     * Dictation-only normalization: contractions are expanded into separate
     * words that keep the offsets of the original token.
     */
    private static List<Word> dictationWords(String text) {
        List<Word> out = new ArrayList<>();
        for (Word word : words(text)) {
            for (String expanded : expandDictationContraction(word.norm)) {
                out.add(new Word(expanded, word.start, word.end));
            }
        }
        return out;
    }

    /**
     * True when both texts give the same non-empty word sequence after
     * contraction expansion and case normalization.
     */
    static boolean equivalentDictation(String attempt, String target) {
        List<Word> a = dictationWords(attempt), t = dictationWords(target);
        // An empty attempt is never equivalent, even to an empty target.
        if (a.isEmpty() || a.size() != t.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).norm.equals(t.get(i).norm)) return false;
        }
        return true;
    }

    /** Same optimal alignment, but no easy recognition-only spelling relaxations. */
    static List<int[]> differingRangesForDictation(String attempt, String target) {
        List<Word> a = dictationWords(attempt), t = dictationWords(target);
        int n = a.size(), m = t.size();
        if (m == 0) return Collections.emptyList();
        int[][] dp = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) dp[i][0] = i;
        for (int j = 0; j <= m; j++) dp[0][j] = j;
        for (int i = 1; i <= n; i++) for (int j = 1; j <= m; j++) {
            int replace = a.get(i - 1).norm.equals(t.get(j - 1).norm) ? 0 : 1;
            dp[i][j] = Math.min(dp[i - 1][j - 1] + replace,
                    Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1));
        }
        List<int[]> ranges = new ArrayList<>();
        int i = n, j = m;
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && a.get(i - 1).norm.equals(t.get(j - 1).norm)
                    && dp[i][j] == dp[i - 1][j - 1]) { i--; j--; }
            else if (i > 0 && j > 0 && dp[i][j] == dp[i - 1][j - 1] + 1) {
                Word word = t.get(j - 1); ranges.add(new int[]{word.start, word.end}); i--; j--;
            } else if (i > 0 && dp[i][j] == dp[i - 1][j] + 1) i--;
            else if (j > 0) { Word word = t.get(j - 1); ranges.add(new int[]{word.start, word.end}); j--; }
            else break;
        }
        Collections.reverse(ranges);
        // Because expanded words share their token's offsets, a wrong contraction can produce the
        // same range twice in a row; consecutive duplicates are dropped so each token is marked
        // once.
        List<int[]> deduped = new ArrayList<>();
        for (int[] range : ranges) {
            if (deduped.isEmpty() || deduped.get(deduped.size() - 1)[0] != range[0]
                    || deduped.get(deduped.size() - 1)[1] != range[1]) deduped.add(range);
        }
        return deduped;
    }

    private RecognitionDiffHighlighter() {}
}
