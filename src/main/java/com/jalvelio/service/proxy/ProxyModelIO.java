package com.jalvelio.service.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.proxy.Protocol;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

/**
 * Reads and writes the proxy model file (ProxyModel.json in the config path). The file holds the
 * transfer model with encrypted credentials; the converters turn it into the service model (with
 * plain credentials) and back. While no file exists, the proxy settings of the legacy properties
 * file are used, until the model is first saved.
 */
public class ProxyModelIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyModelIO.class);

    /**
     * Keys of the legacy properties file, named as the standard Java networking properties.
     */
    static final String LEGACY_HOST = "http.proxyHost";
    static final String LEGACY_PORT = "http.proxyPort";
    static final String LEGACY_USER = "http.proxyUser";
    static final String LEGACY_PASSWORD = "http.proxyPassword";
    static final String LEGACY_NON_PROXY_HOSTS = "http.nonProxyHosts";

    private final FileService fileService;
    private final Path modelPath;
    private final ObjectMapper objectMapper;
    private final LegacyProxyPropertiesFactory legacyProxyPropertiesFactory;
    private final StringResource strRes;
    private final Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter;
    private final Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoConverter;

    public ProxyModelIO(
        FileService fileService,
        Path modelPath,
        ObjectMapper objectMapper,
        LegacyProxyPropertiesFactory legacyProxyPropertiesFactory,
        StringResource strRes,
        Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter,
        Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoConverter
    ) {
        // Each dependency is checked here, so a missing one fails at construction with its name in
        // the exception.
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.modelPath = Preconditions.checkNotNull(modelPath, "modelPath");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.legacyProxyPropertiesFactory = Preconditions.checkNotNull(legacyProxyPropertiesFactory, "legacyProxyPropertiesFactory");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.dtoToProxyModelConverter = Preconditions.checkNotNull(dtoToProxyModelConverter, "dtoToProxyModelConverter");
        this.proxyModelToDtoConverter = Preconditions.checkNotNull(proxyModelToDtoConverter, "proxyModelToDtoConverter");
    }

    public Path getModelPath() {
        return modelPath;
    }

    public boolean exists() {
        return fileService.exists(modelPath);
    }

    /**
     * The model as stored: the authentication is left as in the file (encrypted), so a caller that
     * needs the stored password decrypts it itself. Without a file, the legacy settings are read.
     */
    public ProxyModel readFromDisk() throws IOException {
        if (!exists()) {
            // While no file exists, the model comes from the legacy properties.
            return readLegacy();
        }
        ProxyTransferModel dto = readTransferModel();
        // No converter is applied, so the stored authentication stays encrypted. An absent
        // protocol becomes null.
        return new ProxyModel(
            dto.isEnabled(),
            dto.getProtocol().orElse(null),
            dto.getHostname(),
            dto.getPort(),
            dto.isAuthenticated(),
            dto.getAuthentication().orElse(null),
            dto.getBypassList()
        );
    }

    /**
     * The model for use, with plain credentials; a model that cannot be read is logged and gives a
     * disabled proxy.
     */
    public ProxyModel load() {
        try {
            if (!exists()) {
                return readLegacy();
            }
            return dtoToProxyModelConverter.convert(readTransferModel());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a parse or converter failure also ends in a
            // disabled proxy instead of an exception.
            LOGGER.warn(strRes.format("proxy.model.read.error", modelPath), e);
            return ProxyModel.newDisabledInstance();
        }
    }

    /**
     * Stores the model with its credentials encrypted.
     */
    public void save(ProxyModel model) throws IOException {
        Preconditions.checkNotNull(model, "model");
        // The converter encrypts the credentials before the file is written.
        write(proxyModelToDtoConverter.convert(model));
    }

    /**
     * Stores a transfer model as received, after turning it into the service model, so a missing
     * password is taken from the stored model and the credentials are encrypted.
     */
    public void save(ProxyTransferModel dto) throws IOException {
        Preconditions.checkNotNull(dto, "dto");
        // Converting first fills in or decrypts the credentials. The model overload then encrypts
        // them again for storage.
        save(dtoToProxyModelConverter.convert(dto));
    }

    /**
     * The stored file as bytes, or the current model serialized when no file exists yet.
     */
    public byte[] toBytes() throws IOException {
        if (exists()) {
            // The stored bytes are returned unparsed, so even a file that cannot be read as a
            // model is copied as it is.
            return fileService.readAllBytes(modelPath);
        }
        // The legacy settings are serialized in the stored file format, with their credentials
        // converted as for storage.
        return objectMapper.writeValueAsBytes(proxyModelToDtoConverter.convert(readLegacy()));
    }

    private ProxyTransferModel readTransferModel() throws IOException {
        return objectMapper.readValue(fileService.readAllBytes(modelPath), ProxyTransferModel.class);
    }

    private void write(ProxyTransferModel dto) throws IOException {
        Path parent = modelPath.getParent();
        // A bare file name has no parent, so no directory is created.
        if (parent != null) {
            fileService.createDirectories(parent);
        }
        // After the first write, exists() is true, so the legacy properties are no longer read.
        fileService.write(modelPath, objectMapper.writeValueAsBytes(dto));
    }

    /**
     * An HTTP proxy is enabled when the legacy file names a host; a user name turns authentication
     * on. A port that is not a number falls back to the default port.
     */
    private ProxyModel readLegacy() {
        Properties properties = legacyProxyPropertiesFactory.getProperties();
        // A missing or whitespace-only host counts as none. For example, "  " gives null and a
        // disabled proxy.
        String host = Strings.emptyToNull(Strings.nullToEmpty(properties.getProperty(LEGACY_HOST)).trim());
        if (host == null) {
            return ProxyModel.newDisabledInstance();
        }

        // The port stays 0 when it is missing, blank or not a number, such as "80a".
        int port = 0;
        String portValue = Strings.nullToEmpty(properties.getProperty(LEGACY_PORT)).trim();
        if (!portValue.isEmpty()) {
            try {
                port = Integer.parseInt(portValue);
            } catch (NumberFormatException e) {
                LOGGER.warn("Ignoring invalid legacy proxy port {}", portValue);
            }
        }

        // The user name is trimmed, but the password is taken as written, including any
        // surrounding spaces.
        String user = Strings.emptyToNull(Strings.nullToEmpty(properties.getProperty(LEGACY_USER)).trim());
        AuthenticationModel authentication = user == null
            ? null
            : new AuthenticationModel.Builder().credentials(user, properties.getProperty(LEGACY_PASSWORD)).build();

        // Hosts are split on '|'. For example, " localhost | *.lan||" gives [localhost, *.lan].
        List<String> bypassList = Splitter.on('|').trimResults().omitEmptyStrings()
            .splitToList(Strings.nullToEmpty(properties.getProperty(LEGACY_NON_PROXY_HOSTS)));

        // Legacy proxies are always HTTP, and authentication is on exactly when a user name was
        // found.
        return new ProxyModel(true, Protocol.HTTP, host, port, user != null, authentication, bypassList);
    }
}
