/*
 * Defines the instant data feature contract: implementations report licensing and produce a launch
 * model. The default methods tie the feature's id and internal name to the INSTANT_DATA feature
 * type. The cleanup and download services both place their files in the folder named here, under
 * the shared program data directory.
 */
package com.jalvelio.service.instantdata;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;

public interface InstantDataService extends IdentifiableFeature {
    String DATA_FOLDER_NAME = "instantdata";

    boolean isLicensed();

    InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel launchRequestModel)
            throws InstantDataPrepareException;

    @Override
    default int getId() {
        return FeatureType.INSTANT_DATA.getId();
    }

    @Override
    default String getInternalName() {
        return FeatureType.INSTANT_DATA.getName();
    }

    interface LicensedCheck {
        boolean check();
    }

    /**
     * Checked error from getInstantData when download, verification or session creation fails.
     */
    class InstantDataPrepareException extends Exception {
        public InstantDataPrepareException(String message) {
            super(message);
        }

        public InstantDataPrepareException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
