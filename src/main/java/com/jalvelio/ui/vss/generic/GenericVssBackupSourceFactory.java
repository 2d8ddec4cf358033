package com.jalvelio.ui.vss.generic;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssWriterComponentModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the applications tab of the backup view from the service's VSS model: the writers with
 * the components that can be backed up, marked as the service's selection includes them. The
 * service offers no route to change that selection, so the tab is read-only.
 */
@Component
public class GenericVssBackupSourceFactory {

    private final StringResource strRes;
    private final UiStyles styles;
    private final UiImages uiImages;
    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;

    @Autowired
    public GenericVssBackupSourceFactory(StringResource strRes, UiStyles styles, UiImages uiImages,
                                         UiPreconditions uiPreconditions, TreePathFactory treePathFactory) {
        this.strRes = strRes;
        this.styles = styles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
    }

    public GenericVssUiView create(GenericVssTransferModel model) {
        // Not editable, so include, exclude and clear do nothing and no context menu opens; only
        // components selectable for backup are listed.
        GenericVssUiController controller = new GenericVssUiController(treePathFactory, false,
                GenericVssWriterComponentModel::isSelectableForBackup);
        // Loaded before the view exists, so this reset reaches no listener; the view's own first
        // refresh shows the selection.
        controller.reset(model.getWriters(), model.getSelectionModel());
        // Each view gets its own new bus, so its selection events are not shared with other views.
        return new GenericVssUiView(strRes, styles, uiImages, uiPreconditions, controller, new EventBus());
    }
}
