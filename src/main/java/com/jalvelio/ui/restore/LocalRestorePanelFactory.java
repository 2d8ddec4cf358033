/*
 * Spring component that builds a LocalRestorePanel for a given owner frame. Each call creates a
 * fresh empty-selection dialog and setup controller bound to that frame. The injected local source
 * and restore model are the same instances for every panel.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.restore.setup.RestoreSetupController;
import com.jalvelio.ui.restore.setup.RestoreSetupControllerFactory;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LocalRestorePanelFactory {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final LocalRestoreSource restoreSource;
    private final RestoreSetupControllerFactory restoreSetupControllerFactory;
    private final RestoreModel restoreModel;

    @Autowired
    public LocalRestorePanelFactory(
            StringResource strRes,
            UiImages uiImages,
            LocalRestoreSource restoreSource,
            RestoreSetupControllerFactory restoreSetupControllerFactory,
            RestoreModel restoreModel)
    {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreSource = restoreSource;
        this.restoreSetupControllerFactory = restoreSetupControllerFactory;
        this.restoreModel = restoreModel;
    }

    LocalRestorePanel create(JFrame owner) {
        // The empty-selection dialog and the setup controller are both parented on this call's
        // owner frame.
        RestoreEmptyView restoreEmptyView = new RestoreEmptyView(owner, strRes);
        RestoreSetupController restoreSetupController = restoreSetupControllerFactory.create(owner);

        return new LocalRestorePanel(
                restoreSource,
                strRes,
                uiImages,
                restoreSetupController,
                restoreEmptyView,
                restoreModel
        );
    }
}
