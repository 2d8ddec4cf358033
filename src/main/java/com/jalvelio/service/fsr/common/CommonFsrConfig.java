package com.jalvelio.service.fsr.common;

import com.jalvelio.config.NotLinuxCondition;
import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up the components in this package through component scanning.
 */
@Configuration
@ComponentScan
public class CommonFsrConfig {

    /**
     * Where neither the Linux nor the Windows FSR config registers its feature (macOS, AIX).
     */
    @Bean
    @Conditional({NotWindowsCondition.class, NotLinuxCondition.class})
    public FsrFeature fsrFeature() {
        return FsrFeature.DISABLED;
    }
}
