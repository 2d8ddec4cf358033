/*
 * Holds a brand name, home page and contact email read from a properties file. Loader reads the
 * file's bytes through FileService, decodes them as UTF-8, parses them as properties and wraps the
 * result in a bundle whose getters look up fixed keys.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.file.FileService;
import com.jalvelio.ui.model.BrandBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UiLocalBrandBundle implements BrandBundle {

    private final Properties brandProperties;

    /**
     * Private, so bundles are only created through Loader.load.
     */
    private UiLocalBrandBundle(Properties brandProperties) {
        this.brandProperties = brandProperties;
    }

    @Override
    public String getBrandName() {
        // Properties.getProperty returns null when the key is missing from the file.
        return brandProperties.getProperty("brandName");
    }

    @Override
    public String getHomePage() {
        return brandProperties.getProperty("homePage");
    }

    @Override
    public String getContactEmail() {
        return brandProperties.getProperty("contactEmail");
    }

    public static class Loader {
        private final FileService fileService;

        Loader(FileService fileService) {
            this.fileService = fileService;
        }

        public UiLocalBrandBundle load(File brandPropertiesFile) throws IOException {
            Properties brandProperties = new Properties();
            byte[] bytes = fileService.readAllBytes(brandPropertiesFile);
            // The bytes are decoded as UTF-8 explicitly, because Properties.load with a raw
            // InputStream would read ISO-8859-1; an IOException from reading the file reaches the
            // caller.
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                brandProperties.load(reader);
            }

            return new UiLocalBrandBundle(brandProperties);
        }
    }
}
