/*
 * Supplies network-volume data for the backup view over REST, always using the endpoint suffix
 * "networks". Construction hands the shared selection plumbing to the base class and keeps one
 * selection state model rooted at the empty tree path. Each load builds a fresh loader around that
 * same state model. getNetwork turns a transfer model the caller already holds into the container
 * the panel shows. loadSelectionModel fetches the transfer model itself and passes only its
 * selection to the loader. resetStateModel resets the shared state.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkBackupService extends FilesUiSelectionService implements FilesUiBackupService {

    private static final String REST_ENDPOINT_SUFFIX = "networks";

    private final FilesUiImages images;
    private final TreePathFactory treePathFactory;
    private final FilesUiSelectionStateModel stateModel;
    private final RestService restService;

    @Autowired
    FilesUiNetworkBackupService(FilesUiImages images,
                                TreePathFactory treePathFactory,
                                FiltersUiModel filtersUiModel,
                                StringResource strRes,
                                UiMutationService.Factory mutationService,
                                UiSelectionService.Factory selectionService,
                                FilesUiDesktopUtilities desktopService,
                                RestService restService) {
        super(restService, treePathFactory, REST_ENDPOINT_SUFFIX, new FilesUiFilesLoaderService(images, Optional::empty),
              strRes, mutationService, selectionService, desktopService);

        this.images = images;
        this.treePathFactory = treePathFactory;
        this.restService = restService;

        // Created once and reused by every loader from createLoader, so selection state carries
        // across loads until resetStateModel resets it; the empty path makes the root the top of
        // the network tree.
        stateModel = new FilesUiSelectionStateModel(filtersUiModel, treePathFactory.create(new String[0]), IncludeAllStrategy.clearOnlyStrategy);
    }

    /**
     * A new requester and loader are built on each call; only treePathFactory, images and the
     * state model are shared between them.
     */
    private FilesUiNetworkFromTransferModelLoader createLoader() {
        FilesUiFilesRequester requester = new FilesUiBackupFilesRequesterOverRest(restService, REST_ENDPOINT_SUFFIX);
        return new FilesUiNetworkFromTransferModelLoader(treePathFactory, stateModel, images, requester);
    }

    /**
     * Makes no REST call; it builds the network container from the selection part of the given
     * transfer model.
     */
    FilesUiNetwork getNetwork(NetworkTransferModel model) {
        FilesUiNetworkFromTransferModelLoader loader = createLoader();
        return loader.load(model.getSelectionModel());
    }

    @Override
    public void resetStateModel() {
        stateModel.reset();
    }

    @Override
    public boolean isNetworkVolumeManagementSupported() {
        // Always true for this service, matching the add and edit network volume detail views the
        // backup panel is wired with.
        return true;
    }

    @Override
    public void loadSelectionModel() {
        // Unlike getNetwork, this fetches the transfer model and passes its selection to
        // loadSelection instead of building a container, so nothing is returned.
        NetworkTransferModel model = restService.getForObject(REST_ENDPOINT_SUFFIX, NetworkTransferModel.class);
        FilesUiNetworkFromTransferModelLoader loader = createLoader();
        loader.loadSelection(model.getSelectionModel());
    }

}
