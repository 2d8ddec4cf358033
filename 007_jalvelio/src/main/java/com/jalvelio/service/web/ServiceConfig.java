package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.FormatConfig;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.service.account.AccountConfig;
import com.jalvelio.service.locations.LocationsConfig;
import com.jalvelio.service.profile.ProfileConfig;
import com.jalvelio.service.restore.RestoreConfig;
import com.jalvelio.service.telemetry.ApplicationTelemetryConfig;
import com.jalvelio.service.treepath.TreePathConfig;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.progress.ProgressConfig;
import com.jalvelio.shared.settings.SettingsConfig;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.system.SystemServiceConfig;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.validation.RestErrorHandler;
import com.jalvelio.validation.ValidateHostHeaderRequestInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Root configuration of the backup service. Objects built before the container arrive through
 * ProvidedContext and are re-exposed here as beans, as UiConfig does for the UI.
 */
@Configuration
@ComponentScan
@EnableScheduling
@Import({RestErrorHandler.class, SettingsConfig.class, LocationsConfig.class, ProfileConfig.class, AccountConfig.class,
        TreePathConfig.class, SystemServiceConfig.class, ApplicationTelemetryConfig.class, RestoreConfig.class,
        FormatConfig.class, ProgressConfig.class})
public class ServiceConfig {

    private final ProvidedContext context;

    // Holder for objects that exist before the Spring context is built.
    public static class ProvidedContext {
        private final StringResource strRes;
        private final FileService fileService;
        private final AppLocations appLocations;
        private final ApplicationInfo applicationInfo;

        public ProvidedContext(StringResource strRes, FileService fileService, AppLocations appLocations,
                ApplicationInfo applicationInfo) {
            this.strRes = strRes;
            this.fileService = fileService;
            this.appLocations = appLocations;
            this.applicationInfo = applicationInfo;
        }
    }

    @Autowired
    ServiceConfig(ProvidedContext context) {
        this.context = context;
    }

    @Bean
    StringResource stringResource() {
        return context.strRes;
    }

    @Bean
    FileService fileService() {
        return context.fileService;
    }

    @Bean
    AppLocations appLocations() {
        return context.appLocations;
    }

    @Bean
    ApplicationInfo applicationInfo() {
        return context.applicationInfo;
    }

    @Bean
    public TaskScheduler taskScheduler() {
        return new ThreadPoolTaskScheduler();
    }

    @Bean
    ObjectMapper objectMapper() {
        return new ObjectMapperFactory().createMapper();
    }

    @Bean
    EventBus eventBus() {
        return new EventBus();
    }

    @Bean
    TreePathFactory treePathFactory(TreePathStyle style) {
        return new TreePathFactory(style.isCaseSensitive());
    }

    @Bean
    WebServerAddressPersistence webServerAddressPersistence(ObjectMapper objectMapper, FileService fileService,
            WebServerAddressLocation webServerAddressLocation) {
        return new WebServerAddressPersistence(objectMapper, fileService, webServerAddressLocation);
    }

    @Bean
    ValidateHostHeaderRequestInterceptor validateHostHeaderRequestInterceptor() {
        // Every connection is checked: the tunnel's registry of its own local ports
        // (TunnelConnectionRegistry) that would tell tunnelled connections apart does not exist yet.
        ValidateHostHeaderRequestInterceptor interceptor =
                new ValidateHostHeaderRequestInterceptor(ValidateHostHeaderRequestInterceptor.AddressFilter.ACCEPT_ALL);
        interceptor.setEnabled(true);
        return interceptor;
    }
}
