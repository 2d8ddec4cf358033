package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

/**
 * A mirror server.
 */
public class MirrorServer implements BackupServer, ArchiveServer {
	private final StringResource strRes;
	private final ArchivesManager archivesManager;
	private final BackupsManager backupsManager;
	/**
	 * Both managers are built once from this client in the constructor.
	 */
	private StoragePlatformClient mirrorServerClient;
	
	/**
	 * @param strRes The string resource.
	 * @param mirrorServerClient The client for the mirror server.
	 * @param archivesManagerFactory The factory to create the archives manager
	 * from. 
	 * @param backupsManagerFactory The factory to create the backups manager
	 * from.
	 */
	MirrorServer(StringResource strRes, StoragePlatformClient mirrorServerClient,
			ArchivesManagerFactory archivesManagerFactory,
			BackupsManagerFactory backupsManagerFactory) {
		this.strRes = strRes;
		this.mirrorServerClient = mirrorServerClient;
		this.archivesManager = archivesManagerFactory.create(mirrorServerClient);
		this.backupsManager = backupsManagerFactory.create(mirrorServerClient);
	}

	@Override 
	public String getDisplayName() {
		return strRes.format("mirrorserver.0", mirrorServerClient.getHost());
	}

	@Override 
	public ArchivesManager getArchivesManager() {
		return archivesManager;
	}

	@Override 
	public BackupsManager getBackupsManager() {
		return backupsManager;
	}
}
