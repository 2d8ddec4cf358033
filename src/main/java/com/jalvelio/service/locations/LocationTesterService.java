/*
 * Tests access to a path and compares credentials. Credentials and account ids arrive as
 * suppliers, so callers can pass values read on demand, such as the live supplier from
 * LocalCopyLocationIO.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.credentials.NoCredentialPasswordException;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public interface LocationTesterService {

    void testAccess(Path path, Supplier<Optional<CredentialsModel>> credentialsModelSupplier,
                    Supplier<Optional<UUID>> uuidSupplier,
                    FileTesterService.AccessAspect fileAccessAspect, boolean timeout) throws InvalidPathException;

    boolean credentialsIsSame(CredentialsModel credentialsModel, Supplier<Optional<UUID>> credentialsId) throws NoCredentialPasswordException;
    
}
