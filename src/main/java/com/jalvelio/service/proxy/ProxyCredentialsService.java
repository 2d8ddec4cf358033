/*
 * Re-encrypts the stored proxy credentials when the settings key changes. The proxy JSON model is
 * read from proxyModelPath, and its authentication is decrypted and encrypted again through
 * AuthenticationServiceDecorator instances built over a SettingsKeyCache holding the old and new
 * keys. The file is then rewritten with the other fields carried over. Failures are logged, not
 * thrown.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationServiceDecorator;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProxyCredentialsService implements CredentialsService {
    private final static Logger LOGGER = LoggerFactory.getLogger(ProxyCredentialsService.class);
    private final AuthenticationServiceFactory authenticationServiceFactory;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final Path proxyModelPath;
    private final StringResource strRes;

    ProxyCredentialsService(
        AuthenticationServiceFactory authenticationServiceFactory,
        FileService fileService,
        ObjectMapper objectMapper,
        Path proxyModelPath,
        StringResource strRes
    ) {
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.proxyModelPath = proxyModelPath;
        this.strRes = strRes;
    }

    @Override
    public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {
        SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);

        try {
            // If the file cannot be opened or parsed, the IOException is caught below and nothing
            // is written.
            ProxyTransferModel dto = objectMapper.readValue(fileService.newInputStream(proxyModelPath), ProxyTransferModel.class);
            Optional<AuthenticationModel> authentication = dto.getAuthentication();

            // Without stored authentication the file is left untouched.
            if (authentication.isPresent()) {
                AuthenticationModel decrypted = getServiceDecorator(settingsKeyCache).decryptCredentialsData(authentication.get());
                // Each call builds its own decorator, but both share one SettingsKeyCache, so
                // decryption and encryption work from the same pair of keys.
                AuthenticationModel reEncrypted = getServiceDecorator(settingsKeyCache).encryptAuthenticationData(decrypted);

                // The rebuilt model copies the fields read from the file except authentication,
                // which is replaced by the re-encrypted value; the port is passed through
                // Optional.of.
                ProxyTransferModel convertedDto = new ProxyTransferModel(
                        dto.isEnabled(),
                        dto.getProtocol(),
                        dto.getHostname(),
                        Optional.of(dto.getPort()),
                        dto.isAuthenticated(),
                        Optional.of(reEncrypted),
                        dto.getBypassList());
                // The whole file is rewritten with the serialized model.
                fileService.write(proxyModelPath, objectMapper.writeValueAsBytes(convertedDto));
            }

            LOGGER.info(strRes.getString("proxy.authentication.re.encrypted.credentials"));
        } catch (IOException | NoSuchAlgorithmException | InvalidSettingKeyException e) {
            LOGGER.warn(strRes.getString("proxy.authentication.not.re.encrypted.credentials"));
        }
    }

    private AuthenticationServiceDecorator getServiceDecorator(SettingsKeyCache settingsKeyCache) {
        return new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache);
    }
}
