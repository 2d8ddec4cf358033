/*
 * Holds the string resource, request, error and file services shared by every ArchivesManager it
 * builds. create wires them to one storage platform client.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;

class ArchivesManagerFactory
{
    private final StringResource strRes;
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final FileService fileService;
    private final TransportKeyManagerFactory transportKeyManagerFactory;

    ArchivesManagerFactory(
            StringResource strRes,
            RequestManager requestManager,
            ErrorManager errorManager,
            FileService fileService,
            TransportKeyManagerFactory transportKeyManagerFactory)
    {
        this.requestManager = requestManager;
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.fileService = fileService;
        this.transportKeyManagerFactory = transportKeyManagerFactory;
    }

    /**
     * Each call builds a new ArchivesManagerImpl along with a new MissingFilesManager and a new
     * transport key manager, all bound to the same client. Managers for different servers
     * therefore share only the factory's common services.
     */
    ArchivesManager create(StoragePlatformClient archiveServerClient)
    {
        return new ArchivesManagerImpl(
                archiveServerClient,
                strRes,
                requestManager,
                errorManager,
                new MissingFilesManager(archiveServerClient, errorManager, strRes),
                transportKeyManagerFactory.create(archiveServerClient),
                fileService);
    }
}
