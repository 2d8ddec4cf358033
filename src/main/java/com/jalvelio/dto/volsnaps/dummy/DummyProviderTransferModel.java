/*
 * Holds the dummy provider's settings as Jackson reads them from JSON, with constraints on
 * redirectRootPath that take effect only when a Bean Validation validator checks the instance. The
 * constructor just stores values and performs no checks itself.
 */
package com.jalvelio.dto.volsnaps.dummy;

import com.jalvelio.validation.constraints.AbsolutePath;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

public class DummyProviderTransferModel {

	private final boolean     enabled;

	private final boolean     available;

	private final Set<String> supportedVolumes;

	/**
	 * The constructor does not apply these, so a null or non-conforming path is stored as given
	 * and reported only when validation runs.
	 */
	@ValueNotEmpty
	@AbsolutePath
	private final String      redirectRootPath;

	@JsonCreator
	public DummyProviderTransferModel(
		@JsonProperty("enabled")
		boolean enabled,

		@JsonProperty("available")
		boolean available,

		@JsonProperty("supportedVolumes")
		Set<String> supportedVolumes,

		@JsonProperty("redirectRootPath")
		String redirectRootPath
	) {
		this.enabled = enabled;
		this.available = available;
		// Null becomes an immutable empty set; otherwise Guava's copy throws on null elements and
		// no longer follows the caller's set.
		this.supportedVolumes = supportedVolumes != null ? ImmutableSet.copyOf(supportedVolumes) : Collections.emptySet();
		this.redirectRootPath = redirectRootPath;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAvailable() {
		return available;
	}

	public Set<String> getSupportedVolumes() {
		return supportedVolumes;
	}

	public String getRedirectRootPath() {
		return redirectRootPath;
	}

	@Override
	public String toString() {
		return "DummyProviderTransferModel{enabled=" + enabled + ", available=" + available + ", supportedVolumes="
		       + supportedVolumes + ", redirectRootPath='" + redirectRootPath + '\'' + '}';
	}

}
