/*
 * Declares the phase labels a backup tracker reports and a close method that throws no checked
 * exception.
 */
package com.jalvelio.backup.statistics;

/**
 * Backup tracker.
 */
public interface Tracker extends AutoCloseable {
    String PROCESSING_STUB = "processing stub";
    String PROCESSING_HARDLINK = "processing hardlink";
    String PROCESSING_ITEM = "processing item";
    String PROCESSING_ERROR = "processing error";
    String WRITING_OUTPUT = "writing output";

    @Override
    void close();
}
