/*
 * Builds a VssModel from the detected providers plus the saved volume choices, edits those
 * choices, and creates the lookup that picks a provider for each volume. Every method reloads the
 * saved choices through VssFeatureIO, so each result reflects the file at call time.
 */
package com.jalvelio.service.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssVolumeProvider;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VssFeatureService {
	private final VssFeatureIO vssFeatureIO;
	private final VssProviderIdSetting vssProviderIdSetting;
	private final SettingStore settingStore;
	private final StringResource strRes;

	@Autowired
	public VssFeatureService(
		VssFeatureIO vssFeatureIO,
		VssProviderIdSetting vssProviderIdSetting,
		SettingStore settingStore,
		StringResource strRes
	) {
		this.vssFeatureIO = vssFeatureIO;
		this.vssProviderIdSetting = vssProviderIdSetting;
		this.settingStore = settingStore;
		this.strRes = strRes;
	}

	public boolean isSupported() {
		// Support is decided by the JNA platform check alone and is true only on Windows.
		return Platform.isWindows();
	}

	public void updateConfiguration(VssProviderModel vssProviderModel, VssModel.VssProviderConfiguration vssProviderConfiguration) {
		// Keeps every saved entry except those for the same volume, compared ignoring case, then
		// appends the new one; saving c:→p3 over [C:→p1, D:→p2] gives [D:→p2, c:→p3].
		List<VssModel.VssProviderConfiguration> updatedConfiguration = getVssModel(vssProviderModel).getProviderConfigurations().stream()
			.filter(configuration -> !configuration.getVolumeId().equalsIgnoreCase(vssProviderConfiguration.getVolumeId()))
			.collect(Collectors.toList());

		updatedConfiguration.add(vssProviderConfiguration);

		vssFeatureIO.save(updatedConfiguration);
	}

	public void removeConfiguration(VssProviderModel vssProviderModel, String volumeId) {
		// Rewrites the file without any entry for the volume; an unknown volume id saves the list
		// unchanged.
		List<VssModel.VssProviderConfiguration> updatedConfiguration = getVssModel(vssProviderModel).getProviderConfigurations().stream()
			.filter(configuration -> !configuration.getVolumeId().equalsIgnoreCase(volumeId))
			.collect(Collectors.toList());

		vssFeatureIO.save(updatedConfiguration);
	}

	public VssModel getVssModel(VssProviderModel vssProviderModel) {
		ImmutableList<VssModel.VssProviderModel> providers = getVssProviders(vssProviderModel);

		List<VssModel.VssProviderConfiguration> providerConfiguration = getProviderConfiguration();

		return new VssModel(providers, providerConfiguration);
	}

	private List<VssModel.VssProviderConfiguration> getProviderConfiguration() {
		return vssFeatureIO.load();
	}

	private ImmutableList<VssModel.VssProviderModel> getVssProviders(VssProviderModel vssProviderModel) {
		ImmutableList.Builder<VssModel.VssProviderModel> providers = new ImmutableList.Builder<>();
		// The list always starts with a placeholder for the default provider, which has an empty
		// id and version and a localized name, ahead of the detected providers.
		providers.add(new VssModel.VssProviderModel("", strRes.getString("vss.default.provider.name"), ""));

		// Provider UUIDs are turned into strings here, the same form that configurations hold and
		// that VssVolumeProviderService parses back.
		List<VssModel.VssProviderModel> collectedProviders = vssProviderModel.getProviders().stream()
			.map(provider -> new VssModel.VssProviderModel(provider.getId().toString(), provider.getName(), provider.getVersion()))
			.collect(Collectors.toList());

		providers.addAll(collectedProviders);
		return providers.build();
	}

	public VssVolumeProvider createVssVolumeProvider(VssProviderModel vssProviderModel) {
		// The returned provider works on a snapshot, because the default id and the model are read
		// now, so later saves don't affect it.
		Optional<UUID> defaultProviderId = vssProviderIdSetting.getUuid(settingStore);
		return new VssVolumeProviderService(defaultProviderId, getVssModel(vssProviderModel), vssProviderModel);
	}
}
