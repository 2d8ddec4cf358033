/*
 * Spring-managed factory that holds the shared UI services and, for each call, builds a new
 * archiving start panel wired to a given controller, wrapped in the dialog content view that hosts
 * it.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.OptionsDialogService;
import com.google.common.eventbus.EventBus;

import org.springframework.stereotype.Component;

@Component
class ArchivingUiStartDialogContentViewFactory {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
    private final OptionsDialogService optionsDialogService;

    public ArchivingUiStartDialogContentViewFactory(
            StringResource strRes, UiImages uiImages, UiStyles uiStyles,
            EventBus eventBus, OptionsDialogService optionsDialogService) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.eventBus = eventBus;
        this.optionsDialogService = optionsDialogService;
    }

    /**
     * Each call creates a separate panel and view. The same event bus instance goes to both, which
     * is what lets the view react to the panel's loading, toggle and close events.
     */
    UiDialogContentView createDialogView(ArchivingUiController controller) {
        ArchivingUiStartPanel panel = new ArchivingUiStartPanel(
                strRes, uiImages, uiStyles, eventBus, controller, optionsDialogService);
        return new ArchivingUiStartDialogContentView(strRes, eventBus, panel);
    }

}
