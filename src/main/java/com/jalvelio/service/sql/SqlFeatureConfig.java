/*
 * On Windows, registers the SQL feature's Spring components by scanning this package and imports
 * SqlConfig. It builds the model-functions bean from the injected JSON mapper, system and file
 * services.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.sql.SqlConfig;
import com.jalvelio.sql.SqlPathSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan
@Import(SqlConfig.class)
public class SqlFeatureConfig {
    private ObjectMapper objectMapper;
    private SystemService systemService;
    private FileService fileService;

    @Autowired
    public SqlFeatureConfig(ObjectMapper objectMapper, SystemService systemService, FileService fileService) {
        this.objectMapper = objectMapper;
        this.systemService = systemService;
        this.fileService = fileService;
    }

    /**
     * The short host name is passed as a method reference. It is read each time that function is
     * invoked, not captured once at bean creation.
     */
    @Bean
    public SqlModelFunctionsImpl sqlModelFunctions(SqlPathSupport pathSupport) {
        return new SqlModelFunctionsImpl(pathSupport, systemService::getShortHostName, fileService, objectMapper);
    }
}
