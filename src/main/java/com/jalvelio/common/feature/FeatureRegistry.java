package com.jalvelio.common.feature;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the features of the application: every bean that is an {@link IdentifiableFeature}. The beans
 * are looked up on each call rather than at construction, so features that depend on services using
 * this registry do not form a creation cycle.
 */
@Component
public class FeatureRegistry {

    private final ObjectProvider<IdentifiableFeature> features;

    @Autowired
    public FeatureRegistry(final ObjectProvider<IdentifiableFeature> features) {
        // Keeps only the provider. No feature bean is created at construction.
        this.features = features;
    }

    /**
     * @return All feature beans, in bean order.
     */
    public List<IdentifiableFeature> allIdentifiableFeatures() {
        // Builds a new list on each call, in the order Spring gives from Ordered and @Order.
        return features.orderedStream().collect(Collectors.toList());
    }

}
