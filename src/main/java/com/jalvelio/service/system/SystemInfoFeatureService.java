/*
 * Declares the system-info dump service and a DISABLED fallback. The interface adds
 * writeSystemInfo to the DumpService contract. DISABLED reports itself as unsupported, not enabled
 * and not ready, collects nothing and writes nothing.
 */
package com.jalvelio.service.system;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface SystemInfoFeatureService extends DumpService {

    /**
     * Null-object implementation. Its dump leaves the metadata set untouched and returns a
     * NoImplDump whose status is the usual gathering text, while the service's own status is an
     * empty string.
     */
    SystemInfoFeatureService DISABLED = new SystemInfoFeatureService() {

        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isEnabled(SettingStore store) {
            return false;
        }

        public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
            return false;
        }

        public Dump dump(StringResource strRes,
                         SettingStore store,
                         StorageSystem storageSystem,
                         CancellationToken cancellationToken, TelemetrySession telemetrySession,
                         IssueHandler issueHandler,
                         Set<MetaDataItem> metaDataItemSet,
                         BackupDate currentBackupDate,
                         Optional<BackupInfo> lastBackupInfo,
                         Map<String, String> paramsMap,
                         FileRedirectTracker fileRedirectTracker) {
            return new NoImplDump() {

                public String status(StringResource strRes) {
                    return strRes.getString("system.info.gathering.status");
                }
            };
        }

        public String status(StringResource strRes) {
            return "";
        }

        @Override
        public void writeSystemInfo(final Path path,
                                    final CancellationToken cancellationToken,
                                    final TelemetrySession telemetrySession) {
            // NOOP
        }
    };

    /**
     * Entry point beside dump that writes gathered system information under path instead of adding
     * it to a metadata set; the DISABLED instance ignores all of its arguments.
     */
    void writeSystemInfo(Path path, CancellationToken cancellationToken, TelemetrySession telemetrySession);
}
