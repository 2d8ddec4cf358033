/*
 * Builds Win32 storage systems from a settings store. Each getStorageSystem call reads network
 * share grouping, the reparse whitelists and exclude list, and the cloud-file size check afresh.
 * The volume API is created on first use, and only after backup privileges have been acquired. It
 * is then shared by every storage system this service returns, while the disk API comes from its
 * supplier on each call. Both getStorageSystem overloads and getVolumeApi are synchronized on this
 * object, so a successful lazy creation of the volume API happens at most once.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.NetworkShareGroupMode;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.talrotro.agent.driver.AgentDriver;
import com.talrotro.win32.Win32PrivilegesService;
import com.talrotro.win32.Win32UnhandledException;
import com.sun.jna.platform.win32.Advapi32;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32StorageSystemService implements StorageSystemService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystemService.class);
    /**
     * One path factory, shared by this service and handed to every storage system it creates.
     */
    private final TreePathFactory treePathFactory = new TreePathFactory(false);
    private final StringResource strRes;
    private final StringSetting networkShareGroupMode;
    private final VolumeFilterService volumeFilterService;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final MicrosoftReparseWhitelistSetting microsoftReparseWhitelistSetting;
    private final ThirdPartyReparseWhitelistSetting thirdPartyReparseWhitelistSetting;
    private final ReparseExcludeListSetting reparseExcludeListSetting;
    private final UnsupportedCloudFileOnDiskCheckSetting unsupportedCloudFileOnDiskCheckSetting;
    private final Win32ItemStubSupport stubSupport;
    private final Supplier<AgentDriver> agentDriverFactory;
    private final Supplier<Win32DiskApi> diskApiProvider;
    /**
     * Set lazily by getVolumeApi under this object's lock; stays null until backup privileges have
     * been acquired.
     */
    private Win32VolumeApi volumeApi;

    Win32StorageSystemService(StringResource strRes, StringSetting networkShareGroupMode, VolumeFilterService volumeFilterService, DecoupledStreamProvider decoupledStreamProvider, MicrosoftReparseWhitelistSetting microsoftReparseWhitelistSetting, ThirdPartyReparseWhitelistSetting thirdPartyReparseWhitelistSetting, ReparseExcludeListSetting reparseExcludeListSetting, UnsupportedCloudFileOnDiskCheckSetting unsupportedCloudFileOnDiskCheckSetting, Win32ItemStubSupport stubSupport, Supplier<AgentDriver> agentDriverFactory, Supplier<Win32DiskApi> diskApiProvider) {
        this.strRes = strRes;
        this.networkShareGroupMode = networkShareGroupMode;
        this.volumeFilterService = volumeFilterService;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.microsoftReparseWhitelistSetting = microsoftReparseWhitelistSetting;
        this.thirdPartyReparseWhitelistSetting = thirdPartyReparseWhitelistSetting;
        this.reparseExcludeListSetting = reparseExcludeListSetting;
        this.unsupportedCloudFileOnDiskCheckSetting = unsupportedCloudFileOnDiskCheckSetting;
        this.stubSupport = stubSupport;
        this.agentDriverFactory = agentDriverFactory;
        this.diskApiProvider = diskApiProvider;
    }

    @Override
    public String getName() {
        return "win32";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    /**
     * Creates the volume API on the first call and caches it. The field is assigned only after
     * acquireBackupPrivileges succeeds. A failure throws IllegalStateException wrapping the cause
     * and leaves the field null, so the next call tries again.
     */
    private synchronized Win32VolumeApi getVolumeApi() {
        if (this.volumeApi == null) {
            Win32VolumeApi volumeApi = new Win32VolumeApi(strRes);

            final Win32PrivilegesService privilegeService = new Win32PrivilegesService(strRes, Advapi32.INSTANCE, Kernel32Ex.INSTANCE);
            try {
                privilegeService.acquireBackupPrivileges();
            } catch (Win32UnhandledException ex) {
                throw new IllegalStateException(strRes.getString("failed.to.acquire.backup.privilege"), ex);
            }

            this.volumeApi = volumeApi;
        }

        return this.volumeApi;
    }

    /**
     * Maps the setting text case-insensitively, upper-casing with the English locale so the result
     * does not depend on the default locale. "server" or "Server" gives SERVER and "none" gives
     * NONE. Any other text, including "all" or a typo, falls back to ALL.
     */
    private NetworkShareGroupMode parseNetworkShareGroupMode(SettingStore settingStore) {
        final String choice = networkShareGroupMode.getValue(settingStore);
        switch (choice.toUpperCase(Locale.ENGLISH)) {
            case "NONE":
                return NetworkShareGroupMode.NONE;
            case "SERVER":
                return NetworkShareGroupMode.SERVER;
            default:
                return NetworkShareGroupMode.ALL;
        }
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
        // Same as the two-argument overload with no fake volume roots.
        return getStorageSystem(settingStore, null);
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore, Collection<TreePath> fakeVolumeRoots) {
        // Each call builds a new storage system from the current settings; only the volume API and
        // path factory are shared across calls.
        Win32VolumeApi volumeApi = this.getVolumeApi();
        Win32DiskApi diskApi = this.diskApiProvider.get();
        EnumSet<Win32Option> options = this.createOptions(settingStore);
        // One reparse support instance goes to both the mount input service and the storage
        // system, so both apply the same whitelists and exclude list.
        BackupReparseDataSupport backupReparseDataSupport = this.createBackupReparseDataSupport(settingStore);
        boolean checkDiskSizeForUnsupportedCloudFiles = this.unsupportedCloudFileOnDiskCheckSetting.getValue(settingStore);
        Win32MountInputService inputService = new Win32MountInputService(diskApi, this.strRes, this.decoupledStreamProvider, backupReparseDataSupport, this.stubSupport, checkDiskSizeForUnsupportedCloudFiles);
        VolumeFilter volumeFilter = this.volumeFilterService.create(settingStore);
        return new Win32StorageSystem(volumeApi, diskApi, volumeFilter, inputService, new Win32MountOutputFactory.Builder.Impl(), options, this.treePathFactory, this.strRes, backupReparseDataSupport, this.stubSupport, this.agentDriverFactory, fakeVolumeRoots);
    }

    private BackupReparseDataSupport createBackupReparseDataSupport(SettingStore settingStore) {
        return new BackupReparseDataSupport(this.microsoftReparseWhitelistSetting.getValue(settingStore), this.thirdPartyReparseWhitelistSetting.getValue(settingStore), this.reparseExcludeListSetting.getValue(settingStore));
    }

    private EnumSet<Win32Option> createOptions(SettingStore settingStore) {
        // SKIP_OFFLINE is always set; the share grouping mode adds at most one more option.
        EnumSet<Win32Option> options = EnumSet.of(Win32Option.SKIP_OFFLINE);

        final NetworkShareGroupMode networkShareGroupMode = this.parseNetworkShareGroupMode(settingStore);
        LOGGER.debug("Network share group mode: {}", networkShareGroupMode);
        // ALL adds nothing, SERVER adds NETWORK_SERVERS_PARALLEL and NONE adds
        // NETWORK_SHARES_PARALLEL. For example, a setting of "none" yields {SKIP_OFFLINE,
        // NETWORK_SHARES_PARALLEL}.
        switch (networkShareGroupMode) {
            case ALL:
                break;
            case SERVER:
                options.add(Win32Option.NETWORK_SERVERS_PARALLEL);
                break;
            case NONE:
                options.add(Win32Option.NETWORK_SHARES_PARALLEL);
                break;
            // Reached only if NetworkShareGroupMode gains a constant that is not handled above.
            default:
                throw new IllegalStateException("unknown network share group mode: " + networkShareGroupMode);
        }
        return options;
    }

}
