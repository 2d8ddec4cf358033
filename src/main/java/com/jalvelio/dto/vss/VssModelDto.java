/*
 * Holds the list of VSS providers and the list of volume-to-provider configuration entries, as
 * read by Jackson through the annotated constructor. Both lists are replaced by empty lists when
 * absent, which lets equals and hashCode compare them without null checks.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class VssModelDto {
	public static final String MODEL_NAME = "VssModel.json";
	private final List<VssProviderModelDto> providers;
	private final List<VssProviderConfigurationDto> providerConfiguration;

	/**
	 * The JSON key for the second list is configuration, not providerConfiguration, so renaming
	 * the parameter alone does not change the wire format.
	 */
	@JsonCreator
	public VssModelDto(
			@JsonProperty("providers") final List<VssProviderModelDto> providers,
			@JsonProperty("configuration") final List<VssProviderConfigurationDto> providerConfiguration) {
		// Supplied lists are stored as given rather than copied, so later changes the caller makes
		// to them show through the getters.
		this.providers = Optional.ofNullable(providers).orElseGet(Collections::emptyList);
		this.providerConfiguration = Optional.ofNullable(providerConfiguration).orElseGet(Collections::emptyList);
	}

	public List<VssProviderModelDto> getProviders() {
		return providers;
	}

	public List<VssProviderConfigurationDto> getProviderConfiguration() {
		return providerConfiguration;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final VssModelDto vssModel = (VssModelDto) o;
		return getProviders().equals(vssModel.getProviders()) &&
				getProviderConfiguration().equals(vssModel.getProviderConfiguration());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getProviders(), getProviderConfiguration());
	}

	@Override
	public String toString() {
		return "VssModel{" +
				"providers=" + providers +
				", providerConfiguration=" + providerConfiguration +
				'}';
	}
}
