package com.jalvelio.selection;

import com.google.common.base.Preconditions;

/**
 * Wraps a compiled java.util.regex.Pattern and must match the whole name, not a substring.
 */
public class RegularExpressionPattern implements Pattern {

    private final java.util.regex.Pattern pattern;

    private final boolean caseSensitive;

    /**
     * Create a new case sensitive pattern with the given regular expression string.
     */
    public RegularExpressionPattern(String regularExpressionString) {
        this(regularExpressionString, true);
    }

    /**
     * Create a new pattern with the given regular expression string.
     *
     * @param regularExpressionString The regular expression string.
     * @param caseSensitive           true to make the pattern case sensitive, false for case insensitive.
     */
    public RegularExpressionPattern(String regularExpressionString, boolean caseSensitive) {
        Preconditions.checkNotNull(regularExpressionString, "regularExpressionString");

        // Compiled once at construction, so invalid syntax throws PatternSyntaxException here
        // rather than at match time.
        this.pattern = java.util.regex.Pattern.compile(regularExpressionString, caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE);
        this.caseSensitive = caseSensitive;
    }

    public String getRegularExpression() {
        return pattern.pattern();
    }

    @Override
    public boolean isMatch(String text) {
        // matches() requires the whole text to match, so "a" does not match "ab", whereas find()
        // would.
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
        // instanceof, unlike the getClass() check elsewhere, lets subclass instances compare
        // equal.
        if (!(o instanceof RegularExpressionPattern)) return false;

        RegularExpressionPattern that = (RegularExpressionPattern)o;

        if (caseSensitive != that.caseSensitive) {
            return false;
        }
        // Pattern does not implement equals.
        // We can compare the regular expression strings to check for equality.
        if (!this.pattern.pattern().equals(that.pattern.pattern())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = pattern.pattern().hashCode();
        result = 31 * result + (caseSensitive ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RegularExpression{" +
               "pattern=" + pattern.pattern() +
               ", caseSensitive=" + caseSensitive +
               '}';
    }
}
