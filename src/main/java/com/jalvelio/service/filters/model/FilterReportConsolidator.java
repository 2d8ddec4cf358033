/*
 * Resolves filter ids against the model stored under the path given at construction, not the live
 * config. Every lookup reloads the file. A missing file, any IOException or an unknown id all
 * yield an empty result.
 */
package com.jalvelio.service.filters.model;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public class FilterReportConsolidator implements FilterProvider {
    private final FilterIO filterIO;
    private final Path backupPath;

    public FilterReportConsolidator(FilterIO filterIO, Path backupPath) {
        this.filterIO = filterIO;
        this.backupPath = backupPath;
    }

    @Override
    public Optional<RegisteredFilter> getFilter(long id) {
        try {
            return filterIO.load(backupPath).flatMap(filterModel -> filterModel.getFilter(id));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }
}
