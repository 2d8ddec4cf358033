package com.jalvelio.common.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Masks secrets (tokens, keys) before they are logged, keeping only a few characters at each end
 * so that two values can still be told apart.
 */
public final class Redactor {

    private static final char MASK = '*';

    private Redactor() {
    }

    /**
     * Replaces the middle of a string with '*', keeping its length. A string no longer than the
     * two kept ends together is masked entirely, so a short secret is never shown whole.
     *
     * @param s         the text to mask; null gives null
     * @param keepStart how many leading characters to keep
     * @param keepEnd   how many trailing characters to keep
     * @return the masked text
     */
    public static String redact(String s, int keepStart, int keepEnd) {
        // Counts are checked before the null test, so bad counts fail even when s is null.
        Preconditions.checkArgument(keepStart >= 0, "keepStart must not be negative: %s", keepStart);
        Preconditions.checkArgument(keepEnd >= 0, "keepEnd must not be negative: %s", keepEnd);
        if (s == null) {
            return null;
        }
        int length = s.length();
        // For example, redact("abcd", 2, 2) gives "****" and redact("abcdef", 2, 2) gives
        // "ab**ef".
        if (length <= keepStart + keepEnd) {
            return Strings.repeat(String.valueOf(MASK), length);
        }
        // With keepEnd 0, substring(length) is empty, so the mask runs to the end.
        return s.substring(0, keepStart)
                + Strings.repeat(String.valueOf(MASK), length - keepStart - keepEnd)
                + s.substring(length - keepEnd);
    }
}
