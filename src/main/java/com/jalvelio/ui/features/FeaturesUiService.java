/*
 * Reads the feature model from the backend and posts an FSR transfer model back, both through
 * RestService. Each method first checks that it is running on a background thread, since both are
 * remote calls.
 */
package com.jalvelio.ui.features;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeaturesUiService {
    private final UiPreconditions uiPreconditions;
    private final RestService restService;
    private final UiDeveloperMode developerMode;

    @Autowired
    public FeaturesUiService(UiPreconditions uiPreconditions, RestService restService,
                             UiDeveloperMode developerMode) {
        this.uiPreconditions = uiPreconditions;
        this.restService = restService;
        this.developerMode = developerMode;
    }

    public FeaturesModel getFeatures() {
        uiPreconditions.checkBackgroundThread();
        // The beta query parameter carries the result of asking developer mode about either of two
        // beta flags, so the returned features can depend on those flags.
        return restService.getForObject(
                "features?beta={beta}",
                FeaturesModel.class,
                developerMode.any(BetaFeatureFlag.VSS_EXCHANGE, BetaFeatureFlag.VSS_GENERIC));
    }

    public void setFsrModel(FsrTransferModel fsrModel) {
        uiPreconditions.checkBackgroundThread();
        // The response body is not used.
        restService.postForEntity("fsr", fsrModel, FsrTransferModel.class);
    }
}
