/*
 * Spring component that holds the services an ApplicationsRestorePanel needs and builds a new
 * panel for each owner frame passed to create. Every panel it creates shares the same controller,
 * restore model, async service and event bus instances injected here.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.vss.generic.GenericVssUiRestoreController;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.stereotype.Component;

@Component
class ApplicationsRestorePanelFactory {
    private final StringResource strRes;
    private final UiStyles styles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    /**
     * A single injected controller is handed to every panel this factory creates, so such panels
     * share one selection state.
     */
    private final GenericVssUiRestoreController genericVssUiRestoreController;
    private final RestoreModel restoreModel;

    public ApplicationsRestorePanelFactory(
            StringResource strRes,
            UiStyles styles,
            UiImages uiImages,
            UiPreconditions uiPreconditions,
            AsyncRequestService asyncRequestService,
            EventBus eventBus,
            GenericVssUiRestoreController genericVssUiRestoreController,
            RestoreModel restoreModel)
    {
        this.strRes = strRes;
        this.styles = styles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.genericVssUiRestoreController = genericVssUiRestoreController;
        this.restoreModel = restoreModel;
    }

    /**
     * The owner frame is the only input that changes per call; it parents the panel's no-selection
     * dialog.
     */
    ApplicationsRestorePanel create(JFrame owner) {
        return new ApplicationsRestorePanel(
                owner,
                strRes,
                styles,
                uiImages,
                uiPreconditions,
                genericVssUiRestoreController,
                restoreModel,
                asyncRequestService,
                eventBus
        );
    }
}
