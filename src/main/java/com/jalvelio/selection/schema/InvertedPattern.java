/*
 * Stored negation of one inner pattern, which may be null. accept dispatches to the visitor's
 * InvertedPattern overload, and equality depends only on the inner pattern.
 */
package com.jalvelio.selection.schema;

import java.util.Objects;

/**
 * Stored negation of another stored pattern.
 */
public class InvertedPattern extends Pattern {
    private Pattern pattern;

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two inverted patterns are equal when their inner patterns are equal, including when both
        // are null.
        return Objects.equals(pattern, ((InvertedPattern) o).pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pattern);
    }
}
