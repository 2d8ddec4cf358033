package com.jalvelio.service.systemstate;

import com.jalvelio.service.insight.services.InsightFeatureService;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

/**
 * System-state backup feature: VSS writer and component selection, its persisted model, and
 * restore-side views of a backup.
 */
public interface SystemStateFeature extends
        IdentifiableFeature,
        ConfigurableFeature,
        SelectableFeatureService,
        MutableFeatureService,
        MetaDataService,
        ReportContextService,
        InsightFeatureService {

    @Override
    boolean isSupported();

    boolean isRunning();

    boolean isEnabled();

    SystemStateModel updateModel();

    SystemStateModel updateModel(VssTreeModel vssTreeModel);

    SystemStateTransferModel createTransferModel(SystemStateModel model);

    SystemStateModelEditor copyModelEditor();

    byte[] getBytes(SystemStateModel model) throws IOException;

    /**
     * Empty when the backup holds no system-state model, or when nothing selected survives error
     * calculation.
     */
    Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    /**
     * Forget subtree of 'writerPaths or componentPaths' nodes in this service.
     *
     * @param writerPaths     The writers whose selections get forgotten.
     * @param componentPaths The components whose selections get forgotten.
     * @throws IOException if something goes wrong during write of SystemStateModel.json
     */
    void forget(Set<WriterPath> writerPaths, Set<ComponentPath> componentPaths) throws IOException;
}
