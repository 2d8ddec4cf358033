/*
 * Spring bean that collects the restore panel's dependencies once, so a caller supplies only the
 * owning frame to build an ExchangeUiRestorePanel. Each dependency is held in a single field and
 * passed unchanged to every new panel. As a result, all panels share the same controller, restore
 * model, event bus and popup menu layout factory.
 */
package com.jalvelio.ui.exchange;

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
public class ExchangeUiRestorePanelFactory {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles styles;
    private final UiPreconditions uiPreconditions;
    /**
     * A single controller is injected, so panels created from this factory share its model and
     * read-only state.
     */
    private final ExchangeUiRestoreController controller;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final ExchangeUiPopupMenuLayoutFactory popupMenuLayoutFactory;

    @Autowired
    public ExchangeUiRestorePanelFactory(
            StringResource strRes,
            UiImages uiImages,
            UiStyles styles,
            UiPreconditions uiPreconditions,
            ExchangeUiRestoreController controller,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus,
            ExchangeUiPopupMenuLayoutFactory popupMenuLayoutFactory) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.styles = styles;
        this.uiPreconditions = uiPreconditions;
        this.controller = controller;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.popupMenuLayoutFactory = popupMenuLayoutFactory;
    }

    /**
     * Each call builds a new panel with its own view, even though the controller is shared.
     */
    public ExchangeUiRestorePanel create(JFrame owner) {
        return new ExchangeUiRestorePanel(owner, strRes, uiImages, styles, uiPreconditions, controller, restoreModel,
                asyncRequestService, eventBus, popupMenuLayoutFactory);
    }
}
