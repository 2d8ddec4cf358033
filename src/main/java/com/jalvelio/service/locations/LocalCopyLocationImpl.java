/*
 * Turns the local copy model's path string into an optional Path, treating a missing or unparsable
 * value as no local copy location rather than an error.
 */
package com.jalvelio.service.locations;

import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyLocationImpl implements LocalCopyLocation {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyLocationImpl.class);
    private final LocalCopyFeatureService localCopyFeatureService;

    public LocalCopyLocationImpl(LocalCopyFeatureService localCopyFeatureService) {
        this.localCopyFeatureService = localCopyFeatureService;
    }

    @Override
    public Optional<Path> getPath() {
        // Fetched once so both checks below read the same model.
        LocalCopyModel localCopyModel = localCopyFeatureService.getModel();

        // Null or "" gives empty, but a blank string such as " " goes on to Paths.get.
        if (Strings.isNullOrEmpty(localCopyModel.getPath())) {
            return Optional.empty();
        }

        try {
            return Optional.of(Paths.get(localCopyModel.getPath()));
        } catch (java.nio.file.InvalidPathException e) {
            LOGGER.debug("Could not read local copy path", e);
            return Optional.empty();
        }
    }
}
