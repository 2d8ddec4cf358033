/*
 * Holds one version-0 dummy config that Jackson builds through the annotated constructor, keeping
 * all four values in final fields so the object never changes after creation.
 */
package com.talrotro.volsnaps.dummy.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

public class DummyProviderConfigModelV0 extends DummyProviderConfigModel {
    private final boolean enabled;
    private final boolean available;
    private final Set<String> supportedVolumes;
    private final String redirectRootPath;

    /**
     * Under Jackson's defaults, absent boolean properties arrive as false and an absent
     * redirectRootPath stays null; ImmutableSet.copyOf throws NullPointerException if the incoming
     * set holds a null element.
     */
    @JsonCreator
    public DummyProviderConfigModelV0(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("available") boolean available,
            @JsonProperty("supportedVolumes") Set<String> supportedVolumes,
            @JsonProperty("redirectRootPath") String redirectRootPath
    ) {
        this.enabled = enabled;
        this.available = available;
        // copying into a Guava ImmutableSet keeps later changes to the caller's set from leaking in
        this.supportedVolumes = supportedVolumes != null ? ImmutableSet.copyOf(supportedVolumes) : Collections.emptySet();
        this.redirectRootPath = redirectRootPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Never null: this is either the immutable copy or Collections.emptySet, and callers can
     * modify neither.
     */
    public Set<String> getSupportedVolumes() {
        return supportedVolumes;
    }

    public String getRedirectRootPath() {
        return redirectRootPath;
    }

    @Override
    public String toString() {
        return "DummyProviderConfigModelV0{"
                + "enabled=" + enabled
                + ", available=" + available
                + ", supportedVolumes=" + supportedVolumes
                + ", redirectRootPath='" + redirectRootPath + '\''
                + '}';
    }
}
