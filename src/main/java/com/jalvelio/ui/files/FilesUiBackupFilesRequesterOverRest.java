/*
 * Fetches one node of a backup file tree over REST. request posts the node path, as a string
 * array, to the "/files" endpoint under the configured source, and returns the node carried in the
 * response body. A status other than OK, or an empty body, is turned into
 * CouldNotLoadNodeChildrenException.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.ui.RestService;

import java.util.OptionalInt;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class FilesUiBackupFilesRequesterOverRest implements FilesUiFilesRequester {

    private final RestService restService;
    /**
     * Joined to "/files" by plain string concatenation, so a trailing slash here gives a doubled
     * slash in the request path.
     */
    private final String source;

    FilesUiBackupFilesRequesterOverRest(RestService restService, String source) {
        this.restService = restService;
        this.source = source;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Node request(OptionalInt id, TreePath nodePath) {
        ResponseEntity<FilesResponse> responseEntity = restService.exchange(
                source + "/files",
                HttpMethod.POST,
                new HttpEntity(new FilesRequest(nodePath.toStringArray()), new HttpHeaders()),
                FilesResponse.class);
        FilesResponse body = responseEntity.getBody();

        // Both checks are needed: a non-OK status counts as a failed load, and the null test keeps
        // body.getNode() from throwing on an empty response.
        if (responseEntity.getStatusCode() != HttpStatus.OK || body == null) {
            throw new CouldNotLoadNodeChildrenException();
        }

        return body.getNode();
    }
}
