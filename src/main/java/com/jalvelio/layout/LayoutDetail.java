package com.jalvelio.layout;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The JSON part of a layout: the features the backup holds (feature id to name), free-form
 * parameters that features record for later runs, and the operating system that made the backup.
 * <p>
 * The version tells which fields a stored detail can have: parameters exist from version 3 on, so
 * a detail read without a version is taken as version 2. A detail built here is always
 * {@link #CURRENT_VERSION}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LayoutDetail {

    public static final int CURRENT_VERSION = 3;

    /**
     * Version given to stored details that carry no version field.
     */
    static final int UNVERSIONED = 2;

    private final int version;
    private final Map<Integer, String> features;
    private final Map<String, Object> params;
    /**
     * Left out of the JSON when null, by the class's NON_NULL rule; version and both maps are
     * never null, so they are always written.
     */
    private final Os os;

    /**
     * Always CURRENT_VERSION, even when params is empty.
     */
    public LayoutDetail(Map<Integer, String> features, Map<String, ?> params, Os os) {
        this(CURRENT_VERSION, features, params, os);
    }

    @JsonCreator
    public LayoutDetail(
            @JsonProperty("version") Integer version,
            @JsonProperty("features") Map<Integer, String> features,
            @JsonProperty("params") Map<String, ?> params,
            @JsonProperty("os") Os os) {
        // A stored detail without a version field reads as version 2, from before parameters
        // existed.
        this.version = version == null ? UNVERSIONED : version;
        // ImmutableMap.copyOf throws on a null key or value, so a feature with a null name fails
        // here.
        this.features = features == null ? ImmutableMap.of() : ImmutableMap.copyOf(features);
        // Parameter values come from JSON and may be null, which an ImmutableMap would refuse.
        this.params = params == null ? ImmutableMap.of() : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(params));
        this.os = os;
    }

    public int getVersion() {
        return version;
    }

    public Map<Integer, String> getFeatures() {
        return features;
    }

    /**
     * A read-only view of a private copy: changes to the map passed in don't show, and a put
     * through it throws UnsupportedOperationException.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Null only for a stored detail that has no operating system recorded.
     */
    public Os getOs() {
        return os;
    }

    /**
     * A copy of this detail with the given operating system.
     */
    public LayoutDetail withOs(Os os) {
        // Keeps this detail's version, so a version-2 detail read from storage stays version 2
        // after the operating system is filled in.
        return new LayoutDetail(version, features, params, os);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LayoutDetail that = (LayoutDetail) o;
        return version == that.version && features.equals(that.features) && params.equals(that.params) && Objects.equals(os, that.os);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, features, params, os);
    }

    @Override
    public String toString() {
        return "LayoutDetail{" +
                "version=" + version +
                ", features=" + features +
                ", params=" + params +
                ", os=" + os +
                '}';
    }
}
