/*
 * Spring configuration that publishes the attacher built by
 * RetrieveSettingsProgressPageControllerFactory as a bean named
 * RetrieveSettingsControllerAttacher, so it can be injected by that name.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.progress.GenericTaskProgressView;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UiSettingsConfig {

    @Bean(name = "RetrieveSettingsControllerAttacher")
    public GenericTaskProgressView.ControllerAttacher<Void> createRetrieveSettingsProgressPageController(RetrieveSettingsProgressPageControllerFactory factory) {
        return factory.create();
    }

}
