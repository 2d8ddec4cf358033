/*
 * Spring component that is the ExchangeUiView wired to the backup controller and the shared popup
 * menu factory. All behaviour comes from ExchangeUiView. ExchangeUiBackupSourceFactory sets the
 * model on this one instance before handing it out.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiBackupView extends ExchangeUiView {
    
    @Autowired
    ExchangeUiBackupView(
            StringResource strRes,
            UiImages uiImages,
            UiStyles uiStyles,
            UiPreconditions uiPreconditions,
            ExchangeUiBackupController controller,
            ExchangeUiPopupMenuLayoutFactory exchangeUiPopupMenuLayoutFactory) {

        super(
                strRes,
                uiImages,
                uiStyles,
                uiPreconditions,
                controller,
                exchangeUiPopupMenuLayoutFactory);

    }

}
