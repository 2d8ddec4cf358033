/*
 * Unsynchronized int counter that hands out consecutive values starting from the constructor
 * value.
 */
package com.jalvelio.backup.payload;

/**
 * Simple int counter.
 */
public class IntCounter {
    private int count;

    public IntCounter(int count) {
        this.count = count;
    }

    public int get() {
        return count;
    }

    /**
     * Returns the value before incrementing, so a counter built with 0 yields 0, 1, 2.
     */
    public int getAndIncrement() {
        int result = count;
        count++;
        return result;
    }
}
