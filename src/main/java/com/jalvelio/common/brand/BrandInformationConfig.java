package com.jalvelio.common.brand;

import com.jalvelio.common.file.FileService;
import com.jalvelio.shared.startup.AppLocations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Gives the service the brand it is shipped under, read from the same file as the user interface's
 * local brand bundle: brand.properties in the brand directory of the installation, as UTF-8. The
 * keys are the property names of {@link BrandInformation}; a missing key leaves its value null.
 */
@Configuration
public class BrandInformationConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrandInformationConfig.class);
    static final String BRAND_PROPERTIES = "brand.properties";

    /**
     * Read once when the service starts; an unreadable brand file stops the start, since e-mails
     * and reports cannot name the brand without it.
     */
    @Bean
    public BrandInformation brandInformation(AppLocations appLocations, FileService fileService) {
        File brandFile = new File(appLocations.getBrandDir(), BRAND_PROPERTIES);
        try {
            Properties properties = new Properties();
            // Read as bytes and decoded as UTF-8 here, because Properties.load on a byte stream
            // would read ISO 8859-1.
            byte[] bytes = fileService.readAllBytes(brandFile.toPath());
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                // Escapes and continuation lines are handled by Properties; a key given twice
                // keeps its last value.
                properties.load(reader);
            }
            BrandInformation brandInformation = new BrandInformation(
                    properties.getProperty("brandId"),
                    properties.getProperty("brandName"),
                    properties.getProperty("brandLongName"),
                    properties.getProperty("contactEmail"),
                    properties.getProperty("replyToEmail"),
                    properties.getProperty("homePage"));
            LOGGER.info("Loaded {} from {}", brandInformation, brandFile);
            return brandInformation;
        } catch (IOException e) {
            // Rethrown unchecked, so the bean cannot be created and the context fails to start.
            throw new UncheckedIOException("Could not read brand file " + brandFile, e);
        }
    }
}
