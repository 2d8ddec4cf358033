/*
 * Converts a legacy properties file of named filters into the current filter model, once at
 * startup. When the legacy file exists, each key becomes a filter name and each value a
 * semicolon-separated list of wildcard patterns. The model is saved to the config path and then
 * the legacy file is deleted. Any failure is logged and swallowed, so startup continues.
 */
package com.jalvelio.service.filters.model.legacy;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.filters.FilterIdGenerator;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.RegisteredFilter;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterLegacyMigrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterLegacyMigrationService.class);

    private final FilterIO filterIO;
    private final FileService fileService;
    private final FilterIdGenerator filterIdGenerator;
    private final FilterLegacyPath filterLegacyPath;
    private final ConfigPath configPath;

    @Autowired
    public FilterLegacyMigrationService(FilterIO filterIO,
                                        FileService fileService,
                                        FilterIdGenerator filterIdGenerator,
                                        FilterLegacyPath filterLegacyPath,
                                        ConfigPath configPath) {
        this.filterIO = filterIO;
        this.fileService = fileService;
        this.filterIdGenerator = filterIdGenerator;
        this.filterLegacyPath = filterLegacyPath;
        this.configPath = configPath;
    }

    @PostConstruct
    public void migrateFilters() {
        try {
            Path legacyPath = filterLegacyPath.get();
            // No legacy file means there is nothing to migrate, which is also the state after a
            // successful run has deleted it.
            if (!fileService.exists(legacyPath)) {
                return;
            }
            LOGGER.debug("Migrating legacy filters");
            byte[] bytes = fileService.readAllBytes(legacyPath);
            Properties properties = new Properties();
            // Wrapping the bytes in a UTF-8 reader avoids the ISO-8859-1 decoding that
            // Properties.load(InputStream) would apply.
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }

            FilterModel filterModel = new FilterModel();
            properties.forEach((key, value) -> {
                String pattern = (String) value;
                // Splitting on ';' turns a value such as "a*;b?" into the patterns "a*" and "b?".
                // Properties iterates in hash order, so ids are not handed out in file order.
                ItemNameFilter filter = new ItemNameFilter(new WildcardPattern(pattern.split(";"), false), true);
                filterModel.addFilter(new RegisteredFilter(filterIdGenerator.createId(), (String) key, filter));
            });
            // Saving before deleting means a failed save keeps the legacy file for another attempt
            // at the next startup. If the delete fails after a good save, the next startup
            // migrates again.
            filterIO.save(filterModel, configPath.get());
            fileService.delete(legacyPath);
        } catch (Exception e) {
            LOGGER.error("Could not migrate legacy filters", e);
        }
    }
}
