/*
 * Reads and writes the local copy location setting and resolves account folders beneath a given
 * path; Setting pairs the chosen folder with optional credentials.
 */
package com.jalvelio.service.locations;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public interface LocalCopyLocationIO {

    void setLocationSetting(Setting setting) throws IOException;

    Setting getLocationSetting();

    Path resolvePath(Path path);

    Supplier<Optional<UUID>> getCredentialsUuidSupplier();

    interface Setting {


        Path getLocationPath();

        Optional<CredentialsModel> getCredentials();

    }
}
