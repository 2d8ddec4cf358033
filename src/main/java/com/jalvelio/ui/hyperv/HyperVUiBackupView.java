/*
 * Provides the backup variant of the Hyper-V view as a Spring component, passing its collaborators
 * straight to HyperVUiView with HyperVUiBackupController as the controller.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HyperVUiBackupView extends HyperVUiView {

    @Autowired
    HyperVUiBackupView(StringResource strRes,
                       UiImages uiImages,
                       UiStyles styles,
                       UiPreconditions uiPreconditions,
                       UiDeveloperMode featureFlags,
                       HyperVUiBackupController controller,
                       HyperVUiPopupMenuLayoutFactory popupMenuLayoutFactory) {
        // Adds no behaviour of its own; everything beyond this constructor is inherited.
        super(strRes, uiImages, styles, uiPreconditions, featureFlags, controller, popupMenuLayoutFactory);
    }
}
