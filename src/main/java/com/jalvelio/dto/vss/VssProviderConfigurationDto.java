/*
 * Links one volume id to one provider id, compared by value so that entries can be matched or kept
 * in hash-based collections.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VssProviderConfigurationDto {
	private final String volumeId;
	private final String providerId;

	/**
	 * Either id may be null after deserialisation; equals and hashCode both cope with nulls.
	 */
	public VssProviderConfigurationDto(@JsonProperty("volumeId") final String volumeId,
									   @JsonProperty("providerId") final String providerId) {
		this.volumeId = volumeId;
		this.providerId = providerId;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public String getProviderId() {
		return providerId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final VssProviderConfigurationDto that = (VssProviderConfigurationDto) o;
		// Objects.equals treats two null ids as equal, so two entries that both lack a volume id
		// match on provider id alone.
		return Objects.equals(getVolumeId(), that.getVolumeId()) &&
				Objects.equals(getProviderId(), that.getProviderId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getVolumeId(), getProviderId());
	}

	@Override
	public String toString() {
		// The quotes are added around any value, so a null id prints as 'null'.
		return "VssProviderConfiguration{" +
				"volumeId='" + volumeId + '\'' +
				", providerId='" + providerId + '\'' +
				'}';
	}
}
