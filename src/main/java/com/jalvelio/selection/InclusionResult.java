package com.jalvelio.selection;

/**
 * The numbers give No < Maybe < Yes, so max picks the more inclusive answer, e.g. max(No, Maybe)
 * is Maybe; renumbering breaks that.
 */
public enum InclusionResult {
    Yes(2), No(0), Maybe(1); // Number order is important for the max computation

    private final int value;

    private InclusionResult(int value) {
        this.value = value;
    }

    /**
     * On a tie the first argument is returned, and both arguments must be non-null.
     */
    public static InclusionResult max(InclusionResult a, InclusionResult b) {
        if (a.value >= b.value) {
            return a;
        } else {
            return b;
        }
    }
}
