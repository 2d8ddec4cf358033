/*
 * Shared base for the name filters. It holds a required pattern, an optional rule id and a
 * recursive flag, and matches an entry by testing its path's name against the pattern. Subclasses
 * fix the element type and add accept; equality and hashing cover all three fields.
 */
package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * Base class for filters matching a path's name using patterns.
 *
 * @param <E> Type of the filtered elements.
 */
abstract class PathNameFilter<E extends Selectable> implements Filter<E> {

    private final OptionalLong ruleId;

    private final Pattern pattern;

    private final boolean recursive;

    PathNameFilter(OptionalLong ruleId, Pattern pattern, boolean recursive) {
        // Nulls are rejected with IllegalArgumentException, so an absent rule id must be
        // OptionalLong.empty().
        if (null == ruleId) {
            throw new IllegalArgumentException("ruleId null");
        }

        if (null == pattern) {
            throw new IllegalArgumentException("pattern null");
        }

        this.ruleId = ruleId;
        this.pattern = pattern;
        this.recursive = recursive;
    }

    @Override
    public OptionalLong getRuleId() {
        return ruleId;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public boolean match(E entry) {
        // Tests only the value of getPath().getName() against the pattern. Case handling is left
        // entirely to the pattern.
        return pattern.isMatch(entry.getPath().getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass keeps an item filter and a node filter with equal fields
        // unequal.
        if (o == null || getClass() != o.getClass()) return false;

        PathNameFilter<?> that = (PathNameFilter<?>)o;

        if (recursive != that.recursive) {
            return false;
        }
        if (!ruleId.equals(that.ruleId)) {
            return false;
        }

        return pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        int result = ruleId.hashCode();
        result = 31 * result + pattern.hashCode();
        result = 31 * result + (recursive ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "{" +
               "ruleId=" + ruleId +
               ", pattern=" + pattern +
               ", recursive=" + recursive +
               '}';
    }
}
