package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeModel;

import java.util.Optional;

/**
 * Gives access to the locally stored Exchange model, if one exists.
 */
public interface ExchangeModelProvider {
    /**
     * Returns an {@link ExchangeModel} if Exchange data is present in the local storage.
     *
     * @return {@link Optional} containing an {@link ExchangeModel} if Exchange data is present; otherwise,
     *         {@link Optional#empty()}. If present, the return value is not null.
     */
    Optional<ExchangeModel> getExchangeModel();
}
