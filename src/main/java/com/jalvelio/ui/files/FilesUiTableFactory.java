/*
 * Spring component that holds the shared services and visibility properties, and builds fully
 * initialized files tables for a given controller.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiTableFactory {
    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    /**
     * Injected as the concrete files date accessed property, while the state column property is
     * injected through its interface.
     */
    private final FilesUiDateAccessedVisibleProperty dateAccessedVisibleProperty;
    private final StateColumnVisibleProperty stateColumnVisibleProperty;

    @Autowired
    public FilesUiTableFactory(StringResource strRes,
                               UiStyles uiStyles,
                               UiImages uiImages,
                               UiPreconditions uiPreconditions,
                               FilesUiDateAccessedVisibleProperty dateAccessedVisibleProperty,
                               StateColumnVisibleProperty stateColumnVisibleProperty) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.dateAccessedVisibleProperty = dateAccessedVisibleProperty;
        this.stateColumnVisibleProperty = stateColumnVisibleProperty;
    }

    /**
     * Calls init only after the constructor has returned, so init runs with every field of the
     * table already assigned. Each call returns a new table.
     */
    FilesUiTable create(FilesUiTableController<? extends TreeTableUiView> controller) {
        FilesUiTable table = new FilesUiTable(
                strRes,
                uiStyles,
                uiImages,
                uiPreconditions,
                dateAccessedVisibleProperty,
                stateColumnVisibleProperty,
                controller);
        table.init();
        return table;
    }
}
