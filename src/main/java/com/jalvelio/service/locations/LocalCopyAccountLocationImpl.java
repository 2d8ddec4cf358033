/*
 * Resolves an account's local copy folder by appending the credentials id to the configured local
 * copy path; when no usable path is set the result stays empty.
 */
package com.jalvelio.service.locations;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
class LocalCopyAccountLocationImpl implements LocalCopyAccountLocation {

    private final LocalCopyLocation localCopyLocation;

    public LocalCopyAccountLocationImpl(LocalCopyLocation localCopyLocation) {
        this.localCopyLocation = localCopyLocation;
    }

    @Override
    public Optional<Path> resolvePath(UUID credentialsId) {
        return localCopyLocation.getPath()
                .map(path -> path.resolve(credentialsId.toString()));
    }
}
