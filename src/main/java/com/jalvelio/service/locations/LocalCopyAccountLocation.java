package com.jalvelio.service.locations;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public interface LocalCopyAccountLocation {
    /**
     * Will resolve the local copy location and expose a Path for accounts local copy location.
     * @param credentialsId account uuid
     * @return local copy account path
     */
    Optional<Path> resolvePath(UUID credentialsId);
}
