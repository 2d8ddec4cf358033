/*
 * An immutable two-value tuple whose equality, hash and text compare arrays by content rather than
 * identity. equals uses Objects.deepEquals, and hashCode wraps each value for Arrays.deepHashCode,
 * so the two stay consistent for arrays, nested arrays and nulls.
 */
package com.jalvelio.common;

import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable pair of two values. Equality and hash follow both values; array values are compared
 * by content.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(final L left, final R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> that = (Pair<?, ?>) o;
        return Objects.deepEquals(left, that.left) && Objects.deepEquals(right, that.right);
    }

    @Override
    public int hashCode() {
        // Wrapping each value lets deepHashCode treat null and non-array values too. Example: (1,
        // 2) hashes to 31*(31+1) + (31+2) = 1025.
        return 31 * Arrays.deepHashCode(new Object[]{left}) + Arrays.deepHashCode(new Object[]{right});
    }

    @Override
    public String toString() {
        return "(" + valueToString(left) + ", " + valueToString(right) + ")";
    }

    private static String valueToString(final Object value) {
        if (value != null && value.getClass().isArray()) {
            // deepToString of the one-element wrapper prints an int array {1, 2} as [[1, 2]].
            // Dropping the outer brackets leaves [1, 2].
            final String text = Arrays.deepToString(new Object[]{value});
            return text.substring(1, text.length() - 1);
        }
        return String.valueOf(value);
    }
}
