package com.jalvelio.ui.exchange;

import java.util.Optional;

/**
 * The Exchange tree as the backup service and controller see it: at most one server.
 */
interface ExchangeUiModel {

    /**
     * Called after each load to drop cached state of the tree entries.
     */
    void resetState();

    /**
     * Controllers ignore edits and hide the context menu while this is true.
     */
    boolean isReadOnly();

    /**
     * Empty when the server sent no Exchange server.
     */
    Optional<ExchangeUiServer> getServer();

    /**
     * Null-object model with no server, read-only, and a reset that does nothing, for use before a
     * real model is loaded.
     */
    static ExchangeUiModel empty() {
        return new ExchangeUiModel() {
            @Override
            public void resetState() {
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public Optional<ExchangeUiServer> getServer() {
                return Optional.empty();
            }
        };
    }
}
