/*
 * Validates a location setting on non-Windows systems. Disabled locations pass without any check.
 * Otherwise, the path must parse, be absolute and not be marked as a network path; then access is
 * tested without credentials for the requested access aspect.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.location.LocationTransferModel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(NotWindowsCondition.class)
public class NonWindowsLocationModelValidationService implements LocationModelValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NonWindowsLocationModelValidationService.class);
    private final StringResource strRes;
    private final LocationTesterService locationTesterService;

    @Autowired
    public NonWindowsLocationModelValidationService(StringResource strRes, LocationTesterService locationTesterService) {
        this.strRes = strRes;
        this.locationTesterService = locationTesterService;
    }

    @Override
    public void validateModel(LocationTransferModel model, Optional<UUID> oldId, FileTesterService.AccessAspect fileAccessAspect) throws InvalidPathException {
        // A disabled location is accepted as-is, whatever its path holds.
        if (!model.isEnabled()) {
            return;
        }
        checkPathType(model);
        // Both credential suppliers are empty because network paths have already been rejected by
        // `checkPathType`.
        locationTesterService.testAccess(Paths.get(model.getPath()), Optional::empty, Optional::empty, fileAccessAspect, false);
    }

    /**
     * A network-marked path gets its own error, and an absolute path returns normally. A relative
     * path such as "data/files", or a string that `Paths.get` rejects, falls through to the
     * generic invalid-location error.
     */
    private void checkPathType(LocationTransferModel model) throws InvalidPathException {
        try {
            Path path = Paths.get(model.getPath());
            if (model.isNetworkPath()) {
                throw new InvalidPathException(strRes.getString("location.invalid.location.title"), MessageFormat.format(strRes.getString("location.network.path.not.supported"), path.toString()));
            } else {
                if (path.isAbsolute()) {
                    return;
                }
            }
        } catch (java.nio.file.InvalidPathException ignored) {
            // An unparsable path is only logged at debug; the generic error thrown below is what
            // the caller sees.
            LOGGER.debug(MessageFormat.format("Could not convert location path {0}", model.getPath()));
        }
        throw new InvalidPathException(strRes.getString("location.invalid.location.title"), strRes.getString("location.invalid.generic"));
    }
}
