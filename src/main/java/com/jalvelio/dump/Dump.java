/*
 * Result of a dump run that can be closed; it supplies selection-model customizers for files and
 * offline items, an index customizer, localized status text and an optional status for when it
 * closes.
 */
package com.jalvelio.dump;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;

import java.io.Closeable;
import java.util.Optional;

public interface Dump extends Closeable {
    SelectionModelCustomizer getFileSelectionModelCustomizer();

    SelectionModelCustomizer getOfflineSelectionModelCustomizer();

    IndexCustomizer getIndexCustomizer();

    String status(StringResource strRes);

    Optional<String> closeStatus(StringResource strRes);
}
