/*
 * Spring configuration that wires the email notification services from injected shared
 * collaborators. The model IO, feature service and credential service each resolve the same model
 * file, EmailModel.json under the config path, and all read or write it. Calls such as
 * emailNotificationModelIO() inside bean methods return the container's singletons, because a full
 * @Configuration class proxies its bean methods. The timeout supplier and profile adapter reach
 * the send and test services as bean parameters.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.telemetry.ApplicationTelemetryService;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.TemplateEngine;

/**
 * Configuration for Email.
 */
@Configuration
@ComponentScan
@SuppressWarnings("all")
public class EmailNotificationFeatureConfig {

    @Autowired
    public BrandInformation brandInformation;
    @Autowired
    public TreePathFactory treePathFactory;
    @Autowired
    public StringResource stringResource;
    @Autowired
    public ObjectMapper objectMapper;
    @Autowired
    public FileService fileService;
    @Autowired
    public AuthenticationServiceFactory authenticationServiceFactory;
    @Autowired
    public ConfigPath configPath;
    @Autowired
    public SettingStore settingStore;
    @Autowired
    public TemplateEngine templateEngine;
    @Autowired
    ApplicationTelemetryService applicationTelemetryService;

    @Bean
    public EmailNotificationFactory emailNotificationFactory() {
        return new EmailNotificationFactory();
    }

    @Bean
    public EmailNotificationSecurity emailNotificationSecurity() {
        // Uses the factory's no-argument create(), unlike the key-specific authentication services
        // built in EmailNotificationFeatureService and EmailNotificationCredentialServiceImpl.
        return new EmailNotificationSecurity(authenticationServiceFactory.create());
    }

    @Bean
    public EmailNotificationModelIO emailNotificationModelIO() {
        final Path modelPath = configPath.resolve(EmailNotificationMetaInfo.MODEL_NAME);
        // emailNotificationSecurity() returns the singleton bean here, so this IO and any other
        // caller share one security instance.
        return new EmailNotificationModelIO(objectMapper, fileService, stringResource, emailNotificationSecurity(),modelPath);
    }

    @Bean
    public EmailNotificationFeatureService emailNotificationFeatureService(final BrandInformation brandInformation, final EmailNotificationTestService emailNotificationTestService, final EmailNotificationUpgradeService emailNotificationUpgradeService) {
        final Path modelPath = configPath.resolve(EmailNotificationMetaInfo.MODEL_NAME);
        // The model IO bean and the path passed here point at the same file; the path lets the
        // service build extra IO instances with a different key.
        return new EmailNotificationFeatureService(emailNotificationModelIO(), emailNotificationTestService, brandInformation, objectMapper, fileService, stringResource, emailNotificationUpgradeService, authenticationServiceFactory, modelPath);
    }

    @Bean
    public EmailNotificationService emailNotificationService(final EmailNotificationFeatureService emailNotificationFeatureService, final MetaDataUtils metaDataUtils, final EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier, final EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter) {
        // applicationTelemetryService.get() runs once while the bean is built, so the service
        // keeps the value returned at that moment.
        return new EmailNotificationService(stringResource, emailNotificationFeatureService, templateEngine, fileService, emailNotificationFactory(), treePathFactory, metaDataUtils, emailNotificationTimeoutSupplier, emailNotificationModelProfileAdapter, applicationTelemetryService.get());
    }

    @Bean
    EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier(EmailNotificationTimeoutSettings emailNotificationTimeoutSettings) {
        // The setting is read from the store on each call, so a changed timeout applies to later
        // calls without rebuilding any bean.
        return () -> emailNotificationTimeoutSettings.getValue(settingStore);
    }

    @Bean
    EmailNotificationTestService emailNotificationTestService(EmailNotificationTimeoutSupplier emailNotificationTimeoutSupplier, EmailNotificationModelProfileAdapter emailNotificationModelProfileAdapter, ApplicationTelemetryService applicationTelemetryService) {
        // Telemetry comes in as a bean parameter here instead of the field, and is likewise
        // unwrapped once at creation.
        return new EmailNotificationTestService(stringResource, brandInformation, templateEngine, fileService, emailNotificationTimeoutSupplier, emailNotificationModelProfileAdapter, applicationTelemetryService.get());
    }

    @Bean
    EmailNotificationCredentialServiceImpl emailNotificationCredentialServiceImpl() {
        final Path modelPath = configPath.resolve(EmailNotificationMetaInfo.MODEL_NAME);
        // Receives the factory rather than a built authentication service, because
        // reEncryptCredentials needs one tied to the old and new keys of each call.
        return new EmailNotificationCredentialServiceImpl(stringResource, objectMapper, fileService,authenticationServiceFactory, modelPath);
    }

    @Bean
    EmailNotificationUpgradeService emailNotificationUpgradeService() {
        return new EmailNotificationUpgradeService();
    }
}
