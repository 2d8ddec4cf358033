/*
 * Declares creation of a SelectionModelProvider for a given profile path.
 */
package com.jalvelio.service.backupset;

import java.nio.file.Path;

public interface SelectionModelProviderFactory
{
    SelectionModelProvider createSelectionModelProvider(Path profilePath);
}
