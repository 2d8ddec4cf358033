/*
 * Collects VSS services and customizers in registration order. For each run, it hands every
 * service the customizers enabled by the current settings to produce backup or size services.
 */
package com.jalvelio.service.vss;

import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssPathResolver;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class VssServiceRegistry {
	private final List<VssService> vssServices = Lists.newArrayList();
	private final List<VssServiceCustomizer> vssConfigurators = Lists.newArrayList();

	public void register(VssServiceCustomizer configurator) {
		// Guava's checkNotNull throws NullPointerException carrying this name, so a null never
		// enters the list.
		Preconditions.checkNotNull(configurator, "configurator");
		vssConfigurators.add(configurator);
	}

	public void register(VssService vssService) {
		Preconditions.checkNotNull(vssService, "service");
		vssServices.add(vssService);
	}

	private List<VssServiceCustomizer> getConfigurators(SettingStore settingStore) {
		// Enablement is checked against the store passed in, so one registry can give different
		// customizer sets for different settings.
		return vssConfigurators.stream()
			.filter(customizer -> customizer.isEnabled(settingStore))
			.collect(Collectors.toList());
	}

	public List<VssBackupService> snapBackupServices(VssPathResolver vssPathResolver, SettingStore settingStore) {
		// Yields one backup service per registered service, in registration order; the enabled
		// customizers are recomputed for each service.
		return vssServices.stream()
			.map(vssService -> vssService.snapForBackup(getConfigurators(settingStore), vssPathResolver, settingStore))
			.collect(Collectors.toList());
	}

	public List<VssSizeService> snapSizeServices(VssPathResolver vssPathResolver, SettingStore settingStore) {
		return vssServices.stream()
			.map(vssService -> vssService.snapForSize(getConfigurators(settingStore), vssPathResolver, settingStore))
			.collect(Collectors.toList());
	}
}
