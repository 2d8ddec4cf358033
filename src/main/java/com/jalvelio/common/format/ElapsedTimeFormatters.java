/*
 * Bundles one detailed, one coarse and one compact elapsed-time formatter so that callers can pass
 * them as a single object. The constructor stores the three given references as they are, and each
 * getter returns its reference unchanged. No formatting happens here, and no argument is checked
 * for null.
 */
package com.jalvelio.common.format;

/**
 * Contains a collection of elapsed-time formatting related classes.
 */
public class ElapsedTimeFormatters {
    private final ElapsedTimeFormatter elapsedTimeFormatter;
    private final CoarseElapsedTimeFormatter coarseElapsedTimeFormatter;
    private final CompactElapsedTimeFormatter compactElapsedTimeFormatter;

    public ElapsedTimeFormatters(ElapsedTimeFormatter elapsedTimeFormatter, CoarseElapsedTimeFormatter coarseElapsedTimeFormatter, CompactElapsedTimeFormatter compactElapsedTimeFormatter) {

        this.elapsedTimeFormatter = elapsedTimeFormatter;
        this.coarseElapsedTimeFormatter = coarseElapsedTimeFormatter;
        this.compactElapsedTimeFormatter = compactElapsedTimeFormatter;
    }

    public ElapsedTimeFormatter getElapsedTimeFormatter() {
        return elapsedTimeFormatter;
    }

    public CoarseElapsedTimeFormatter getCoarseElapsedTimeFormatter() {
        return coarseElapsedTimeFormatter;
    }

    public CompactElapsedTimeFormatter getCompactElapsedTimeFormatter() {
        return compactElapsedTimeFormatter;
    }
}
