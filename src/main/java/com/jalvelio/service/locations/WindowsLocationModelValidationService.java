/*
 * Validates a location model on hosts where WindowsCondition enables this bean. A disabled model
 * passes with no checks. Otherwise the path string is first checked for type and form, then handed
 * with lazily built credential and id suppliers to the injected LocationTesterService, which runs
 * the actual access test. Failures come back as InvalidPathException carrying localized messages
 * from StringResource.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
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
@Conditional(value = WindowsCondition.class)
public class WindowsLocationModelValidationService implements LocationModelValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsLocationModelValidationService.class);
    private final StringResource strRes;
    private final LocationTesterService locationTesterService;

    @Autowired
    public WindowsLocationModelValidationService(StringResource strRes,
                                                 LocationTesterService locationTesterService) {
        this.strRes = strRes;
        this.locationTesterService = locationTesterService;
    }

    /**
     * Credentials count only when the model enables them, so credentials on a model with the flag
     * off are ignored.
     */
    private Optional<CredentialsModel> credentialsFromModel(LocationTransferModel model) {
        return model.isCredentialsEnabled()
                ? model.getCredentials()
                : Optional.empty();
    }

    /*
     Path is parsable; and has correct openings; local, UNC.
     If credentials are enabled; credentials can log into share
     */
    @Override
    public void validateModel(LocationTransferModel model, Optional<UUID> oldId, FileTesterService.AccessAspect aspect) throws InvalidPathException {
        if (!model.isEnabled()) {
            return;
        }
        checkPathType(model);
        // The suppliers defer the credential lookup until the tester asks for it, and passing
        // false turns off legacy traversal for every validation.
        locationTesterService.testAccess(Paths.get(model.getPath()), () -> credentialsFromModel(model), () -> oldId, aspect, false);
    }


    /**
     * Returns normally only for a parsable, absolute path whose network flag matches what
     * NetworkPath detects. A relative path such as "data" parses but is not absolute, so it falls
     * through to the generic error.
     */
    private void checkPathType(LocationTransferModel model) throws InvalidPathException {
        try {
            Path path = Paths.get(model.getPath());
            if (model.isNetworkPath() && !NetworkPath.isNetworkPath(model.getPath())) {
                throw new InvalidPathException(strRes.getString("location.invalid.location.title"),
                        MessageFormat.format(strRes.getString("location.invalid.path.network"), model.getPath()));
            }

            if (!model.isNetworkPath() && NetworkPath.isNetworkPath(model.getPath())) {
                throw new InvalidPathException(strRes.getString("location.invalid.location.title"),
                        MessageFormat.format(strRes.getString("location.invalid.path.local"), model.getPath()));
            }

            if (path.isAbsolute()) {
                return;
            }
        } catch (java.nio.file.InvalidPathException ignored) {
            // A string that Paths.get cannot parse is logged at debug level and then also ends in
            // the generic error below.
            LOGGER.debug(MessageFormat.format("Could not convert location path {0}", model.getPath()));
        }
        throw new InvalidPathException(strRes.getString("location.invalid.location.title"),
                strRes.getString("location.invalid.generic"));
    }
}
