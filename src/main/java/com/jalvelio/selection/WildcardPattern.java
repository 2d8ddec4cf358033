/*
 * Turns the wildcard expressions into one Java regular expression with one alternative per
 * expression, compiled once in the constructor. isMatch then runs that compiled pattern against
 * the whole text. The expressions are copied into an immutable list. equals and hashCode use only
 * that list and the case flag, since the compiled pattern follows from them.
 */
package com.jalvelio.selection;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * Matches a name against one or more wildcard expressions: '*' stands for any run of characters
 * (also none) and '?' for exactly one; every other character matches itself. A name matches when
 * any expression matches the whole name.
 */
public class WildcardPattern implements Pattern {

    private final ImmutableList<String> expressions;
    private final boolean caseSensitive;
    private final java.util.regex.Pattern pattern;

    /**
     * Create a new case sensitive pattern for one expression.
     */
    public WildcardPattern(String expression) {
        this(expression, true);
    }

    public WildcardPattern(String expression, boolean caseSensitive) {
        // The null check here gives an error message naming the argument; ImmutableList.copyOf
        // would also reject a null element.
        this(new String[]{Preconditions.checkNotNull(expression, "expression")}, caseSensitive);
    }

    /**
     * Create a new case sensitive pattern for several expressions.
     */
    public WildcardPattern(String[] expressions) {
        this(expressions, true);
    }

    public WildcardPattern(String[] expressions, boolean caseSensitive) {
        Preconditions.checkNotNull(expressions, "expressions");
        // The copy keeps later changes to the caller's array from affecting this pattern.
        this.expressions = ImmutableList.copyOf(expressions);
        this.caseSensitive = caseSensitive;
        this.pattern = java.util.regex.Pattern.compile(toRegularExpression(this.expressions),
                caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);
    }

    /**
     * One alternative per expression; with no expressions nothing matches.
     */
    private static String toRegularExpression(Iterable<String> expressions) {
        StringBuilder builder = new StringBuilder();
        for (String expression : expressions) {
            // The '|' separator goes only between alternatives, never before the first one.
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append("(?:");
            StringBuilder literal = new StringBuilder();
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '*' || c == '?') {
                    if (literal.length() > 0) {
                        // Runs of ordinary characters are quoted as \Q...\E, so regex characters
                        // such as '.' or '(' match only themselves. For example, "a*.txt" becomes
                        // (?:\Qa\E.*\Q.txt\E).
                        builder.append(java.util.regex.Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    // Without DOTALL, '.' does not match line terminators, so '*' and '?' do not
                    // match them inside a name either.
                    builder.append(c == '*' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                builder.append(java.util.regex.Pattern.quote(literal.toString()));
            }
            builder.append(')');
        }
        // "(?!)" is an empty negative lookahead that can never match. An empty expression string
        // still adds "(?:)", which matches only the empty name.
        return builder.length() == 0 ? "(?!)" : builder.toString();
    }

    /**
     * The expressions in the order given.
     */
    public Iterable<String> getPatternStrings() {
        return expressions;
    }

    public String[] getStringExpressions() {
        // Returns a fresh array on each call, so callers may change it freely.
        return expressions.toArray(new String[0]);
    }

    @Override
    public boolean isMatch(String text) {
        // matches() requires the entire text to match, unlike find(); "?b" matches "ab" but not
        // "abc".
        return pattern.matcher(text).matches();
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WildcardPattern that = (WildcardPattern)o;

        return caseSensitive == that.caseSensitive && expressions.equals(that.expressions);
    }

    @Override
    public int hashCode() {
        return 31 * expressions.hashCode() + (caseSensitive ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Wildcard{" +
               "patterns=" + Arrays.toString(getStringExpressions()) +
               ", caseSensitive=" + caseSensitive +
               '}';
    }
}
