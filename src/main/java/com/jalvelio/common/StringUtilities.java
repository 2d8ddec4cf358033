/*
 * Blank checks for strings.
 */
package com.jalvelio.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

public class StringUtilities {
    /**
     * True for null, empty, or text made only of characters Guava counts as whitespace, such as "
     * \t".
     */
    public static boolean isBlank(final String text) {
        return Strings.isNullOrEmpty(text) || CharMatcher.whitespace().matchesAllOf(text);
    }

    public static boolean isNotBlank(final String text) {
        return ! isBlank(text);
    }
}
