/*
 * Holds the switch, size threshold and buffering flag read by DecoupledIOCheckImpl; snap fixes the
 * first two from plain values.
 */
package com.jalvelio.common.stream;

public interface DecoupledIOSettings {

    boolean useBuffer();

    boolean isEnabled();

    long getSizeThreshold();

    static DecoupledIOSettings snap(boolean enabled, long thresholdInBytes) {
        return new DecoupledIOSettings() {

            @Override
            public boolean useBuffer() {
                // Snapped settings always buffer, so a stream that is not decoupled still gets a
                // BufferedInputStream from DecoupledInputStreamWrapper.
                return true;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public long getSizeThreshold() {
                return thresholdInBytes;
            }
        };
    }

}
