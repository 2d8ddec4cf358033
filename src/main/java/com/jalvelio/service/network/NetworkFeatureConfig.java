/*
 * Spring configuration that scans this package for components and supplies one NetworkModelIO bean
 * wired to the file service, JSON mapper and tree path factory.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
public class NetworkFeatureConfig {
    @Bean
    public NetworkModelIO networkModelIO(FileService fileService, ConfigPath configPath, ObjectMapper objectMapper, TreePathFactory treePathFactory) {
        // Resolved once at bean creation, so the supplier lambda returns this same Path on every
        // call.
        Path path = configPath.resolve("NetworkModel.json");
        return new NetworkModelIO(fileService, objectMapper, () -> path, treePathFactory);
    }
}
