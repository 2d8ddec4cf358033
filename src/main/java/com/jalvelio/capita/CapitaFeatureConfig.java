/*
 * Spring configuration that wires the Capita beans. It injects shared application services into
 * fields and passes them, with method parameters resolved by the container, into the constructors
 * of the handlers and services. Beans depend on each other either through method parameters or
 * through calls to other bean methods: for example, the credentials service receives the model IO,
 * and the offline handler receives the configurator. The dump chain runs from the executor into
 * the dumping service factory and then into the Capita service.
 */
package com.jalvelio.capita;

import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.capita.handlers.CapitaConfigurator;
import com.jalvelio.capita.handlers.CapitaDatabaseDumpExecutor;
import com.jalvelio.capita.handlers.CapitaDumpingServiceFactory;
import com.jalvelio.capita.handlers.CapitaHandlersConfig;
import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.capita.handlers.CapitaModuleFinder;
import com.jalvelio.capita.handlers.CapitaOfflineHandler;
import com.jalvelio.capita.handlers.CapitaToolVersionExtractor;
import com.jalvelio.capita.handlers.CapitaTransferModelBuilder;
import com.jalvelio.capita.services.CapitaCredentialsServiceImpl;
import com.jalvelio.capita.services.CapitaDatabaseCheckerImpl;
import com.jalvelio.capita.services.CapitaDiscoveryService;
import com.jalvelio.capita.services.CapitaDumpDatabaseCheckerService;
import com.jalvelio.capita.services.CapitaDumpingService;
import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.capita.services.CapitaService;
import com.jalvelio.capita.services.CapitaSqlServerService;
import com.jalvelio.capita.services.CapitaValidationService;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureLicenceService;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.EnableCapitaDbCheckSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The whole configuration, including the imported handler configuration, is registered only where
 * WindowsCondition matches. Component scanning covers this class's package.
 */
@Configuration
@ComponentScan
@Conditional(WindowsCondition.class)
@Import(CapitaHandlersConfig.class)
public class CapitaFeatureConfig {

	/**
	 * These fields are filled before any bean method below runs, which is why the methods can use
	 * them directly instead of taking them as parameters.
	 */
	@Autowired
	private TreePathFactory treePathFactory;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private FileService fileService;

	@Autowired
	private StringResource stringResource;

	@Autowired
	private AuthenticationServiceFactory authenticationServiceFactory;

	@Autowired
	private ApplicationStoragePath applicationStoragePathImpl;

	@Autowired
	private ThreadControl threadControl;

	@Autowired
	private ConfigPath configPath;

	@Bean
	public CapitaConfigurator capitaConfigurator() {
		return new CapitaConfigurator();
	}

	@Bean
	public CapitaTransferModelBuilder capitaTransferModelBuilder() {
		return new CapitaTransferModelBuilder();
	}

	@Bean
	public CapitaModelIO capitaModelIO() {
		// The model file name comes from CapitaMetaInfo and is passed here as a fixed constant,
		// not resolved from the container.
		return new CapitaModelIO(treePathFactory, objectMapper, fileService, stringResource,
				CapitaMetaInfo.MODEL_NAME, configPath);
	}

	@Bean
	public CapitaSqlServerService capitaSqlServerService(SqlServerConnectionFactory sqlServerConnectionFactory) {
		return new CapitaSqlServerService(stringResource, sqlServerConnectionFactory);
	}

	@Bean
	public CapitaOfflineHandler capitaOfflineHandler() {
		// Calling capitaConfigurator() inside a @Configuration class goes through the Spring
		// proxy, so the shared singleton is returned instead of a second instance.
		return new CapitaOfflineHandler(stringResource, capitaConfigurator(), fileService, applicationStoragePathImpl);
	}

	@Bean
	public CapitaValidationService capitaValidationService() {
		return new CapitaValidationService(stringResource, fileService);
	}

	@Bean
	CapitaFeatureService.LicensedCheck capitaFeatureLicencedCheck(
			FeatureLicenceService featureLicenceService, ObjectFactory<CapitaService> capitaService) {
		// ObjectFactory defers the CapitaService lookup until the check is called, so creating
		// this check does not need the service to exist yet. The licence service is asked anew on
		// every call.
		return () -> featureLicenceService.isLicensed((IdentifiableFeature) capitaService.getObject());
	}

	@Bean
	public CapitaDiscoveryService capitaDiscoveryService() {
		return new CapitaDiscoveryService(stringResource, fileService, applicationStoragePathImpl);
	}

	@Bean
	public CapitaCredentialsServiceImpl capitaCredentialsServiceImpl() {
		return new CapitaCredentialsServiceImpl(capitaModelIO(), stringResource, authenticationServiceFactory);
	}

	@Bean
	public CapitaModuleFinder capitaToolFinder() {
		// The bean is registered under the method name capitaToolFinder, not under the class name.
		return new CapitaModuleFinder();
	}

	@Bean
	public CapitaDatabaseDumpExecutor capitaDatabaseDumpExecutor(ShellFactory shellFactory,
																 CapitaToolVersionExtractor capitaToolVersionExtractor) {
		return new CapitaDatabaseDumpExecutor(shellFactory, fileService, threadControl,
				stringResource, capitaToolVersionExtractor);
	}

	@Bean
	public CapitaService capitaService(final CapitaFeatureService capitaFeatureService,
			final CapitaDumpingServiceFactory capitaDumpingServiceFactory) {
		// CapitaService receives the dumping service factory, which in turn is built from the dump
		// executor and the database checker service.
		return new CapitaService(capitaFeatureService, fileService, stringResource, treePathFactory, capitaDumpingServiceFactory);
	}

	@Bean
	CapitaDumpingServiceFactory capitaDumpingServiceFactory(CapitaDatabaseDumpExecutor capitaDatabaseDumpExecutor,
															CapitaDumpingService.DatabaseCheckerService databaseCheckerService) {
		return new CapitaDumpingServiceFactory(stringResource, databaseCheckerService, fileService, treePathFactory,
				capitaDatabaseDumpExecutor);
	}

	@Bean
	CapitaDumpDatabaseCheckerService capitaDumpDatabaseCheckerService(SqlServerConnectionFactory serverConnectionFactory,
			StringResource stringResource, SettingStore settingsStore, EnableCapitaDbCheckSetting enableDbCheckSetting) {
		// The database checker is created inline rather than as a bean, so the container cannot
		// inject or replace it.
		return new CapitaDumpDatabaseCheckerService(serverConnectionFactory, stringResource, settingsStore,
				enableDbCheckSetting, new CapitaDatabaseCheckerImpl());
	}
}
