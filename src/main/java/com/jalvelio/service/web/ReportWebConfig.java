/*
 * Registers VersionService as a bean, passing its six injected collaborators straight to the
 * constructor in the same order.
 */
package com.jalvelio.service.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvelio.app.VersionService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.shared.app.ApplicationInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What the selection report needs besides its scanned classes: the client version model it prints.
 */
@Configuration
public class ReportWebConfig {

    @Bean
    VersionService versionService(FileService fileService, TreePathFactory treePathFactory, ApplicationInfo applicationInfo,
                                  ObjectMapper objectMapper, ConfigPath configPath, StringResource strRes) {
        return new VersionService(fileService, treePathFactory, applicationInfo, objectMapper, configPath, strRes);
    }
}
