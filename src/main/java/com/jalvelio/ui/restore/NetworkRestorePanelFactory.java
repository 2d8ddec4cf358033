/*
 * Spring component that creates a NetworkRestorePanel for a given owner frame. The empty-selection
 * dialog and the setup controller are new per call and tied to that frame. The network source and
 * restore model are injected once and shared by every panel.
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
class NetworkRestorePanelFactory {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final NetworkRestoreSource restoreSource;
    private final RestoreSetupControllerFactory restoreSetupControllerFactory;
    private final RestoreModel restoreModel;

    @Autowired
    public NetworkRestorePanelFactory(
            StringResource strRes,
            UiImages uiImages,
            NetworkRestoreSource restoreSource,
            RestoreSetupControllerFactory restoreSetupControllerFactory,
            RestoreModel restoreModel)
    {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreSource = restoreSource;
        this.restoreSetupControllerFactory = restoreSetupControllerFactory;
        this.restoreModel = restoreModel;
    }

    NetworkRestorePanel create(JFrame owner) {
        // Both per-panel helpers are parented on the owner frame supplied to this call.
        RestoreEmptyView restoreEmptyView = new RestoreEmptyView(owner, strRes);
        RestoreSetupController restoreSetupController = restoreSetupControllerFactory.create(owner);

        return new NetworkRestorePanel(
                strRes,
                uiImages,
                restoreSource,
                restoreSetupController,
                restoreEmptyView,
                restoreModel
        );
    }
}
