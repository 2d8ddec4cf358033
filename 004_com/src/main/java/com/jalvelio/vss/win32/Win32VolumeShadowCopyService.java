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

/**
 * Windows Volume Shadow Copy Service: creates VSS clients on the system's vssapi.dll.
 */
public class Win32VolumeShadowCopyService implements VolumeShadowCopyService {

    private final VssVolumeProviderSupplier volumeProviderSupplier;
    private final VssTreeModelFactory treeModelFactory;
    private final VssSnapshotRegistry snapshotRegistry;
    private final ThreadControl threadControl;
    private final StringResource strRes;
    private final Win32VssApiService apiService = new Win32VssApiService();

    public Win32VolumeShadowCopyService(VssVolumeProviderSupplier volumeProviderSupplier,
            VssTreeModelFactory treeModelFactory, VssSnapshotRegistry snapshotRegistry,
            ThreadControl threadControl, StringResource strRes) {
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
        return true;
    }

    @Override
    public VssClient createIssueIgnoringClient() {
        return newClient(false);
    }

    @Override
    public VssClient createClient(IssueHandler issueHandler) {
        return newClient(false);
    }

    @Override
    public VssClient createPersistingVssClient(IssueHandler issueHandler, String backupsetXmlFileName) {
        return newClient(true);
    }

    private VssClient newClient(boolean persistent) {
        return new Win32VssClient(strRes, apiService, treeModelFactory, snapshotRegistry, threadControl, persistent,
                VssBackupComponents.DEFAULT_VSS_TIMEOUT_IN_MILLIS);
    }
}
