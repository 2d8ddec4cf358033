/*
 * Checks a location transfer model, optionally against an existing location id, using the given
 * access aspect; failures surface as InvalidPathException.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.dto.location.LocationTransferModel;

import java.util.Optional;
import java.util.UUID;

public interface LocationModelValidationService {

    void validateModel(LocationTransferModel locationTransferModel,
                             Optional<UUID> locationId,
                             FileTesterService.AccessAspect accessAspect) throws InvalidPathException;

}
