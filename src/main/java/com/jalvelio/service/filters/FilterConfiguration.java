/*
 * Spring configuration that scans this package and supplies two path beans, both resolved against
 * ConfigPath each time get() is called: the legacy properties file and the JSON filter model file.
 */
package com.jalvelio.service.filters;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.legacy.FilterLegacyPath;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class FilterConfiguration {

    /**
     * Points at filters.properties in the config directory.
     */
    @Bean
    public FilterLegacyPath filtersLegacyPath(ConfigPath configPath) {
        return () -> configPath.resolve("filters.properties");
    }

    /**
     * The filter model file in the config directory, where FilterService stores it.
     */
    @Bean
    public FilterModelPath filterModelPath(ConfigPath configPath) {
        return () -> configPath.resolve(FilterModel.MODEL_NAME);
    }
}
