/*
 * Base class for Dump implementations that change nothing. The customizers it returns are empty or
 * absent, there is no close status, and close does nothing, so a subclass only has to supply
 * status.
 */
package com.jalvelio.dump;

import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;

import java.util.Optional;

public abstract class NoImplDump implements Dump {

    @Override
    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public IndexCustomizer getIndexCustomizer() {
        // Each call returns a new instance.
        return new AbsentIndexCustomizer();
    }

    @Override
    public Optional<String> closeStatus(StringResource strRes) {
        return Optional.empty();
    }

    @Override
    public void close() {
    }
}
