/*
 * Immutable pair of a system-state transfer model and a flag saying whether the state is included
 * by default; it carries these values and has no logic of its own.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.dto.systemstate.SystemStateTransferModel;

public class SystemStateBackupModel {

    private final SystemStateTransferModel transferModel;
    private final boolean defaultIncluded;

    public SystemStateBackupModel(SystemStateTransferModel transferModel, boolean defaultIncluded) {
        this.transferModel = transferModel;
        this.defaultIncluded = defaultIncluded;
    }

    public SystemStateTransferModel getTransferModel() {
        return transferModel;
    }

    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }
}
