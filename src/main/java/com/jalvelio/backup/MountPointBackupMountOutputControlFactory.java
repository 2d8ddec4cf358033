/*
 * Opens one primary output, plus one output per copy factory, all for the same mount path, mount
 * id and previous mount id. It then bundles them with the index and cache suffixes and the
 * descriptor into a MountPointBackupOutputControl.
 */
package com.jalvelio.backup;

import com.talrotro.telemetry.TelemetrySession;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class MountPointBackupMountOutputControlFactory {
	private MountPointBackupOutputFactory primaryFactory;
	private List<MountPointBackupOutputFactory> copyFactories;

	public MountPointBackupMountOutputControlFactory(MountPointBackupOutputFactory primaryFactory,
													 List<MountPointBackupOutputFactory> copyFactories) {
		this.primaryFactory = primaryFactory;
		this.copyFactories = copyFactories;
	}

	public MountPointBackupOutputControl openOutput(MountPointDescriptor mountPointDescriptor, UUID mountId, Optional<UUID> previousMountId, String inputIndexSuffix,
														 String outputCacheSuffix, TelemetrySession telemetrySession) {
		MountPointBackupOutput primary = primaryFactory.openOutput(mountPointDescriptor.getPath(), mountId, previousMountId, telemetrySession);
		// Copies open in list order after the primary; an empty copy factory list gives a control
		// with no copies.
		List<MountPointBackupOutput> copies = copyFactories.stream()
				.map(f -> f.openOutput(mountPointDescriptor.getPath(), mountId, previousMountId, telemetrySession))
				.collect(Collectors.toList());

		return new MountPointBackupOutputControl(primary, copies, inputIndexSuffix, outputCacheSuffix, mountPointDescriptor);
	}
}
