/*
 * Holds a dummy provider's settings as Jackson reads them from JSON, pairing each value with a
 * ConfigAnnotationDto of the matching type. The @JsonCreator constructor is the only place state
 * is set, and all fields are final, so the getters return exactly what construction stored. Unlike
 * DummyProviderTransferModel, it carries no validation constraints.
 */
package com.jalvelio.dto.volsnaps.dummy;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

public class DummyProviderAnnotatedTransferModel {

	private final boolean                enabled;

	private final ConfigAnnotationDto<Boolean> enabledAnnotation;

	private final boolean                available;

	private final ConfigAnnotationDto<Boolean> availableAnnotation;

	private final Set<String>            supportedVolumes;

	private final ConfigAnnotationDto<Set<String>> supportedVolumesAnnotation;

	private final String                 redirectRootPath;

	private final ConfigAnnotationDto<String> redirectRootPathAnnotation;

	/**
	 * Jackson maps each JSON property to the parameter of the same name. With default settings, a
	 * missing enabled or available property arrives as false. A missing object or string property
	 * arrives as null and is stored as null, except supportedVolumes.
	 */
	@JsonCreator
	public DummyProviderAnnotatedTransferModel(
		@JsonProperty("enabled")
		boolean enabled,
		@JsonProperty("enabledAnnotation")
		ConfigAnnotationDto<Boolean> enabledAnnotation,

		@JsonProperty("available")
		boolean available,
		@JsonProperty("availableAnnotation")
		ConfigAnnotationDto<Boolean> availableAnnotation,

		@JsonProperty("supportedVolumes")
		Set<String> supportedVolumes,
		@JsonProperty("supportedVolumesAnnotation")
		ConfigAnnotationDto<Set<String>> supportedVolumesAnnotation,

		@JsonProperty("redirectRootPath")
		String redirectRootPath,
		@JsonProperty("redirectRootPathAnnotation")
		ConfigAnnotationDto<String> redirectRootPathAnnotation
	) {
		this.enabled = enabled;
		this.enabledAnnotation = enabledAnnotation;
		this.available = available;
		this.availableAnnotation = availableAnnotation;
		// A null set becomes an immutable empty set, so getSupportedVolumes never returns null.
		// Otherwise Guava copies the input, dropping duplicates and keeping first-seen order, and
		// throws NullPointerException if any element is null; later changes to the caller's set do
		// not show here.
		this.supportedVolumes = supportedVolumes != null ? ImmutableSet.copyOf(supportedVolumes) : Collections.emptySet();
		this.supportedVolumesAnnotation = supportedVolumesAnnotation;
		this.redirectRootPath = redirectRootPath;
		this.redirectRootPathAnnotation = redirectRootPathAnnotation;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
		return enabledAnnotation;
	}

	public boolean isAvailable() {
		return available;
	}

	public ConfigAnnotationDto<Boolean> getAvailableAnnotation() {
		return availableAnnotation;
	}

	public Set<String> getSupportedVolumes() {
		return supportedVolumes;
	}

	public ConfigAnnotationDto<Set<String>> getSupportedVolumesAnnotation() {
		return supportedVolumesAnnotation;
	}

	public String getRedirectRootPath() {
		return redirectRootPath;
	}

	public ConfigAnnotationDto<String> getRedirectRootPathAnnotation() {
		return redirectRootPathAnnotation;
	}

	@Override
	public String toString() {
		// redirectRootPath is always wrapped in single quotes, so a null path prints as 'null'.
		return "DummyProviderAnnotatedTransferModel{enabled=" + enabled + ", enabledAnnotation=" + enabledAnnotation
		       + ", available=" + available + ", availableAnnotation=" + availableAnnotation
		       + ", supportedVolumes=" + supportedVolumes + ", supportedVolumesAnnotation=" + supportedVolumesAnnotation
		       + ", redirectRootPath='" + redirectRootPath + '\'' + ", redirectRootPathAnnotation="
		       + redirectRootPathAnnotation + '}';
	}

}
