/*
 * Spring configuration exposing, as a bean, the progress-page controller attacher built by the
 * injected factory.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.progress.GenericTaskProgressView;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WorkingFoldersConfig
{
    @Bean
    public GenericTaskProgressView.ControllerAttacher<ChangeLocationUiModel> createRetrieveSettingsProgressPageController(ChangeLocationProgressPageControllerFactory factory)
    {
        return factory.create();
    }
}
