/*
 * Wraps another pattern and reports the opposite match result, while keeping the wrapped pattern's
 * case sensitivity. Visitors receive the wrapper itself and can reach the wrapped pattern through
 * getPattern.
 */
package com.jalvelio.selection;

import com.google.common.base.Preconditions;

public class InvertedPattern implements Pattern {
    private final Pattern pattern;

    public InvertedPattern(Pattern pattern) {
        Preconditions.checkNotNull(pattern);
        // A null pattern throws NullPointerException first. Inverting an InvertedPattern throws
        // IllegalArgumentException, so the wrapped pattern is never itself inverted.
        Preconditions.checkArgument(!(pattern instanceof InvertedPattern), "inverting an already inverted pattern");

        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public boolean isMatch(String text) {
        return !pattern.isMatch(text);
    }

    @Override
    public boolean isCaseSensitive() {
        return pattern.isCaseSensitive();
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvertedPattern that = (InvertedPattern)o;

        if (!pattern.equals(that.pattern)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Negated so the inverted pattern's hash differs from the wrapped pattern's hash, except
        // when that hash is 0 or Integer.MIN_VALUE.
        return -pattern.hashCode();
    }

    @Override
    public String toString() {
        return "InvertedPattern{" +
               "pattern=" + pattern +
               '}';
    }
}
