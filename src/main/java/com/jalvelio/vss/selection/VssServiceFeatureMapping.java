package com.jalvelio.vss.selection;

import com.jalvelio.common.feature.FeatureType;

import java.util.Set;
import java.util.UUID;

/**
 * Maps a feature type to the class ids of the VSS writers it covers.
 */
public class VssServiceFeatureMapping {
    /**
     * A writer class id may occur in several mappings; the component then appears under each
     * feature.
     */
    private final FeatureType featureType;

    private final Set<UUID> writerIds;

    public VssServiceFeatureMapping(FeatureType featureType, Set<UUID> writerIds) {
        this.featureType = featureType;
        this.writerIds = writerIds;
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public Set<UUID> getWriterIds() {
        return writerIds;
    }
}
