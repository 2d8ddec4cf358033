package com.jalvelio.common.vss;

import com.jalvelio.common.feature.FeatureType;

/**
 * What every VSS backed feature service tells about itself without a VSS session: the name shown
 * to the user and the feature type its selections are recorded under.
 */
public interface VssServiceSnap {

    String getName();

    /**
     * Selections of this feature are recorded under this type.
     */
    FeatureType getFeatureType();
}
