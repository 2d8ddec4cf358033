/*
 * A LocationModelValidationService that accepts every model without any checks; since the class
 * holds no state, the shared INSTANCE can be reused wherever validation is not wanted.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.dto.location.LocationTransferModel;

import java.util.Optional;
import java.util.UUID;

public class EmptyLocationModelValidationService implements LocationModelValidationService {

    public static final EmptyLocationModelValidationService INSTANCE = new EmptyLocationModelValidationService();

    @Override
    public void validateModel(LocationTransferModel model, Optional<UUID> existingId, FileTesterService.AccessAspect accessAspect) {
        // do nothing
    }
}
