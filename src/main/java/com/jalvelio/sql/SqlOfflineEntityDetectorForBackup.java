/*
 * Runs the offline calculation for a backup and folds the results into one VssOfflineEntityResult.
 * Three handlers are combined with fromList and share state created per call. One records the SQL
 * writer class id when the writer is offline, one appends issues, and one fills a map of inclusion
 * models keyed by tree path. The last backup model is read from the supplier once per detect call
 * and given to both backup handlers.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * This class is responsible for validating that all selected databases are
 * online.
 */
public class SqlOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {
    private final StringResource strRes;
    private final SqlPathSupport pathSupport;
    private final SqlOfflineRetentionPolicy offlineRetentionPolicy;
    /**
     * Queried at the start of each detect call rather than at construction.
     */
    private final Supplier<Optional<SqlModel>> lastBackupModel;

    public SqlOfflineEntityDetectorForBackup(StringResource strRes, SqlPathSupport pathSupport,
                                             SqlOfflineRetentionPolicy offlineRetentionPolicy,
                                             Supplier<Optional<SqlModel>> lastBackupModel) {
        this.strRes = strRes;
        this.pathSupport = pathSupport;
        this.offlineRetentionPolicy = offlineRetentionPolicy;
        this.lastBackupModel = lastBackupModel;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        Optional<SqlModel> lastBackupModel = this.lastBackupModel.get();
        List<Issue> issues = Lists.newArrayList();
        Map<TreePath, InclusionModel> offlineModels = Maps.newHashMap();

        List<SqlOfflineEntityHandler> handlers = Lists.newArrayList();
        Set<UUID> offlineWriterClassIds = Sets.newHashSet();
        // The writer id is added only when offlineWriter fires, so a live writer or an empty
        // selection gives an empty set.
        handlers.add(SqlOfflineEntityHandler.onOfflineWriter(
            () -> offlineWriterClassIds.add(SqlInfo.SQL_WRITER_CLASS_ID)));
        handlers.add(new SqlOfflineEntityHandlerForBackup(strRes, offlineRetentionPolicy, lastBackupModel, issues));
        handlers.add(new SqlOfflineEntityInclusionHandlerForBackup(offlineRetentionPolicy, lastBackupModel, offlineModels));
        SqlOfflineEntityCalculator calculator = new SqlOfflineEntityCalculator(pathSupport);
        calculator.calculate(liveModel, selectedComponents, SqlOfflineEntityHandler.fromList(handlers));

        // The inclusion map is always returned under the SQL writer class id, even when it is
        // empty.
        return new VssOfflineEntityResult(issues, offlineWriterClassIds,
            ImmutableMap.of(SqlInfo.SQL_WRITER_CLASS_ID, offlineModels));
    }
}
