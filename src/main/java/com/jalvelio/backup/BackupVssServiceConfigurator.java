/*
 * Prepares VSS backup services and merges their metadata into an items source in a fixed order.
 * Enabled services first load the last backup input. Then every service, enabled or not, updates
 * from the live model. Finally the enabled services' meta items are appended to the source.
 */
package com.jalvelio.backup;

import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class BackupVssServiceConfigurator {
	private final List<VssBackupService> allServices;
	private final List<VssBackupService> enabledServices;

	public BackupVssServiceConfigurator(List<VssBackupService> allServices, List<VssBackupService> enabledServices) {
		this.allServices = allServices;
		this.enabledServices = enabledServices;
	}

	public MetaDataItemsSource configure(VssTreeModel liveModel,
			Optional<MetaInput> lastBackupInput,
			MetaDataItemsSource source) throws IOException {
		for (VssBackupService backupService : enabledServices) {
			backupService.initializeLastBackup(lastBackupInput);
		}

		for (VssBackupService backupService : allServices) {
			backupService.update(liveModel);
		}

		// Each concat result replaces source, so items pile up in enabled-service order. With no
		// enabled services the given source is returned unchanged.
		for (VssBackupService backupService : enabledServices) {
			source = source.concat(backupService.getMetaItems());
		}
		return source;
	}

	/**
	 * Holds no services, so configure returns its source argument unchanged.
	 */
	public static BackupVssServiceConfigurator empty() {
		return new BackupVssServiceConfigurator(Collections.emptyList(), Collections.emptyList());
	}
}
