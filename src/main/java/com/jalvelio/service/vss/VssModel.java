/*
 * Holds two lists describing VSS state: the available providers and the per-volume provider
 * choices. Both lists are stored as given, without copying.
 */
package com.jalvelio.service.vss;

import java.util.List;

public class VssModel {
	private final List<VssProviderModel> providers;
	private final List<VssProviderConfiguration> providerConfigurations;

	public VssModel(List<VssProviderModel> providers, List<VssProviderConfiguration> providerConfigurations) {
		this.providers = providers;
		this.providerConfigurations = providerConfigurations;
	}

	public List<VssProviderModel> getProviders() {
		return providers;
	}
	public List<VssProviderConfiguration> getProviderConfigurations() {
		return providerConfigurations;
	}

	/**
	 * One provider entry; its id is a UUID string, or empty for the default placeholder that
	 * VssFeatureService adds.
	 */
	static class VssProviderModel {
		private final String id;
		private final String name;
		private final String version;

		public VssProviderModel(String id, String name, String version) {
			this.id = id;
			this.name = name;
			this.version = version;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}
	}

	/**
	 * Maps one volume, matched by name or id, to a provider id string that
	 * VssVolumeProviderService parses as a UUID.
	 */
	public static class VssProviderConfiguration {
		private final String volumeId;
		private final String providerId;

		public VssProviderConfiguration(String volumeId, String providerId) {
			this.volumeId = volumeId;
			this.providerId = providerId;
		}

		public String getVolumeId() {
			return volumeId;
		}

		public String getProviderId() {
			return providerId;
		}
	}
}
