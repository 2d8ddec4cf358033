/*
 * Reads the SQL model stored as "SqlModel.json" in a backup's metadata and pairs it with a flag
 * saying whether SQL content is included by default. findModel checks the metadata listing before
 * reading, deserializes the bytes with Jackson, then derives the flag from the backup's FSR check
 * or, failing that, from the include setting evaluated against the backup's profile model. The
 * other two methods forward to the include setting for a given setting store.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSqlSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlMetaLookup {
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;
    private final ProfileMetaLookup profileMetaLookup;
    private final DefaultIncludeSqlSetting defaultIncludeSqlSetting;

    @Autowired
    public SqlMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory,
            FsrEnabledInBackupCheck fsrEnabledInBackupCheck, ProfileMetaLookup profileMetaLookup,
            DefaultIncludeSqlSetting defaultIncludeSqlSetting) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
        this.profileMetaLookup = profileMetaLookup;
        this.defaultIncludeSqlSetting = defaultIncludeSqlSetting;
    }

    /**
     * Returns empty when the backup carries no SQL model entry; an IOException from reading or
     * parsing propagates to the caller rather than being caught here.
     */
    public Optional<SqlBackupModel> findModel(MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create("SqlModel.json");
        // Checking the listing first turns a missing entry into an empty result instead of a read
        // on an absent path.
        if (!backupMetaInput.listMeta().contains(modelPath)) {
            return Optional.empty();
        }

        byte[] bytes = backupMetaInput.readMeta(modelPath);
        // The model is parsed before the default-include flag is worked out, so a parse failure
        // throws before the FSR check or profile lookup runs.
        SqlTransferModel model = objectMapper.readValue(bytes, SqlTransferModel.class);
        // The || short-circuits, so the profile model is only looked up when the FSR check returns
        // false; for example, FSR enabled gives true without consulting the setting at all.
        boolean defaultInclude = fsrEnabledInBackupCheck.isEnabled(backupMetaInput)
                || defaultIncludeSqlSetting.getValue(profileMetaLookup.getModel(backupMetaInput));
        return Optional.of(new SqlBackupModel(model, defaultInclude));
    }

    public boolean isProfiled(SettingStore settingStore) {
        return defaultIncludeSqlSetting.isProfiled(settingStore);
    }

    public boolean getIncSettingValue(SettingStore settingStore) {
        return defaultIncludeSqlSetting.getValue(settingStore);
    }
}
