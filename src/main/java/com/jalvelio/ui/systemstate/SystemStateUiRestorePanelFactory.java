/*
 * Builds restore-mode panels for the system-state tree from collaborators injected once by Spring.
 * Each call to create makes a new panel for the given owner frame. Every panel receives the same
 * controller instance, so panels made by one factory share its model, selection and single view
 * reference.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModel;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStateUiRestorePanelFactory {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles styles;
    private final UiPreconditions uiPreconditions;
    private final SystemStateUiRestoreController systemStateUiRestoreController;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;

    /**
     * Only stores the dependencies; nothing is built until create is called.
     */
    @Autowired
    public SystemStateUiRestorePanelFactory(
            StringResource strRes,
            UiImages uiImages,
            UiStyles styles,
            UiPreconditions uiPreconditions,
            SystemStateUiRestoreController systemStateUiRestoreController,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus
    ) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.styles = styles;
        this.uiPreconditions = uiPreconditions;
        this.systemStateUiRestoreController = systemStateUiRestoreController;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
    }

    /**
     * The owner frame becomes the parent of the dialogs the panel shows during restore; all other
     * arguments come from the factory's fields.
     */
    public SystemStateUiRestorePanel create(JFrame owner) {
        return new SystemStateUiRestorePanel(
                owner,
                strRes, uiImages, styles, uiPreconditions,
                systemStateUiRestoreController,
                restoreModel,
                asyncRequestService,
                eventBus
        );
    }
}
