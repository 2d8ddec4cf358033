/*
 * Serves archive operations for one storage-platform client by routing each call through the
 * shared entity logic of AbstractEntityManager, which is built with the entity name "archives".
 * Listing, layout download and deletion delegate to inherited helpers, passing a string-resource
 * key that names the failure. createSession opens a generic session and wraps it in an
 * ArchiveSession. Missing-file queries build a path under the archive entity and hand it to
 * MissingFilesManager. Every per-archive call identifies the archive by its date in seconds.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * The client, request manager and error manager are kept here as well as in the superclass because
 * createSession hands them to each new ArchiveSession.
 */
class ArchivesManagerImpl extends AbstractEntityManager implements ArchivesManager {
    private final StoragePlatformClient client;
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final StringResource strRes;
    private final FileService fileService;
    private final MissingFilesManager missingFilesManager;

    /*package local*/ ArchivesManagerImpl(StoragePlatformClient client, StringResource strRes, RequestManager requestManager, ErrorManager errorManager, MissingFilesManager missingFilesManager, TransportKeyManager transportKeyManager, FileService fileService) {
        super("archives", client, errorManager, requestManager, transportKeyManager);
        this.client = client;
        this.requestManager = requestManager;
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.fileService = fileService;
        this.missingFilesManager = missingFilesManager;
    }

    @Override
    public List<StoragePlatformArchiveInfo> getList(AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, boolean finalizePending, TelemetrySession telemetrySession) throws StoragePlatformException, IOException {
        return getEntityList(credentials, StoragePlatformArchiveInfo.class, "could.not.get.list.of.previous.archives.from.storageserver.on.0", retryManager, cancellationCheck, finalizePending, telemetrySession);
    }

    @Override
    public byte[] getLayout(AccountCredentials credentials, long archiveDateInSeconds, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        return downloadLayout(credentials, archiveDateInSeconds, telemetrySession);
    }

    @Override
    public ArchiveSession createSession(AccountCredentials credentials, long archiveDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        // The date text from getEntityId is used twice: in the archiveDate query fragment of the
        // generic session and as the ArchiveSession's own id, so both refer to the same archive.
        String archiveDateText = getEntityId(archiveDateInSeconds);
        Session session = super.createSession(credentials, "archive", "&archiveDate=" + archiveDateText, retryManager, cancellationCheck, telemetrySession);
        return new ArchiveSession(client, requestManager, errorManager, retryManager, credentials, session, archiveDateText, strRes, fileService, telemetrySession);
    }

    @Override
    public void delete(AccountCredentials credentials, long archiveDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        delete(credentials, archiveDateInSeconds, "could.not.delete.archive.on.storageserver.0", retryManager, cancellationCheck, telemetrySession);
    }

    @Override
    public RangeList getMissingFiles(AccountCredentials credentials, long archiveDateInSeconds, UUID indexId, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        // The path has the form <entity path>/<indexId>/missing and carries no session query,
        // unlike the URI in BackupSession.getMissingFiles; the caller's credentials go with it
        // instead.
        String path = getEntityPath(archiveDateInSeconds) + "/" + indexId + "/missing";
        // RetryManager.disabled() is passed because this method has no retry manager parameter to
        // forward.
        return missingFilesManager.getMissingFiles(path, RetryManager.disabled(), credentials, telemetrySession);
    }
}
