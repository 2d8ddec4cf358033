/*
 * Spring configuration that applies only when WindowsCondition holds; it component-scans its own
 * package and defines the SystemStateMetaLookup bean from injected collaborators.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.shared.settings.DefaultIncludeSystemStateSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional(WindowsCondition.class)
public class SystemStateConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateConfig.class);

    /**
     * Passes the six injected dependencies to the constructor in the same order; Spring resolves
     * each parameter by type from the context.
     */
    @Bean
    SystemStateMetaLookup systemStateMetaLookup(
            ObjectMapper mapper,
            TreePathFactory treePathFactory,
            FsrEnabledInBackupCheck fsrEnabledInBackupCheck,
            ProfileMetaLookup profileMetaLookup,
            DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting, FileService fileService) {
        return new SystemStateMetaLookup(
                mapper, treePathFactory, fsrEnabledInBackupCheck, profileMetaLookup, defaultIncludeSystemStateSetting, fileService);
    }
}
