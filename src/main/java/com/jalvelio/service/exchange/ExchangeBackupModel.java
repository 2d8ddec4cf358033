/*
 * Pairs a transfer model with a defaultIncluded flag. Both fields are final, are set once in the
 * constructor and are read back through getters.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.dto.exchange.ExchangeTransferModel;

public class ExchangeBackupModel {
    private final ExchangeTransferModel transferModel;
    private final boolean defaultIncluded;

    public ExchangeBackupModel(ExchangeTransferModel transferModel, boolean defaultIncluded) {
        this.transferModel = transferModel;
        this.defaultIncluded = defaultIncluded;
    }

    public ExchangeTransferModel getTransferModel() {
        return transferModel;
    }

    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }
}
