/*
 * A Spring component that decides, per backup, whether global containers are used. A DISABLED
 * threshold yields the no-op factory. Any other threshold yields a real factory that writes into a
 * .global folder beside the backup path.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SecurityServiceProvider;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalContainerService {
	private final FileService fileService;
	private final GlobalContainerFunctions globalContainerFunctions;
	private final SecurityServiceProvider securityServiceProvider;

	@Autowired
	public GlobalContainerService(FileService fileService,
								  GlobalContainerFunctions globalContainerFunctions,
								  SecurityServiceProvider securityServiceProvider) {
		this.fileService = fileService;
		this.globalContainerFunctions = globalContainerFunctions;
		this.securityServiceProvider = securityServiceProvider;
	}

	public GlobalContainerFactory createContainerFactory(boolean primary, Path backupPath, GlobalThreshold globalThreshold) {
		// An identity check is enough, because fromBytes maps Long.MAX_VALUE to this same instance
		// and the constructor is private.
		if (globalThreshold == GlobalThreshold.DISABLED) {
			return GlobalContainerFactory.DISABLED;
		}
		Path globalPath = globalContainerFunctions.computeGlobalPathRelativeToBackupPath(backupPath);
		return new GlobalContainerFactoryImpl(fileService, globalContainerFunctions, securityServiceProvider, globalPath, globalThreshold, primary);
	}
}
