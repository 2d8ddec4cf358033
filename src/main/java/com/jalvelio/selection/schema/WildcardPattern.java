/*
 * Holds an ordered list of wildcard strings and a case flag for JSON storage, and hands itself to
 * a PatternVisitor.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored wildcard pattern: its wildcard strings in order and whether matching is case sensitive.
 */
public class WildcardPattern extends Pattern {
    private final List<String> pattern = new ArrayList<>();
    private boolean caseSensitive;

    /**
     * The live list of wildcard strings.
     */
    public List<String> getPattern() {
        return pattern;
    }

    /**
     * Jackson calls this private setter when reading. It refills the final list in place, so a
     * list got earlier from getPattern sees the read strings, and a null value leaves it empty.
     */
    @JsonProperty("pattern")
    private void setPattern(List<String> pattern) {
        this.pattern.clear();
        if (pattern != null) {
            this.pattern.addAll(pattern);
        }
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WildcardPattern that = (WildcardPattern) o;
        // List equality makes order matter: the same strings in another order give unequal
        // patterns.
        return caseSensitive == that.caseSensitive && pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, caseSensitive);
    }
}
