package com.jalvelio.common.feature;

/**
 * A feature known by the numeric id and internal name of its {@link FeatureType}; the id is the one
 * account licences are given for.
 */
public interface IdentifiableFeature extends Feature {

    /**
     * @return The feature id, as {@link FeatureType#getId()}.
     */
    int getId();

    /**
     * @return The internal name, as {@link FeatureType#getName()}.
     */
    String getInternalName();

}
