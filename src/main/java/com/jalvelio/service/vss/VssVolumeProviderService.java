/*
 * Chooses the VSS provider for a volume from the saved per-volume choices and falls back to the
 * default provider id from settings.
 */
package com.jalvelio.service.vss;

import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssVolumeProvider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class VssVolumeProviderService implements VssVolumeProvider {

	private final Optional<UUID> defaultProviderId;
	private final VssModel vssModel;
	private final VssProviderModel vssProviderModel;

	VssVolumeProviderService(Optional<UUID> defaultProviderId, VssModel vssModel, VssProviderModel vssProviderModel) {
		this.defaultProviderId = defaultProviderId;
		this.vssModel = vssModel;
		this.vssProviderModel = vssProviderModel;
	}

	@Override
	public Optional<VssProvider> get(String volumeName, String volumeID) {
		List<VssModel.VssProviderConfiguration> providerConfiguration = vssModel.getProviderConfigurations();

		// Only the first configuration whose volume id equals the volume name or id, ignoring
		// case, counts; its provider id is parsed as a UUID and looked up in the provider model.
		Optional<VssProvider> vssProvider = providerConfiguration.stream()
			.filter(configuration -> configuration.getVolumeId().equalsIgnoreCase(volumeName) || configuration.getVolumeId().equalsIgnoreCase(volumeID))
			.map(VssModel.VssProviderConfiguration::getProviderId)
			.findFirst()
			.map(UUID::fromString)
			.flatMap(vssProviderModel::findById);

		// If nothing matched, or the saved provider is not found, the default id is tried; with no
		// default set, the result is empty.
		return vssProvider.isPresent()
			? vssProvider
			:  (defaultProviderId.isPresent() ? vssProviderModel.findById(defaultProviderId.get()) : Optional.empty());
	}

	@Override
	public Collection<VssProvider> getAvailableProviders() {
		return vssProviderModel.getProviders();
	}
}
