/*
 * Supplies the Exchange model for one fixed directory. Each call asks the editor factory for an
 * editor built from that directory and builds the model from it. The result is empty when no model
 * file exists there, and every call rereads the directory.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;

import java.nio.file.Path;
import java.util.Optional;

public class ExchangeModelProviderImpl implements ExchangeModelProvider {
    private final ExchangeModelEditorFactory exchangeModelEditorFactory;
    private final Path modelDirPath;

    ExchangeModelProviderImpl(ExchangeModelEditorFactory exchangeModelEditorFactory, Path modelDirPath) {
        this.exchangeModelEditorFactory = exchangeModelEditorFactory;
        this.modelDirPath = modelDirPath;
    }

    @Override
    public Optional<ExchangeModel> getExchangeModel() {
        // The default-include step in createEditor has already run before build.
        return this.exchangeModelEditorFactory.createEditorIfPresent(this.modelDirPath).map(ExchangeModelEditor::build);
    }
}
