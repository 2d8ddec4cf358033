package com.jalvelio.ui.exchange;

import com.jalvelio.dto.exchange.ExchangeTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shared singleton: every create call reuses the same view and replaces its model, and it also
 * replaces the service's current model.
 */
@Component
public class ExchangeUiBackupSourceFactory {
    private final ExchangeUiBackupView view;
    private final ExchangeUiBackupService service;

    @Autowired
    public ExchangeUiBackupSourceFactory(
            ExchangeUiBackupView view,
            ExchangeUiBackupService service) {
        this.view = view;
        this.service = service;
    }

    /**
     * Creates a view with the given transfer model.
     * 
     * @param transferModel - the transfer model to use
     * @return the created view
     */
    public ExchangeUiView create(ExchangeTransferModel transferModel) {
        // Calling this replaces the model that resetStateModel acts on.
        view.setModel(service.getExchangeUiRoot(transferModel));
        return view;
    }
}
