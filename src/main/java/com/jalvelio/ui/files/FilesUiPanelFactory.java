/*
 * Spring component that builds FilesUiPanel instances from injected strings, styles, images, UI
 * preconditions, a table factory and telemetry, combined on each create call with the caller's
 * controller and detail views.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiDetailView;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiPanelFactory {

    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    private final FilesUiTableFactory filesUiTableFactory;
    /**
     * Used only to build the custom view; the panel itself receives no telemetry.
     */
    private final TelemetryOperations telemetry;

    @Autowired
    FilesUiPanelFactory(StringResource strRes,
                        UiStyles uiStyles,
                        UiImages uiImages,
                        UiPreconditions uiPreconditions,
                        FilesUiTableFactory filesUiTableFactory,
                        TelemetryOperations telemetry) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.filesUiTableFactory = filesUiTableFactory;
        this.telemetry = telemetry;
    }

    /**
     * Each call makes a new table and a new FilesUiCustomView, so panels share only the injected
     * dependencies. The one controller is wired into the table, the custom view and the panel, so
     * all three work against the same controller.
     */
    public FilesUiPanel create(FilesUiController controller,
                               TreeTableUiDetailView... detailViews) {
        return new FilesUiPanel(strRes,
                                uiStyles,
                                uiImages,
                                uiPreconditions,
                                filesUiTableFactory.create(controller),
                                new FilesUiCustomView(strRes, controller, uiImages, telemetry),
                                controller,
                                detailViews);
    }

}
