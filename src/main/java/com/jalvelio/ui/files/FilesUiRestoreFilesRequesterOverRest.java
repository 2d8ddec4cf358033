/*
 * Fetches one directory node of a backup over REST. Each request posts a BackupFilesRequest
 * holding the optional id, the node path as strings and the backup's type and path, with the
 * backup date and the constructor's source filling the URL placeholders. Read-only status is read
 * straight from the BackupInfo.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.files.BackupFilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.ui.RestService;

import java.util.OptionalInt;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class FilesUiRestoreFilesRequesterOverRest implements FilesUiFilesRequester {

    private final RestService restService;

    private final String source;
    private final BackupInfo backupInfo;

    FilesUiRestoreFilesRequesterOverRest(RestService restService,
                                         String source,
                                         BackupInfo backupInfo) {
        this.restService = restService;
        this.source = source;
        this.backupInfo = backupInfo;
    }

    @Override
    public boolean isReadOnly() {
        return backupInfo.isReadOnly();
    }

    @Override
    public Node request(OptionalInt id,
                        TreePath nodePath) {
        BackupFilesRequest request = new BackupFilesRequest(id, nodePath.toStringArray(), backupInfo.getType(), backupInfo.getPath());

        // URI variables are given in placeholder order: the date's toString fills {date}, then
        // source fills {source}.
        ResponseEntity<FilesResponse> responseEntity = restService.postForEntity("backups/{date}/browse/{source}/files",
                                                                                 request,
                                                                                 FilesResponse.class,
                                                                                 backupInfo.getDate().toString(),
                                                                                 source);
        FilesResponse body = responseEntity.getBody();
        // Only an OK status with a non-null body yields a node; any other status, or an OK with an
        // empty body, ends in CouldNotLoadNodeChildrenException.
        if (responseEntity.getStatusCode() == HttpStatus.OK && body != null) {
            return body.getNode();
        }
        throw new CouldNotLoadNodeChildrenException();
    }

}
