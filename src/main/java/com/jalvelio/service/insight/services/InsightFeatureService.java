package com.jalvelio.service.insight.services;

import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.List;

/**
 * A feature (SQL, Exchange, Hyper-V, system state ...) that reports its components to an insight
 * scan, for indexing in the feature index.
 */
public interface InsightFeatureService {

    /**
     * Describes the feature's components found in the writer model, with the file counts and sizes
     * the scan found for each.
     *
     * @param counts   files and sizes per feature component, from the scan
     * @param vssModel the VSS writers found on the machine
     * @return one record per component; empty when the feature has none on this machine
     */
    List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts counts, VssTreeModel vssModel);
}
