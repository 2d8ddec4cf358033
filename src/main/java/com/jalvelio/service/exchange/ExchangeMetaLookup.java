/*
 * Reads the Exchange model stored in a backup's metadata and pairs it with whether Exchange
 * content is included by default. findModel returns empty when the backup lists no
 * "ExchangeModel.json" entry. Otherwise it deserializes that entry with Jackson and sets default
 * inclusion to true when either the FSR-enabled check passes or the default-include setting from
 * the backup's profile is true. isProfiled and getIncSettingValue forward to the same setting for
 * a caller-supplied setting store.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeExchangeSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

public class ExchangeMetaLookup {

    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;
    private final ProfileMetaLookup profileMetaLookup;
    private final DefaultIncludeExchangeSetting defaultIncludeExchangeSetting;

    public ExchangeMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory,
            FsrEnabledInBackupCheck fsrEnabledInBackupCheck, ProfileMetaLookup profileMetaLookup,
            DefaultIncludeExchangeSetting defaultIncludeExchangeSetting) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
        this.profileMetaLookup = profileMetaLookup;
        this.defaultIncludeExchangeSetting = defaultIncludeExchangeSetting;
    }

    @SuppressWarnings({
            "boxing", "nls"
    })
    public Optional<ExchangeBackupModel> findModel(MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create("ExchangeModel.json");
        // Checking the listing first means a backup without Exchange data yields an empty result
        // instead of a read attempt.
        if (!backupMetaInput.listMeta().contains(modelPath)) {
            return Optional.empty();
        }

        byte[] bytes = backupMetaInput.readMeta(modelPath);
        // Read or parse failures propagate as IOException to the caller.
        ExchangeTransferModel model = objectMapper.readValue(bytes, ExchangeTransferModel.class);

        // Because || short-circuits, the profile model is only looked up when the FSR check is
        // false.
        boolean defaultInclude = fsrEnabledInBackupCheck.isEnabled(backupMetaInput)
                || defaultIncludeExchangeSetting.getValue(profileMetaLookup.getModel(backupMetaInput));

        return Optional.of(new ExchangeBackupModel(model, defaultInclude));
    }

    public boolean isProfiled(SettingStore settingStore) {
        return defaultIncludeExchangeSetting.isProfiled(settingStore);
    }

    public boolean getIncSettingValue(SettingStore settingStore) {
        return defaultIncludeExchangeSetting.getValue(settingStore);
    }
}
