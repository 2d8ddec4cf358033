/*
 * Supplies the location of the legacy filter properties file that the migration reads.
 */
package com.jalvelio.service.filters.model.legacy;

import java.nio.file.Path;

public interface FilterLegacyPath {
    Path get();
}
