/*
 * Chooses which file access checks apply to each location type. The nested Impl is a bean factory:
 * it builds read, write and folder-create aspects bound to the injected FileTesterService,
 * composes write with folder-create, registers aliases under extra qualifiers, and publishes the
 * provider itself as a lambda.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.locations.LocationType;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

public interface LocationAccessAspectProvider {
    FileTesterService.AccessAspect getAccessAspectFor(LocationType locationType);

    @Component
    class Impl {

        private final FileTesterService fileTesterService;

        Impl(FileTesterService fileTesterService) {
            this.fileTesterService = fileTesterService;
        }

        @Bean
        @Qualifier("FileReadAccess")
        public FileTesterService.FileReadAccess fileReadAccess() {
            // The qualified new creates an inner-class instance tied to this fileTesterService.
            return fileTesterService.new FileReadAccess();
        }

        @Bean
        @Qualifier("FileWriteAccess")
        public FileTesterService.FileWriteAccess fileWriteAccess() {
            return fileTesterService.new FileWriteAccess();
        }

        @Bean
        @Qualifier("FolderCreateAccess")
        public FileTesterService.FolderCreateAccess folderCreateAccess() {
            return fileTesterService.new FolderCreateAccess();
        }

        @Bean
        @Qualifier("FileWriteAndFolderCreateAccess")
        public FileTesterService.AccessAspect fileWriteAndFolderCreateAccess(
                FileTesterService.FileWriteAccess fileWriteAccess,
                FileTesterService.FolderCreateAccess folderCreateAccess) {
            // Combines the two aspects with composedAccess; the local copy alias and every non-log
            // location type use this result.
            return FileTesterService.composedAccess(fileWriteAccess, folderCreateAccess);
        }

        @Qualifier("LocalCopyFileAccessAspect")
        @Bean
        public FileTesterService.AccessAspect localCopyFileAccessAspect(
                @Qualifier("FileWriteAndFolderCreateAccess") FileTesterService.AccessAspect aspect) {
            // Alias only: the same object as the FileWriteAndFolderCreateAccess bean, registered
            // again under another qualifier.
            return aspect;
        }

        @Qualifier("SnapshotFileAccessAspect")
        @Bean
        public FileTesterService.AccessAspect snapShotFileAccessAspect(
                @Qualifier("FileWriteAccess") FileTesterService.FileWriteAccess aspect) {
            // Snapshot checks reuse plain write access, without folder creation.
            return aspect;
        }

        @Bean
        public LocationAccessAspectProvider locationAccess(@Qualifier("FileWriteAccess") FileTesterService.AccessAspect writeAccess,
                                                                  @Qualifier("FileWriteAndFolderCreateAccess") FileTesterService.AccessAspect fileWriteAndFolderCreateAccess) {
            return locationType -> {
                // LOGS gets write access only; every other type gets write plus folder-create. A
                // null type makes the switch throw NullPointerException.
                switch (locationType) {
                    case LOGS:
                        return writeAccess;
                    default:
                        return fileWriteAndFolderCreateAccess;
                }
            };
        }
    }
}
