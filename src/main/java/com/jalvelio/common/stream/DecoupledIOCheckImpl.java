/*
 * Decides from settings whether a stream of the given size is decoupled: only when decoupling is
 * enabled and the size reaches the threshold, while the buffering flag passes straight through.
 */
package com.jalvelio.common.stream;

public class DecoupledIOCheckImpl implements DecoupledIOCheck {

    private final DecoupledIOSettings settings;

    public DecoupledIOCheckImpl(DecoupledIOSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean useBuffer() {
        return settings.useBuffer();
    }

    @Override
    public boolean evaluate(long size) {
        boolean asyncEnabled = settings.isEnabled();
        if (!asyncEnabled) {
            return false;
        }
        long threshold = settings.getSizeThreshold();
        // A size equal to the threshold qualifies, e.g. threshold 65536 gives true for 65536 and
        // false for 65535.
        if (size < threshold) {
            return false;
        }
        return true;
    }
}
