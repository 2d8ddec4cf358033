/*
 * Holds the selection totals of one named feature as an immutable value. Jackson builds it from
 * JSON through the annotated constructor, and equality and hashing use all three fields.
 */
package com.jalvelio.layout;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Selection totals of one feature in a backup: its name, how many items were selected and their
 * total size in bytes. Instances are immutable; totals are summed into a new instance.
 */
public class FeatureDetails {

    private final String featureName;
    private final long totalSelectedCount;
    private final long totalSelectedSize;

    /**
     * A feature with nothing selected yet.
     */
    public FeatureDetails(String featureName) {
        // Both totals start at zero, and the delegated constructor still rejects a null name.
        this(featureName, 0L, 0L);
    }

    /**
     * Jackson passes the JSON properties featureName, totalSelectedCount and totalSelectedSize to
     * these parameters. Only the name is checked, and a null name throws NullPointerException.
     * Negative totals are stored as given.
     */
    @JsonCreator
    public FeatureDetails(
            @JsonProperty("featureName") String featureName,
            @JsonProperty("totalSelectedCount") long totalSelectedCount,
            @JsonProperty("totalSelectedSize") long totalSelectedSize) {
        this.featureName = Preconditions.checkNotNull(featureName, "featureName");
        this.totalSelectedCount = totalSelectedCount;
        this.totalSelectedSize = totalSelectedSize;
    }

    public String getFeatureName() {
        return featureName;
    }

    public long getTotalSelectedCount() {
        return totalSelectedCount;
    }

    public long getTotalSelectedSize() {
        return totalSelectedSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes, not instanceof, means a subclass instance never equals a
        // FeatureDetails with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        FeatureDetails that = (FeatureDetails) o;
        return totalSelectedCount == that.totalSelectedCount && totalSelectedSize == that.totalSelectedSize && featureName.equals(that.featureName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so equal instances always share a hash.
        return Objects.hash(featureName, totalSelectedCount, totalSelectedSize);
    }

    @Override
    public String toString() {
        return "FeatureDetails{" +
                "featureName='" + featureName + '\'' +
                ", totalSelectedCount=" + totalSelectedCount +
                ", totalSelectedSize=" + totalSelectedSize +
                '}';
    }
}
