/*
 * Publishes the log deletion controller attacher as a bean named
 * LogDeletionProgressControllerAttacher, built once by the factory, so that other beans can inject
 * it by that name.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.ui.progress.GenericTaskProgressView;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfig {
    @Bean(name = "LogDeletionProgressControllerAttacher")
    public GenericTaskProgressView.ControllerAttacher<Integer> createLogDeletionProgressPageController(
            LogDeletionProgressPageControllerFactory factory) {
        return factory.create();
    }

}
