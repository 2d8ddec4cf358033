/*
 * Runs offline detection for a backup and fills three collections through handlers: issues,
 * offline writer class ids, and inclusion models keyed by VSS path. detect creates these
 * collections fresh on each call. It fans every event out, in list order, to a writer-id recorder,
 * an issue handler and an inclusion handler, then packs the results into a VssOfflineEntityResult.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.model.ExchangeModel;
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

public class ExchangeOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {

    private final StringResource strRes;
    private final ExchangePathSupport pathSupport;
    private final ExchangeOfflineRetentionPolicy offlineRetentionPolicy;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModel inputModel;
    /**
     * Read once per detect call when the inclusion handler is built, even if nothing turns out to
     * be offline.
     */
    private final Supplier<Optional<ExchangeModel>> lastBackupModel;

    public ExchangeOfflineEntityDetectorForBackup(
            StringResource strRes,
            ExchangePathSupport pathSupport,
            ExchangeOfflineRetentionPolicy offlineRetentionPolicy,
            ExchangeVssToolkit vssToolkit,
            ExchangeModel inputModel,
            Supplier<Optional<ExchangeModel>> lastBackupModel) {
        this.strRes = strRes;
        this.pathSupport = pathSupport;
        this.offlineRetentionPolicy = offlineRetentionPolicy;
        this.vssToolkit = vssToolkit;
        this.inputModel = inputModel;
        this.lastBackupModel = lastBackupModel;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        List<Issue> issues = Lists.newArrayList();
        Map<TreePath, InclusionModel> offlineModels = Maps.newHashMap();
        List<ExchangeOfflineEntityHandler> handlers = Lists.newArrayList();
        Set<UUID> offlineWriterClassIds = Sets.newHashSet();
        // Ignores the paths and only records the Exchange writer id, so the set holds at most that
        // one id.
        handlers.add(ExchangeOfflineEntityHandler.onOfflineWriter(paths -> offlineWriterClassIds.add(ExchangeVssToolkit.WRITER_CLASS_ID)));
        // Adds issues to the shared list, or logs when the retention policy removes a database.
        handlers.add(new ExchangeOfflineEntityIssueHandlerForBackup(
                strRes,
                offlineRetentionPolicy,
                inputModel,
                issues));
        // Writes one inclusion model per offline database VSS path into offlineModels.
        handlers.add(new ExchangeOfflineEntityInclusionHandlerForBackup(
                offlineRetentionPolicy,
                lastBackupModel.get(),
                offlineModels
        ));
        ExchangeOfflineEntityCalculator calculator = new ExchangeOfflineEntityCalculator(pathSupport, vssToolkit);
        // The issue handler and the inclusion handler each call offlineRetentionPolicy.remove for
        // the same database, so the policy is asked twice per offline database.
        calculator.calculate(liveModel, selectedComponents, ExchangeOfflineEntityHandler.fromList(handlers));

        // The writer id always maps to offlineModels, even when that map is empty.
        return new VssOfflineEntityResult(
                issues,
                offlineWriterClassIds,
                ImmutableMap.of(ExchangeVssToolkit.WRITER_CLASS_ID, offlineModels)
        );
    }


}
