package com.jalvelio.backup;

import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.SmokeSignalWriter;

import java.io.IOException;

/**
 * Callers may invoke either method as often as they like; implementations decide whether anything
 * is actually written.
 */
public interface ProgressEntryWriter {
    /** Dummy implementation for disable progress writing. */
    ProgressEntryWriter DISABLED = new ProgressEntryWriter() {
        // Both methods are no-ops, so callers can always hold a non-null writer instead of testing
        // for a disabled state.
        @Override
        public void writeEntry(SmokeSignalWriter writer) {
            //do nothing
        }

        @Override
        public void writeEntry(PayloadEntryWriter writer) {
            //do nothing
        }
    };

    /**
     * Writes progress entry to the smoke signal file.
     *
     * @param writer
     *            the recipient
     */
    void writeEntry(SmokeSignalWriter writer) throws IOException;

    /**
     * Writes progress entry to the payload channel.
     *
     * @param writer
     *            the recipient
     */
    void writeEntry(PayloadEntryWriter writer) throws IOException;
}
