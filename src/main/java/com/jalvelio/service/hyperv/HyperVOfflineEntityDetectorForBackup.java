/*
 * Runs the offline calculation for a backup and collects its results. One calculation fans out to
 * three handlers. One handler records the Hyper-V writer id when the writer is offline, one adds
 * issues using the retention policy and input model, and one fills inclusion models for offline
 * paths from the last backup's model. The collections they share and fill are then packed into a
 * VssOfflineEntityResult.
 */
package com.jalvelio.service.hyperv;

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

public class HyperVOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {

    private final StringResource strRes;
    private final HyperVOfflineRetentionPolicy offlineRetentionPolicy;
    private final HyperVModel inputModel;
    private final HyperVOfflineEntityCalculator offlineEntityCalculator;
    /**
     * A supplier, so the last backup model is fetched only when detect runs, once per call.
     */
    private final Supplier<Optional<HyperVModel>> lastBackupModel;

    HyperVOfflineEntityDetectorForBackup(
            StringResource strRes,
            HyperVOfflineRetentionPolicy offlineRetentionPolicy,
            HyperVModel inputModel,
            HyperVOfflineEntityCalculator offlineEntityCalculator,
            Supplier<Optional<HyperVModel>> lastBackupModel) {

        this.strRes = strRes;
        this.offlineRetentionPolicy = offlineRetentionPolicy;
        this.inputModel = inputModel;
        this.offlineEntityCalculator = offlineEntityCalculator;
        this.lastBackupModel = lastBackupModel;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {

        final List<Issue> issues = Lists.newArrayList();
        final Map<TreePath, InclusionModel> offlineModels = Maps.newHashMap();
        final List<HyperVOfflineEntityHandler> handlers = Lists.newArrayList();
        final Set<UUID> offlineWriterClassIds = Sets.newHashSet();

        // The writer id is added whatever paths are passed. Because it goes into a set, repeated
        // calls leave a single entry.
        handlers.add(HyperVOfflineEntityHandler.onOfflineWriter(
                paths -> offlineWriterClassIds.add(HyperVVssToolkit.WRITER_CLASS_ID)));

        handlers.add(new HyperVOfflineEntityIssueHandlerForBackup(
                strRes,
                offlineRetentionPolicy,
                inputModel,
                issues));

        // lastBackupModel is resolved here, before the calculation, even if nothing turns out to
        // be offline.
        handlers.add(new HyperVOfflineEntityInclusionHandlerForBackup(
                offlineRetentionPolicy,
                lastBackupModel.get(),
                offlineModels));

        // The handlers receive each callback in the order they were added above.
        offlineEntityCalculator.calculate(liveModel, selectedComponents, HyperVOfflineEntityHandler.fromList(handlers));

        // Inclusion models are keyed under the Hyper-V writer id even when the map is empty.
        return new VssOfflineEntityResult(
                issues,
                offlineWriterClassIds,
                ImmutableMap.of(HyperVVssToolkit.WRITER_CLASS_ID, offlineModels));
    }
}
