/*
 * Immutable holder that pairs a HyperVTransferModel with a default-inclusion flag; it has no
 * Jackson annotations, and both values are returned exactly as passed in.
 */
package com.jalvelio.dto.hyperv;

public class HyperVBackupModel {
    private final boolean defaultIncluded;
    private final HyperVTransferModel transferModel;

    public HyperVBackupModel(HyperVTransferModel transferModel,
                             boolean defaultIncluded) {
        this.transferModel = transferModel;
        this.defaultIncluded = defaultIncluded;
    }

    public HyperVTransferModel getTransferModel() {
        return transferModel;
    }

    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }
}
