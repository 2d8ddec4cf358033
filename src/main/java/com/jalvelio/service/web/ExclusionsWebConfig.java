package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.exclusion.ExclusionsLegacyConverter;
import com.jalvelio.service.locations.ExclusionsLocation;

import java.nio.file.Files;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the exclusions route needs that no part declares.
 */
@Configuration
public class ExclusionsWebConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExclusionsWebConfig.class);

    /**
     * The only legacy source the code names is the deprecated exclusions.xml in the config folder;
     * nothing in the code describes its content, so it is not read: without the file there is
     * nothing to convert, and a file found is reported and left in place.
     */
    @Bean
    ExclusionsLegacyConverter exclusionsLegacyConverter(ExclusionsLocation exclusionsLocation,
            StringResource stringResource) {
        // Every call yields Optional.empty, whether or not the file exists, so no legacy model is
        // ever produced.
        return () -> {
            // Only decides whether to warn; the file is neither read nor moved. Files.exists is
            // false also when existence cannot be determined.
            if (Files.exists(exclusionsLocation.getPath())) {
                LOGGER.warn(stringResource.format("exclusions.legacy.not.converted.0", exclusionsLocation.getPath()));
            }
            return Optional.empty();
        };
    }
}
