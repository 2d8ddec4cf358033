/*
 * A Spring-managed factory that holds the shared dependencies of the Hyper-V restore panel and
 * builds panels for a given owner window. Each create call returns a new panel, but every panel
 * from one factory gets the same controller, model, event bus and other collaborators; only the
 * owner frame differs. The panel constructor is package-private, so code outside the package
 * obtains a panel through this factory.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModel;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVUiRestorePanelFactory {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles styles;
    private final UiPreconditions uiPreconditions;
    private final UiDeveloperMode featureFlags;
    private final HyperVUiRestoreController hypervUiRestoreController;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final HyperVUiPopupMenuLayoutFactory hyperVUiPopupMenuLayoutFactory;

    /**
     * Spring supplies every dependency through this constructor, and they stay unchanged for all
     * panels built later.
     */
    @Autowired
    public HyperVUiRestorePanelFactory(
        StringResource strRes,
        UiImages uiImages,
        UiStyles styles,
        UiPreconditions uiPreconditions,
        UiDeveloperMode featureFlags,
        HyperVUiRestoreController hypervUiRestoreController,
        RestoreModel restoreModel,
        AsyncRequestService asyncRequestService,
        EventBus eventBus,
        HyperVUiPopupMenuLayoutFactory hyperVUiPopupMenuLayoutFactory) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.styles = styles;
        this.uiPreconditions = uiPreconditions;
        this.featureFlags = featureFlags;
        this.hypervUiRestoreController = hypervUiRestoreController;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.hyperVUiPopupMenuLayoutFactory = hyperVUiPopupMenuLayoutFactory;
    }

    /**
     * The owner frame becomes the parent of the panel's dialogs. No panel is cached, so two calls
     * give two panels that share one controller and one restore model.
     */
    public HyperVUiRestorePanel create(JFrame owner) {
        return new HyperVUiRestorePanel(
            owner,
            strRes,
            uiImages,
            styles,
            uiPreconditions,
            featureFlags,
            hypervUiRestoreController,
            restoreModel,
            asyncRequestService,
            eventBus,
            hyperVUiPopupMenuLayoutFactory);
    }
}
