/*
 * Spring-managed subclass of SqlUiView that adds no behaviour of its own. It only passes its
 * injected resources to the base constructor, binding the server backup controller and the popup
 * menu layout factory.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiBackupView extends SqlUiView {

    @Autowired
    public SqlUiBackupView(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions,
            SqlUiServerBackupController controller, SqlUiPopupMenuLayoutFactory popupMenuLayoutFactory) {
        super(strRes, styles, uiImages, uiPreconditions, controller, popupMenuLayoutFactory);
    }
}
