/*
 * Spring configuration that wires the proxy services around one JSON model file under the config
 * directory. ProxyModelIO reads and writes that file and is handed a factory for the legacy
 * properties file. ProxyCredentialsService re-encrypts the credentials in the same file, and
 * ProxyConverterAuthenticationService reads stored credentials back through an InputDevice. That
 * InputDevice is a delegate bean that receives its ProxyModelIO only when the proxyModelIO bean
 * method runs, which links the two without a constructor cycle.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
@ComponentScan
public class ProxyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfig.class);
    static final String PROXY_MODEL_NAME = "ProxyModel.json";
    private static final String LEGACY_PROXY_FILE = "a5backup.properties";

    // This three way chain of indirection is required to overcome the circular dependency
    // between authenticationService that needs a inputDevice that needs a authenticationService.
    @Bean
    ProxyModelIoDelegate proxyConverterAuthServiceInputDevice() {
        return new ProxyModelIoDelegate() {

            // Left null when the bean is built; it is filled in only by setDelegate.
            ProxyModelIO delegate;

            @Override
            public void setDelegate(ProxyModelIO delegate) {
                this.delegate = delegate;
            }

            @Override
            public Optional<AuthenticationModel> readAuthentication() throws IOException {
                // Each call goes through the delegate's readFromDisk and returns that model's
                // authentication, if any.
                return delegate.readFromDisk().getAuthentication();
            }
        };
    }

    @Bean
    public ProxyConverterAuthenticationService proxyConverterAuthenticationService(
        ProxyConverterAuthenticationService.InputDevice inputDevice,
        AuthenticationServiceFactory authenticationServiceFactory
    ) {
        // Spring can satisfy the InputDevice parameter with the delegate bean above, because
        // ProxyModelIoDelegate extends InputDevice.
        return new ProxyConverterAuthenticationService(inputDevice, authenticationServiceFactory.create());
    }

    @Bean
    public ProxyModelIO proxyModelIO(
        FileService fileService,
        ConfigPath configPath,
        ObjectMapper objectMapper,
        StringResource strRes,
        final ProxyModelIoDelegate proxyModelDelegate,
        Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter,
        Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoConverter
    ) {
        // proxyModelIO and proxyCredentialsService both resolve PROXY_MODEL_NAME against the same
        // ConfigPath, so they work on one file.
        Path modelPath = configPath.resolve(PROXY_MODEL_NAME);
        final ProxyModelIO result = new ProxyModelIO(
            fileService,
            modelPath,
            objectMapper,
            legacyProxyPropertiesFactory(configPath),
            strRes,
            dtoToProxyModelConverter,
            proxyModelToDtoConverter
        );

        // This step must happen before anything calls readAuthentication on the delegate; until
        // then its delegate field is null.
        proxyModelDelegate.setDelegate(result);

        return result;
    }

    @Bean
    public ProxyCredentialsService proxyCredentialsService(
        AuthenticationServiceFactory authenticationServiceFactory,
        FileService fileService,
        ConfigPath configPath,
        ObjectMapper objectMapper,
        StringResource strRes
    ) {
        return new ProxyCredentialsService(
            authenticationServiceFactory,
            fileService,
            objectMapper,
            configPath.resolve(PROXY_MODEL_NAME),
            strRes
        );
    }

    private LegacyProxyPropertiesFactory legacyProxyPropertiesFactory(ConfigPath configPath) {
        return () -> {
            // The path is resolved and the file read each time getProperties is called, not when
            // the bean is built.
            File propertiesFile = configPath.resolve(LEGACY_PROXY_FILE).toFile();
            Properties properties = new Properties();

            // Properties.load on a byte stream decodes ISO-8859-1, unlike the UTF-8 reader in
            // PropertyStoreMapper.
            try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                properties.load(fis);
                return properties;
            } catch (IOException e) {
                LOGGER.warn("Error loading proxy model", e);
                return new Properties();
            }
        };
    }

    @Bean
    public ProxyModelFeatureService proxyModelFeatureService(
        ProxyModelIO proxyModelIO,
        TreePathFactory treePathFactory,
        StringResource strRes,
        MetaDataUtils metaDataUtils
    ) {
        return new ProxyModelFeatureService(proxyModelIO, treePathFactory, strRes, metaDataUtils);
    }

    /**
     * Pairs the InputDevice read side with a setter, so the delegate can be created before, and
     * filled after, the ProxyModelIO it forwards to.
     */
    interface ProxyModelIoDelegate extends ProxyConverterAuthenticationService.InputDevice {

        void setDelegate(ProxyModelIO delegate);
    }
}
