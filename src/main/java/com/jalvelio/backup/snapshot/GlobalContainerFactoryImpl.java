/*
 * Holds the settings shared by all global containers of one backup and builds a new
 * GlobalContainerImpl on each create call. It combines those settings with the payload id,
 * progress callback and performance service given for that payload. Each container also gets its
 * own new Lz4ChunkCompression instance.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.common.file.FileService;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.security.SecurityServiceProvider;

import java.nio.file.Path;
import java.util.UUID;

class GlobalContainerFactoryImpl implements GlobalContainerFactory {
	private final FileService fileService;
	private final GlobalContainerFunctions globalContainerFunctions;
	private final SecurityServiceProvider securityServiceProvider;
	/**
	 * Folder that receives the containers; GlobalContainerService sets it to the .global sibling
	 * of the backup path.
	 */
	private final Path globalPath;
	private final GlobalThreshold globalThreshold;
	/**
	 * Passed through to each container and on to the full entry writers it creates.
	 */
	private final boolean primary;

	GlobalContainerFactoryImpl(FileService fileService,
							   GlobalContainerFunctions globalContainerFunctions,
							   SecurityServiceProvider securityServiceProvider,
							   Path globalPath,
							   GlobalThreshold globalThreshold,
							   boolean primary) {
		this.fileService = fileService;
		this.globalContainerFunctions = globalContainerFunctions;
		this.securityServiceProvider = securityServiceProvider;
		this.globalPath = globalPath;
		this.globalThreshold = globalThreshold;
		this.primary = primary;
	}

	@Override
	public GlobalContainer create(UUID payloadId, BackupProgressCallback progress, BackupPerformance performanceService) {
		return new GlobalContainerImpl(fileService,
									   globalContainerFunctions,
									   securityServiceProvider,
									   primary,
									   payloadId,
									   globalPath,
									   globalThreshold,
									   new Lz4ChunkCompression(),
									   progress,
									   performanceService);
	}
}
