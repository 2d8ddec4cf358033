/*
 * Splits a string on a single character into a list or array, with an optional cap on the token
 * count, and tests strings for null or emptiness.
 */
package com.talrotro.shared.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    public static List<String> split(String s, char ch) {
        return split(s, ch, 0);
    }

    public static List<String> split(String s, char ch, int maxTokens) {
        List<String> result = new ArrayList<>();
        int start = 0;

        while (true) {
            int end = s.indexOf(ch, start);
            // A positive maxTokens stops splitting once maxTokens - 1 tokens are taken, so
            // split("a,b,c", ',', 2) gives "a" and "b,c"; zero or less means no cap.
            if (end == -1 || (maxTokens > 0 && result.size() == maxTokens - 1)) {
                break;
            }
            result.add(s.substring(start, end));
            start = end + 1;
        }
        // The remainder is always added, so empty input or a trailing separator yields an empty
        // last token.
        result.add(s.substring(start));

        return result;
    }

    public static String[] splitToArray(String s, char ch) {
        List<String> result = split(s, ch);
        return result.toArray(new String[0]);
    }

    public static String[] splitToArray(String s, char ch, int maxTokens) {
        List<String> result = split(s, ch, maxTokens);
        return result.toArray(new String[0]);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
