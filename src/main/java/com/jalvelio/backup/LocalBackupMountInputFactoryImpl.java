/*
 * Spring component that builds LocalBackupMountInput objects, passing the mount id as the index id
 * and giving all of them the one injected FileService.
 */
package com.jalvelio.backup;

import com.jalvelio.common.file.FileService;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LocalBackupMountInputFactoryImpl implements
		LocalBackupMountInputFactory {
    private final FileService fileService;

	@Autowired
	LocalBackupMountInputFactoryImpl(FileService fileService) {
		this.fileService = fileService;
	}

	@Override
	public LocalBackupMountInput create(Path backupPath, UUID mountId) {
		return new LocalBackupMountInput(backupPath, mountId, fileService);
	}

}
