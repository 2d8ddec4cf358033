/*
 * Supplier that returns the one reader it was given each time; closing the supplier closes that
 * reader.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.IOException;

class SnapshotReferencedPayloadReaderConstantSupplier implements SnapshotReferencedPayloadReaderSupplier {
    private final SnapshotReferencedPayloadReader value;

    /**
     * The lazy supplier hands this to each PayloadReader it builds, so references resolve into the
     * same container set.
     */
    public SnapshotReferencedPayloadReaderConstantSupplier(SnapshotReferencedPayloadReader value) {
        Preconditions.checkNotNull(value, "value");
        this.value = value;
    }

    @Override
    public SnapshotReferencedPayloadReader get() throws IOException {
        return value;
    }

    @Override
    public void close() throws IOException {
        value.close();
    }
}
