/*
 * Chooses which snapshot-provider section to put in a page container, using the feature status
 * from the advanced page model. Checks run in a fixed order (LVM, then JFS2, then VSS), so the
 * first supported provider wins and the others are never built. When none is supported, a
 * localized message is logged and the no-op VolumeSnapshotUi.EMPTY() is returned, so callers can
 * load, save and validate without checking. Styles, settings, the provider-id setting, the local
 * copy model, developer mode and the request service are passed only to the VSS section.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;

import java.awt.Container;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeSnapshotUiFactory implements VolumeSnapshotUi.Factory {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeSnapshotUiFactory.class);

    private final UiSettings settings;
    private final StringResource strRes;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final UiDeveloperMode uiDeveloperMode;
    private final LocalCopyUiModel localCopyUiModel;

    private AsyncRequestService asyncRequestService;
    private UiStyles uiStyles;
    private UiVssProviderIdSetting uiVssProviderIdSetting;

    public VolumeSnapshotUiFactory(
        StringResource strRes,
        UiStyles uiStyles,
        UiSettings settings,
        UiVssProviderIdSetting uiVssProviderIdSetting,
        AdvancedPageUiModel advancedPageUiModel,
        LocalCopyUiModel localCopyUiModel,
        UiDeveloperMode uiDeveloperMode,
        AsyncRequestService asyncRequestService
    ) {
        this.settings = settings;
        this.strRes = strRes;
        this.advancedPageUiModel = advancedPageUiModel;
        this.uiDeveloperMode = uiDeveloperMode;
        this.localCopyUiModel = localCopyUiModel;
        this.asyncRequestService = asyncRequestService;
        this.uiStyles = uiStyles;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
    }

    @Override
    public VolumeSnapshotUi createVolumeSnapshotUi(Container container) {
        // LvmSnapshotUi adds itself to the container in its constructor, which is why only one
        // branch may run per call.
        if (isLvmSupported()) {
            return createLvmSnapshotUi(container);
        }

        if (isJfs2Supported()) {
            return createJfs2SnapshotUi(container);
        }

        // VSS is tried only after LVM and JFS2 are both reported unsupported.
        if (getFeatureStatus().isVssSupported()) {
            return createVssSnapshotUi(container);
        }

        // The message text comes from the string resources and is written at info level.
        LOGGER.info(strRes.getString("volume.snapshot.for.platform.not.supported"));

        return VolumeSnapshotUi.EMPTY();
    }

    private VolumeSnapshotUi createJfs2SnapshotUi(Container container) {
        return new Jfs2SnapshotUi(container, strRes, advancedPageUiModel);
    }

    private boolean isJfs2Supported() {
        return getFeatureStatus().isJfs2SnapshotsSupported();
    }

    private boolean isLvmSupported() {
        return getFeatureStatus().isLvmSnapshotsSupported();
    }

    /**
     * Every support check reads the status again from the advanced page model, not from a cached
     * copy.
     */
    private FeatureStatusService.FeatureStatus getFeatureStatus() {
        return advancedPageUiModel.getFeatureStatus();
    }

    private VolumeSnapshotUi createLvmSnapshotUi(Container container) {
        return new LvmSnapshotUi(container, strRes, advancedPageUiModel);
    }

    private VolumeSnapshotUi createVssSnapshotUi(Container container) {
        return new VssSnapshotUi(
            asyncRequestService,
            uiStyles,
            settings,
            uiVssProviderIdSetting,
            strRes,
            advancedPageUiModel,
            localCopyUiModel,
            uiDeveloperMode,
            container
        );
    }
}
