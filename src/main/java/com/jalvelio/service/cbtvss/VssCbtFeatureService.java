/*
 * Contract for the CBT VSS feature, combining feature identity and metadata export with reading
 * and writing its settings model. Identity is fixed to FeatureType.CBT_VSS by the default methods,
 * so implementations need not supply it.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.cbt.VssCbtSettingsModel;

import java.io.IOException;

public interface VssCbtFeatureService extends IdentifiableFeature, MetaDataService {

    /**
     * Metadata path name under which the settings model is exported and restored.
     */
    String MODEL_NAME = "VssCbtModel.json";

    @Override
    default int getId() {
        return FeatureType.CBT_VSS.getId();
    }

    @Override
    default String getInternalName() {
        return FeatureType.CBT_VSS.getName();
    }

    VssCbtSettingsModel getModel();

    void setModel(VssCbtSettingsModel model) throws IOException;
}
