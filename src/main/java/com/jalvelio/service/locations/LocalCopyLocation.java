/*
 * Gives the configured local copy path, empty when none is usable.
 */
package com.jalvelio.service.locations;

import java.nio.file.Path;
import java.util.Optional;

public interface LocalCopyLocation {

    Optional<Path> getPath();
}
