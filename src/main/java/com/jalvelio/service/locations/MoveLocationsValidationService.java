/*
 * Declares the check of a location move request: `LocationData` gives source, destination and
 * optional destination credentials. `validate` signals a problem by throwing the nested unchecked
 * `Exception`, annotated for a bad-request response.
 */
package com.jalvelio.service.locations;

import com.jalvelio.validation.response.RestResponseStatus;

import java.nio.file.Path;
import java.util.Optional;

import org.springframework.http.HttpStatus;

public interface MoveLocationsValidationService {
    interface DestinationCredentialsData {
        String getUserName();
        String getPassword();
    }

    interface LocationData {
        Optional<DestinationCredentialsData> getDestinationCredentialData();
        Path destinationPath();
        Path sourcePath();
    }

    /**
     * Inside this interface, `Exception` resolves to the nested class, not `java.lang.Exception`,
     * so this declares an unchecked exception.
     */
    void validate(LocationData locationData) throws Exception;

    @RestResponseStatus(
            title = "locations.move.validation.error.title",
            code = HttpStatus.BAD_REQUEST)
    class Exception extends RuntimeException {
        Exception(String message) {
            super(message);
        }
    }
}
