package com.jalvelio.cloud;

import java.util.function.LongConsumer;

/**
 * Receives the size of a download and the position reached in it.
 */
public interface ProgressCallback {

    /**
     * @param total the number of bytes the transfer will carry.
     */
    void total(long total);

    /**
     * @param progress the bytes transferred; cumulative or incremental as the caller documents.
     */
    void progress(long progress);

    /**
     * @return a callback that does nothing.
     */
    static ProgressCallback ignored() {
        // Each call returns a new instance.
        return new IgnoredProgressCallback();
    }

    /**
     * Wraps a callback so incremental progress reaches it as a running total.
     */
    static ProgressCallback sum(ProgressCallback callback) {
        // Each call makes a new wrapper around the given callback.
        return new SummingProgressCallback(callback);
    }

    /**
     * A callback that forwards progress to the consumer and drops the total.
     */
    static ProgressCallback progressOnly(LongConsumer consumer) {
        return new ProgressCallback() {
            @Override
            public void total(long total) {
                // the total is of no interest to a progress-only listener
            }

            @Override
            public void progress(long progress) {
                // The value is passed on unchanged, with no summing.
                consumer.accept(progress);
            }
        };
    }
}
