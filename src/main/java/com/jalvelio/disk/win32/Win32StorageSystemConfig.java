/*
 * Spring configuration, active only when WindowsCondition matches, that wires the Windows storage
 * services. Volume filtering is supplied as a factory that builds, for each setting store, a chain
 * of a drive-type filter and an instant-data filter. The storage system service gets its settings,
 * reparse lists, stub support and disk API provider from the container. It receives the agent
 * driver factory's create method as the supplier of drivers, and the driver library is located
 * under drivers/win32.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.DriveTypesAllowedSetting;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkShareGroupModeSetting;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.process.win32.WindowsProcessService;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.talrotro.agent.driver.AgentDriverFactory;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional(WindowsCondition.class)
public class Win32StorageSystemConfig {

    /**
     * Shared by the instant-data service, the filters and the storage service for localized
     * messages.
     */
    private final StringResource strRes;

    @Autowired
    public Win32StorageSystemConfig(StringResource strRes) {
        this.strRes = strRes;
    }

    @Bean
    WindowsProcessService windowsProcessService() {
        return new WindowsProcessService(Kernel32.INSTANCE, Psapi.INSTANCE);
    }

    @Bean
    VolumeFilterService windowsVolumeFilterService(WindowsProcessService processService,
            WindowsRegistryService registryService,
            DriveTypesAllowedSetting driveTypesAllowedSetting) {

        // A new filter chain is built on every call, so each setting store gets filters that read
        // its own settings.
        return settingStore -> {
            Win32VolumeDriveTypeFilter volumeDriveTypeFilter = new Win32VolumeDriveTypeFilter(
                    driveTypesAllowedSetting, settingStore);

            InstantDataVolumeFilter volumeInstantDataFilter = new InstantDataVolumeFilter(
                    new InstantDataService(processService, registryService, strRes), strRes);

            // The drive-type filter is passed first, then the instant-data filter.
            return VolumeFilter.chain(volumeDriveTypeFilter, volumeInstantDataFilter);
        };
    }

    @Bean
    public StorageSystemService windowsStorageSystemService(VolumeFilterService volumeFilterService,
            DecoupledIOSettings decoupledIOSettings,
            NetworkShareGroupModeSetting networkShareGroupModeSetting,
            MicrosoftReparseWhitelistSetting microsoftReparseWhitelistSetting,
            ThirdPartyReparseWhitelistSetting thirdPartyReparseWhitelistSetting,
            ReparseExcludeListSetting reparseExcludeListSetting,
            UnsupportedCloudFileOnDiskCheckSetting unsupportedCloudFileOnDiskCheckSetting,
            Win32ItemStubSupport stubSupport,
            AgentDriverFactory agentDriverFactory,
            Win32DiskApiProvider diskApiProvider) {

        // Created once here and handed to the storage service, so decoupled streams all use the
        // same settings.
        DecoupledStreamProvider decoupledStreamProvider =
                new DecoupledStreamProvider(decoupledIOSettings, strRes);

        return new Win32StorageSystemService(strRes,
                networkShareGroupModeSetting,
                volumeFilterService,
                decoupledStreamProvider,
                microsoftReparseWhitelistSetting,
                thirdPartyReparseWhitelistSetting,
                reparseExcludeListSetting,
                unsupportedCloudFileOnDiskCheckSetting,
                stubSupport,
                agentDriverFactory::create,
                diskApiProvider);
    }

    @Bean
    public HardLinkSupport windowsHardLinkSupport() {
        return new Win32HardLinkSupport();
    }

    @Bean
    AgentDriverFactory agentDriverFactory() {
        // A relative path, so it resolves against the process working directory when this bean is
        // created.
        String libraryPath = new File("drivers/win32").getAbsolutePath();
        return new AgentDriverFactory(libraryPath);
    }
}
