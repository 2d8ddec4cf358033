package com.jalvelio.service.proxy;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.ModelCustomizer;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the proxy settings: whether a proxy is in use, the model exchanged with the user
 * interface, and the model file stored with each backup.
 */
public class ProxyModelFeatureService implements MetaDataService, ModelCustomizer<ProxyTransferModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyModelFeatureService.class);

    private final ProxyModelIO proxyModelIO;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final MetaDataUtils metaDataUtils;

    public ProxyModelFeatureService(ProxyModelIO proxyModelIO, TreePathFactory treePathFactory, StringResource strRes,
                                    MetaDataUtils metaDataUtils) {
        this.proxyModelIO = proxyModelIO;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.metaDataUtils = metaDataUtils;
    }

    @Override
    public boolean isSupported() {
        // Always supported, with no condition.
        return true;
    }

    /**
     * Whether the stored model turns the proxy on; read from disk on every call.
     */
    public boolean isEnabled() {
        // load never throws. An unreadable model comes back disabled, so this is false then.
        return proxyModelIO.load().isEnabled();
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        // The setting store is ignored because the proxy has its own model file.
        return isEnabled();
    }

    /**
     * The model in use, with plain credentials.
     */
    public ProxyModel getModel() {
        return proxyModelIO.load();
    }

    //region MetaDataService

    /**
     * The stored model file, with its credentials as encrypted on disk.
     */
    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            // A single item under the model name, which is the same path restoreMetaData writes
            // back.
            return Collections.singletonList(new MetaDataItem(modelTreePath(), proxyModelIO.toBytes()));
        } catch (IOException e) {
            LOGGER.error(strRes.format("proxy.error.creating.metadata", proxyModelIO.getModelPath()), e);
            // When the model cannot be read, the backup carries no proxy metadata instead of
            // failing.
            return Collections.emptyList();
        }
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        metaDataUtils.restoreMeta(metaData, modelTreePath());
    }

    private TreePath modelTreePath() {
        return treePathFactory.create(ProxyConfig.PROXY_MODEL_NAME);
    }

    //endregion

    //region ModelCustomizer

    /**
     * The model for the user interface: the user name is given, the password never; a credentials
     * decryption error is passed on so the user can enter them again.
     */
    @Override
    public ProxyTransferModel getTransferModel() {
        ProxyModel model = proxyModelIO.load();
        // Credentials are rebuilt from the user name alone, so the password is dropped even when
        // it was decrypted.
        Optional<AuthenticationModel> authentication = model.getAuthentication()
            .map(stored -> new AuthenticationModel(
                stored.getCredentials().map(credentials -> new CredentialsModel(credentials.getUsername())),
                Optional.empty(),
                stored.isDecryptionError()));

        // The port is always wrapped, so the transfer model never lacks one, even when it is 0. An
        // absent hostname becomes null.
        return new ProxyTransferModel(
            model.isEnabled(),
            model.getProtocol(),
            model.getHostname().orElse(null),
            Optional.of(model.getPort()),
            model.isAuthenticated(),
            authentication,
            model.getBypassList()
        );
    }

    @Override
    public void setTransferModel(ProxyTransferModel model) throws IOException {
        // Goes through the transfer model overload of save, which fills a missing password from
        // the stored model.
        proxyModelIO.save(model);
    }

    //endregion
}
