/*
 * Describes a pluggable dump provider that passes three checks (supported, enabled in settings,
 * ready) and then produces a Dump. The dump call receives the settings, the storage system, a
 * cancellation token, a telemetry session, the requested metadata, the backup date, any previous
 * backup, a handle register and the redirect tracker.
 */
package com.jalvelio.dump;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface DumpService extends Feature {
    public boolean isSupported();

    public boolean isEnabled(SettingStore settingStore);

    /**
     * DumpServiceRegistry.allReady calls this only on services that already passed isSupported and
     * isEnabled.
     */
    public boolean isReady(StringResource strRes, SettingStore settingStore, IssueHandler issueHandler);

    /**
     * The returned Dump is Closeable, so the caller owns it and closes it when done.
     */
    public Dump dump(StringResource strRes,
                     SettingStore settingStore,
                     StorageSystem storageSystem,
                     CancellationToken cancellationToken,
                     TelemetrySession telemetrySession,
                     IssueHandler issueHandler,
                     Set<MetaDataItem> metaDataItems,
                     BackupDate backupDate,
                     Optional<BackupInfo> previousBackup,
                     Map<String, String> handleRegister,
                     FileRedirectTracker redirectMap);

    public String status(StringResource strRes);
}
