/*
 * Registers the no-op DISABLED service as the SystemInfoFeatureService bean when
 * NotWindowsCondition matches; SystemInfoFeatureServiceImpl is registered under WindowsCondition
 * instead.
 */
package com.jalvelio.service.system;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotWindowsCondition.class)
public class SystemInfoFeatureServiceDisabledConfig {

    @Bean
    public SystemInfoFeatureService systemInfoFeatureService() {
        return SystemInfoFeatureService.DISABLED;
    }
}
