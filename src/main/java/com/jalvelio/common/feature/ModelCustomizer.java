package com.jalvelio.common.feature;

import java.io.IOException;

/**
 * A feature whose settings are exchanged with the user interface as a transfer model.
 *
 * @param <T> The transfer model type.
 */
public interface ModelCustomizer<T> {

    /**
     * @return The stored model, or an empty one when none is stored.
     */
    T getTransferModel();

    /**
     * Stores the model.
     */
    void setTransferModel(T model) throws IOException;

}
