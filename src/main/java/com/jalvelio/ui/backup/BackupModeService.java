/*
 * Forwards backup-mode requests to FeaturesUiService, either reading the features model or storing
 * an FSR transfer model. It holds no state of its own, and both methods are package-private for
 * use by the controller in this package.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.features.FeaturesUiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupModeService {

    private final FeaturesUiService featuresUiService;

    @Autowired
    public BackupModeService(final FeaturesUiService featuresUiService) {
        this.featuresUiService = featuresUiService;
    }

    FeaturesModel getFeatures() {
        return featuresUiService.getFeatures();
    }

    void setFsrModel(final FsrTransferModel fsrModel) {
        featuresUiService.setFsrModel(fsrModel);
    }

}
