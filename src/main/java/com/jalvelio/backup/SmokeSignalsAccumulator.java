/*
 * Exposes four progress figures, a total and a processed item count and byte size, so callers can
 * poll backup progress through one narrow view.
 */
package com.jalvelio.backup;

public interface SmokeSignalsAccumulator {

    int getTotalProgressCount();

    long getTotalProgressSize();

    long getCurrentProcessedSize();

    int getCurrentProcessedCount();

    /**
     * Shared instance whose four getters all return zero, usable wherever no progress is tracked.
     */
    SmokeSignalsAccumulator DISABLED = new SmokeSignalsAccumulator() {
        @Override
        public int getTotalProgressCount() {
            return 0;
        }

        @Override
        public long getTotalProgressSize() {
            return 0;
        }

        @Override
        public long getCurrentProcessedSize() {
            return 0;
        }

        @Override
        public int getCurrentProcessedCount() {
            return 0;
        }
    };


}
