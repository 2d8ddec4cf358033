/*
 * Spring component that builds a FilterReportConsolidator for a given path.
 */
package com.jalvelio.service.filters.model;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterReportConsolidatorFactory {

    private final FilterIO filterIO;

    @Autowired
    public FilterReportConsolidatorFactory(FilterIO filterIO) {
        this.filterIO = filterIO;
    }

    /**
     * Each call returns a new consolidator that shares this factory's FilterIO.
     */
    public FilterReportConsolidator createFilterReportConsolidatorFactory(Path backupPath) {
        return new FilterReportConsolidator(filterIO, backupPath);
    }
}
