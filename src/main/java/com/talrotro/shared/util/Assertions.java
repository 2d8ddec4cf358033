package com.talrotro.shared.util;

/**
 * Checks of internal invariants that stay on in production (unlike the assert statement). A broken
 * invariant is a bug, reported as IllegalStateException.
 */
public final class Assertions {
    private Assertions() {
    }

    /**
     * Throws instead of returning false, so the caller cannot ignore a failed check.
     */
    public static void assertTrue(final boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed: expected true");
        }
    }

    public static void assertFalse(final boolean condition) {
        if (condition) {
            throw new IllegalStateException("Assertion failed: expected false");
        }
    }
}
