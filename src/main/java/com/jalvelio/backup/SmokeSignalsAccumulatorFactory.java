/*
 * Adapts a backup accumulator to the progress interface. The create method wraps the accumulator
 * in a private implementation whose totals come from the selection statistics and whose current
 * figures come from the processed statistics. Each getter calls toProgress() on its own, so the
 * count and size from two calls may reflect the accumulator at different moments. The wrapper
 * keeps no state beyond the accumulator reference.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupExecutionProgress;

public class SmokeSignalsAccumulatorFactory {

    public SmokeSignalsAccumulator create(BackupAccumulator accumulator) {
        return new SmokeSignalsAccumulatorSimple(accumulator);
    }

    private static class SmokeSignalsAccumulatorSimple implements SmokeSignalsAccumulator {
        private final BackupAccumulator accumulator; // NOSONAR Only one for both the selection and process

        SmokeSignalsAccumulatorSimple(BackupAccumulator accumulator) {
            this.accumulator = accumulator;
        }

        @Override
        public int getTotalProgressCount() {
            return progressCount(accumulator.getSelection().toProgress());
        }

        @Override
        public long getTotalProgressSize() {
            return progressSize(accumulator.getSelection().toProgress());
        }

        @Override
        public long getCurrentProcessedSize() {
            return currentProcessedSize(accumulator.getProcessed().toProgress());
        }

        @Override
        public int getCurrentProcessedCount() {
            return currentProcessedCount(accumulator.getProcessed().toProgress());
        }

        /**
         * Items still to handle are the added, changed, metadata-changed and missing items, minus
         * the embedded ones; with 5, 3, 2, 1 and 4 the count is 7. The sum is narrowed to int.
         */
        private int progressCount(BackupSelectionProgress selection) {
            return (int) (selection.getAddedItemCount() +
                    selection.getChangedItemCount() +
                    selection.getMetaChangedItemCount() +
                    selection.getMissingItemCount() -
                    selection.getEmbeddedItemCount());
        }

        /**
         * The byte total covers added, changed and missing sizes only; metadata-only changes are
         * not added and embedded items are not subtracted here.
         */
        private long progressSize(BackupSelectionProgress selection) {
            return selection.getTotalAddedSize() +
                    selection.getTotalChangedSize() +
                    selection.getTotalMissingSize();
        }

        /**
         * Adds the processed and errored bytes from the snapshot to the progressed size of the
         * current item, which is read live from the accumulator rather than from the snapshot.
         */
        private long currentProcessedSize(BackupExecutionProgress execution) {
            return execution.getTotalItemProcessSize() + execution.getTotalErrorSize() + accumulator.getProcessed().getItemProgress().getProgressedSize();
        }

        private int currentProcessedCount(BackupExecutionProgress execution) {
            return execution.getItemProcessCount();
        }
    }
}
