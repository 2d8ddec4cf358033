/*
 * A Spring component that supplies the local backup file tree over REST under the "local" endpoint
 * suffix. It keeps one FilesUiSelectionStateModel whose include-all strategy depends on the full
 * system backup and default-include settings. getComputer builds the FilesUiComputer tree from a
 * transfer model's selection. loadSelectionModel fetches the transfer model from REST on a
 * background thread and applies its selection. Both go through a freshly built loader that shares
 * the one state model, so selection state lasts across loads until resetStateModel clears it.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllVolumesStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiDefaultIncludeLocalFilesSetting;
import com.jalvelio.ui.settings.UiFullSystemBackupIncludesUsbDrivesSetting;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalBackupService extends FilesUiSelectionService implements FilesUiBackupService {
    /**
     * Passed both to the superclass and to each over-REST requester, so every local request uses
     * the same endpoint.
     */
    private static final String REST_ENDPOINT_SUFFIX = "local";

    private final UiPreconditions uiPreconditions;
    private final FilesUiImages images;
    private final TreePathFactory treePathFactory;
    /**
     * One state model for the lifetime of this component, shared by every loader that createLoader
     * builds.
     */
    private final FilesUiSelectionStateModel stateModel;
    private final RestService restService;

    @Autowired
    FilesUiLocalBackupService(final UiPreconditions uiPreconditions,
                              final FilesUiImages images,
                              final TreePathFactory treePathFactory,
                              final RestService restService,
                              final FiltersUiModel filtersUiModel,
                              final FullSystemBackupModel fullSystemBackupModel,
                              final LocalVolumesModel localVolumesModel,
                              final StringResource strRes,
                              final UiMutationService.Factory mutationServiceFactory,
                              final UiSelectionService.Factory selectionServiceFactory,
                              final ConnectedUiSettings settings,
                              final UiDefaultIncludeLocalFilesSetting uiDefaultIncludeLocalFilesSetting,
                              final UiFullSystemBackupIncludesUsbDrivesSetting uiFullSystemBackupIncludesUsbDrivesSetting,
                              final FilesUiDesktopUtilities filesUiDesktopUtilities) {

        super(restService, treePathFactory, REST_ENDPOINT_SUFFIX,
                new FilesUiFilesLoaderService(images, () -> Optional.of(localVolumesModel)),
                strRes, mutationServiceFactory, selectionServiceFactory, filesUiDesktopUtilities);

        this.uiPreconditions = uiPreconditions;
        this.images = images;
        this.treePathFactory = treePathFactory;

        this.restService = restService;
        // Both tree paths come from treePathFactory.create(), used as the root for the state model
        // and for the include-all strategy.
        this.stateModel = new FilesUiSelectionStateModel(filtersUiModel,
                treePathFactory.create(),
                new IncludeAllVolumesStrategy(uiFullSystemBackupIncludesUsbDrivesSetting, settings, localVolumesModel,
                        treePathFactory.create(),
                        () -> fullSystemBackupModel.isFeatureIncluded() || uiDefaultIncludeLocalFilesSetting.getValue(settings)
                )
        );
    }

    private FilesUiComputerFromTransferModelLoader createLoader() {
        // Each call builds a new requester and loader; only the state model is shared between
        // them.
        final FilesUiFilesRequester requester = new FilesUiBackupFilesRequesterOverRest(restService, REST_ENDPOINT_SUFFIX);
        return new FilesUiComputerFromTransferModelLoader(treePathFactory, stateModel, images, requester);
    }

    FilesUiComputer getComputer(final LocalTransferModel model) {
        final FilesUiComputerFromTransferModelLoader loader = createLoader();
        // Builds the whole computer tree from the transfer model's selection model.
        return loader.load(model.getSelectionModel());
    }

    @Override
    public void resetStateModel() {
        stateModel.reset();
    }

    @Override
    public boolean isNetworkVolumeManagementSupported() {
        return false;
    }

    @Override
    public void loadSelectionModel() {
        // Enforced because the REST call below blocks.
        uiPreconditions.checkBackgroundThread();

        // The transfer model is fetched here, unlike getComputer, which is given one by the
        // caller.
        final LocalTransferModel model = restService.getForObject(REST_ENDPOINT_SUFFIX, LocalTransferModel.class);

        final FilesUiComputerFromTransferModelLoader loader = createLoader();
        loader.loadSelection(model.getSelectionModel());
    }
}
