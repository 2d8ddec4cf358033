/*
 * Holds the local part of a selection report: inclusion and exclusion paths, the included and
 * excluded filters, the fixed disks counted as included, and the include-by-default flag.
 * LocalSelectionsReportModelProvider fills it, and the package-private constructor keeps creation
 * inside this package. The fields are final, but the lists are stored and returned as given.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.dto.report.FilterReportModel;
import com.jalvelio.dto.system.WindowsDiskSystemInfoModel;

import java.util.List;

public class LocalSelectionConsolidator {
    private final List<String> inclusions;
    private final List<String> exclusions;
    private final List<FilterReportModel> includedFilters;
    private final List<FilterReportModel> excludedFilters;
    private final List<WindowsDiskSystemInfoModel> includedDisks;
    /**
     * Carries the include-local-files-by-default setting, not fsrEnabled, so it can be false while
     * includedDisks is not empty.
     */
    private final boolean profiled;

    LocalSelectionConsolidator(List<String> inclusions,
                               List<String> exclusions,
                               List<FilterReportModel> includedFilters,
                               List<FilterReportModel> excludedFilters,
                               List<WindowsDiskSystemInfoModel> includedDisks,
                               boolean profiled)
    {
        this.inclusions = inclusions;
        this.exclusions = exclusions;
        this.includedFilters = includedFilters;
        this.excludedFilters = excludedFilters;
        this.includedDisks = includedDisks;
        this.profiled = profiled;
    }

    public List<String> getInclusions() {
        return inclusions;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public List<FilterReportModel> getIncludedFilters() {
        return includedFilters;
    }

    public List<FilterReportModel> getExcludedFilters() {
        return excludedFilters;
    }

    public List<WindowsDiskSystemInfoModel> getIncludedDisks() {
        return includedDisks;
    }

    public boolean isProfiled() {
        return profiled;
    }
}
