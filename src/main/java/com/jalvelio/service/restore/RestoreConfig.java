/*
 * Scans its package and supplies a default empty per-app restore-at-reboot tracker and the
 * RestartRequiredToken bean that RestoreRestartService receives.
 */
package com.jalvelio.service.restore;

import com.jalvelio.restore.RestoreAtRebootItemTracker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@ComponentScan
public class RestoreConfig {

    @Order
    @Bean
    RestoreAtRebootItemTracker.PerApp defaultRestoreAtRebootItemTrackerService() {
        return RestoreAtRebootItemTracker.PerApp.EMPTY;
    }

    @Bean
    RestoreRestartService.RestartRequiredToken restartRequiredToken(){
        return new RestoreRestartService.RestartRequiredToken();
    }
}
