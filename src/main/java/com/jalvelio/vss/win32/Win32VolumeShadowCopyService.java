/*
 * Creates VSS clients on the native Windows API, and all three factory methods share one private
 * path. Each client gets the tree model factory, snapshot registry, thread control, volume
 * provider supplier and string resource held here. It also gets the caller's issue handler and the
 * default VSS timeout. The only difference between the methods is whether a persistent name is
 * passed.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssVolumeProviderSupplier;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Windows Volume Shadow Copy Service: creates VSS clients on the system's vssapi.dll.
 */
public class Win32VolumeShadowCopyService implements VolumeShadowCopyService {

    private final VssVolumeProviderSupplier volumeProviderSupplier;
    private final VssTreeModelFactory treeModelFactory;
    private final VssSnapshotRegistry snapshotRegistry;
    private final ThreadControl threadControl;
    private final StringResource strRes;
    /**
     * This one apiService instance is handed to every client the factory creates.
     */
    private final Win32VssApiService apiService = new Win32VssApiService();

    public Win32VolumeShadowCopyService(VssVolumeProviderSupplier volumeProviderSupplier,
            VssTreeModelFactory treeModelFactory, VssSnapshotRegistry snapshotRegistry,
            ThreadControl threadControl, StringResource strRes) {
        // Each dependency is checked here, so a missing one fails when the service is constructed
        // rather than when a client is first used.
        this.volumeProviderSupplier = Preconditions.checkNotNull(volumeProviderSupplier, "volumeProviderSupplier");
        this.treeModelFactory = Preconditions.checkNotNull(treeModelFactory, "treeModelFactory");
        this.snapshotRegistry = Preconditions.checkNotNull(snapshotRegistry, "snapshotRegistry");
        this.threadControl = Preconditions.checkNotNull(threadControl, "threadControl");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    @Override
    public String getName() {
        return "win32";
    }

    @Override
    public boolean isSupported() {
        // Returns true unconditionally, with no check of the host.
        return true;
    }

    @Override
    public VssClient createIssueIgnoringClient() {
        return newClient(IssueHandler.empty(), Optional.empty());
    }

    @Override
    public VssClient createClient(IssueHandler issueHandler) {
        return newClient(issueHandler, Optional.empty());
    }

    /**
     * The snapshots stay after the run, registered under the backup set's name (the backup's date),
     * which the clean-up compares with the backups that still need them.
     */
    @Override
    public VssClient createPersistingVssClient(IssueHandler issueHandler, String backupsetXmlFileName) {
        return newClient(issueHandler, Optional.of(backupsetXmlFileName));
    }

    /**
     * Optional.empty() is passed by the two non-persisting factory methods. Only
     * createPersistingVssClient supplies a name, the backup set XML file name.
     */
    private VssClient newClient(IssueHandler issueHandler, Optional<String> persistentName) {
        return new Win32VssClient(strRes, apiService, treeModelFactory, snapshotRegistry, threadControl,
                volumeProviderSupplier, issueHandler, persistentName, VssBackupComponents.DEFAULT_VSS_TIMEOUT_IN_MILLIS);
    }
}
