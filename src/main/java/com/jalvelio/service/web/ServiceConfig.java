/*
 * Root Spring configuration of the backup service: it scans the web package and the packages of
 * the backup set service and keyring, turns on scheduled methods, and imports the feature and
 * platform configurations. Objects made before the container starts arrive in one ProvidedContext
 * and are republished as beans, so the rest of the graph injects them like any other. It also
 * declares shared infrastructure such as the event bus, object mapper, tree path factory,
 * executors and random sources. Where the platform matters, the Windows and non-Windows conditions
 * pick the implementation.
 */
package com.jalvelio.service.web;

import com.talrotro.host.cpu.x86.CpuIdService;
import com.talrotro.host.cpu.x86.DefaultCpuIdService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.file.FileTesterService;
import org.springframework.context.annotation.Conditional;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.network.LinuxNetworkService;
import com.jalvelio.common.NetworkService;
import com.jalvelio.network.win32.WindowsNetworkService;
import java.security.SecureRandom;
import com.jalvelio.security.SettingsProtectionServiceFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.jalvelio.BackupModuleConfig;
import com.jalvelio.backup.calculator.BackupCalculatorConfig;
import com.jalvelio.capita.CapitaFeatureConfig;
import com.jalvelio.cleanup.CleanupConfig;
import com.jalvelio.cloud.CloudConfig;
import com.jalvelio.cloud.backuppayload.BackupPayloadConfig;
import com.jalvelio.cloud.sync.LastOnlineBackupSyncTokenConfiguration;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformationConfig;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.feature.FeatureConfig;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.FormatConfig;
import com.jalvelio.common.path.PathService;
import com.jalvelio.common.shell.ShellConfig;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.localcopy.LocalCopyConfig;
import com.jalvelio.network.PlatformTunnelConfig;
import com.jalvelio.retries.RetriesConfig;
import com.jalvelio.service.PlatformFeaturesConfig;
import com.jalvelio.service.account.AccountConfig;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.keyring.ConfigKeyring;
import com.jalvelio.service.backupset.BackupSetServiceImpl;
import com.jalvelio.service.cbtvss.CbtVssConfig;
import com.jalvelio.service.config.HostInfoServiceConfig;
import com.jalvelio.service.config.StorageSystemServiceConfig;
import com.jalvelio.service.config.VolumeShadowCopyServiceConfig;
import com.jalvelio.service.config.WindowsEventLogConfig;
import com.jalvelio.service.credentials.CredentialsManagerConfig;
import com.jalvelio.service.datastore.DataStoreQueryConfig;
import com.jalvelio.service.email.EmailNotificationFeatureConfig;
import com.jalvelio.service.exclusion.ExclusionConfig;
import com.jalvelio.service.filters.FilterConfiguration;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.insight.ScanAnalysisConfig;
import com.jalvelio.service.instantdata.InstantDataConfig;
import com.jalvelio.service.local.LocalFeatureConfig;
import com.jalvelio.service.locations.LocationsConfig;
import com.jalvelio.service.network.NetworkFeatureConfig;
import com.jalvelio.service.profile.ProfileConfig;
import com.jalvelio.service.proxy.ProxyConfig;
import com.jalvelio.service.remote.RemoteTunnelConfig;
import com.jalvelio.service.report.ReportConfig;
import com.jalvelio.service.restore.RestoreConfig;
import com.jalvelio.service.script.ScriptFeatureConfig;
import com.jalvelio.service.speed.SpeedTestConfig;
import com.jalvelio.service.stubs.ArchivingConfig;
import com.jalvelio.service.system.SystemInfoFeatureServiceDisabledConfig;
import com.jalvelio.service.tasks.TaskLogConfig;
import com.jalvelio.service.telemetry.ApplicationTelemetryConfig;
import com.jalvelio.service.templates.TemplateEngineConfig;
import com.jalvelio.service.throttle.ThrottleConfig;
import com.jalvelio.service.treepath.TreePathConfig;
import com.jalvelio.service.update.UpdateConfig;
import com.jalvelio.service.wib.WindowsImageBackupConfig;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.progress.ProgressConfig;
import com.jalvelio.shared.settings.SettingsConfig;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.system.SystemServiceConfig;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.storageplatform.StoragePlatformSettingsConfig;
import com.jalvelio.systemstate.SystemStateConfig;
import com.jalvelio.validation.RestErrorHandler;
import com.jalvelio.validation.ValidateHostHeaderRequestInterceptor;
import com.talrotro.archiving.ArchivingFeatureConfig;
import com.talrotro.network.uwp.UwpConfig;
import com.talrotro.volsnap.VolumeSnapshotConfig;
import com.talrotro.volsnaps.lvm.LvmConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Mpr;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Root configuration of the backup service. Objects built before the container arrive through
 * ProvidedContext and are re-exposed here as beans, as UiConfig does for the UI.
 */
@Configuration
// The web package, and the backup set service that the local and network features need.
@ComponentScan(basePackageClasses = {ServiceConfig.class, BackupSetServiceImpl.class, ConfigKeyring.class})
@EnableScheduling
@Import({RestErrorHandler.class, FileTesterService.class, AuthenticationServiceFactory.class, FilesModelIO.class, ProfileSettingsFactory.class, SettingsConfig.class, BrandInformationConfig.class, FeatureConfig.class,
        // 008 and 007 roots
        BackupModuleConfig.class, PlatformFeaturesConfig.class,
        // 007
        com.jalvelio.backup.BackupConfig.class, com.jalvelio.service.backup.BackupConfig.class, CleanupConfig.class,
        LocalCopyConfig.class, RetriesConfig.class, CbtVssConfig.class, CredentialsManagerConfig.class,
        EmailNotificationFeatureConfig.class, ExclusionConfig.class, FilterConfiguration.class, ScanAnalysisConfig.class,
        InstantDataConfig.class, LocalFeatureConfig.class, LocationsConfig.class, NetworkFeatureConfig.class,
        ProfileConfig.class, ProxyConfig.class, RemoteTunnelConfig.class, ReportConfig.class, RestoreConfig.class,
        ScriptFeatureConfig.class, SpeedTestConfig.class, ArchivingConfig.class,
        SystemInfoFeatureServiceDisabledConfig.class, TaskLogConfig.class, ApplicationTelemetryConfig.class,
        TemplateEngineConfig.class, ThrottleConfig.class, TreePathConfig.class, WindowsImageBackupConfig.class,
        StoragePlatformSettingsConfig.class, SystemStateConfig.class, HostInfoServiceConfig.class,
        StorageSystemServiceConfig.class, VolumeShadowCopyServiceConfig.class, WindowsEventLogConfig.class,
        AccountConfig.class,
        UpdateConfig.class,
        // 008, 009
        BackupCalculatorConfig.class, CloudConfig.class, BackupPayloadConfig.class,
        LastOnlineBackupSyncTokenConfiguration.class,
        // other parts; ArchivingFeatureConfig brings NativeConfig, whose scan of com.talrotro gives the
        // RestartService (UnsupportedRestartService, or Win32RestartService as @Primary on Windows)
        CapitaFeatureConfig.class, PlatformTunnelConfig.class, ShellConfig.class, ProgressConfig.class,
        FormatConfig.class, SystemServiceConfig.class, DataStoreQueryConfig.class, ArchivingFeatureConfig.class,
        UwpConfig.class, VolumeSnapshotConfig.class, LvmConfig.class})
public class ServiceConfig {

    // Kept only so the bean methods below can hand out the objects it carries.
    private final ProvidedContext context;

    // Holder for objects that exist before the Spring context is built.
    public static class ProvidedContext {
        /**
         * Read directly by the outer class's bean methods, since the holder has no getters.
         */
        private final StringResource strRes;
        private final FileService fileService;
        private final AppLocations appLocations;
        private final ApplicationInfo applicationInfo;

        public ProvidedContext(StringResource strRes, FileService fileService, AppLocations appLocations,
                ApplicationInfo applicationInfo) {
            this.strRes = strRes;
            this.fileService = fileService;
            this.appLocations = appLocations;
            this.applicationInfo = applicationInfo;
        }
    }

    // ProvidedContext must already be available in the context when ServiceConfig is created,
    // since it arrives by constructor injection.
    @Autowired
    ServiceConfig(ProvidedContext context) {
        this.context = context;
    }

    @Bean
    StringResource stringResource() {
        // Returns the instance built before the container, so code outside Spring and the beans
        // share one StringResource; the next three beans do the same for their objects.
        return context.strRes;
    }

    @Bean
    FileService fileService() {
        return context.fileService;
    }

    @Bean
    AppLocations appLocations() {
        return context.appLocations;
    }

    @Bean
    ApplicationInfo applicationInfo() {
        return context.applicationInfo;
    }

    /**
     * The process-wide thread factory that the stream and retry code also reach through INSTANCE.
     */
    @Bean
    ThreadControl threadControl() {
        return ThreadControl.INSTANCE;
    }

    // With the condition below, the operating system decides which of these two NetworkService
    // beans is created; this one is the non-Windows choice.
    @Bean
    @Conditional(NotWindowsCondition.class)
    NetworkService networkService() {
        return new LinuxNetworkService();
    }

    @Bean
    @Conditional(WindowsCondition.class)
    NetworkService windowsNetworkService() {
        // The Windows service is given JNA's bindings to the mpr and advapi32 libraries, through
        // their shared INSTANCE fields.
        return new WindowsNetworkService(Mpr.INSTANCE, Advapi32.INSTANCE);
    }

    /**
     * Sends the heartbeats of running backup and archive sessions to the storage platform.
     */
    @Bean(destroyMethod = "shutdownNow")
    ScheduledExecutorService sessionUpdateExecutor() {
        // One thread runs every scheduled heartbeat in turn, so a slow send delays the next one;
        // shutdownNow at context close interrupts a running task and drops queued ones.
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * CPU facts for the host information service (and so the folder-name validator); its native
     * library has no stand-in here, so it fails where it is first used, as without the library.
     */
    @Bean
    CpuIdService cpuIdService() {
        return new DefaultCpuIdService();
    }

    @Bean
    SettingsProtectionService settingsProtectionService() {
        // Gets its own SecureRandom rather than the secureRandom bean below, so the two share no
        // generator.
        return SettingsProtectionServiceFactory.create(new SecureRandom());
    }

    /**
     * The random source of the remote tunnel and the speed test.
     */
    @Bean
    SecureRandom secureRandom() {
        return new SecureRandom();
    }

    /**
     * The path helper of the backup history and archive clean-up.
     */
    @Bean
    PathService pathService() {
        return new PathService();
    }

    @Bean
    TimeService timeService() {
        return new TimeService();
    }

    @Bean
    public TaskScheduler taskScheduler() {
        // Spring's ThreadPoolTaskScheduler defaults to a pool of one thread, so methods scheduled
        // through @EnableScheduling on this scheduler run one at a time; the container initialises
        // it as a bean before use.
        return new ThreadPoolTaskScheduler();
    }

    @Bean
    ObjectMapper objectMapper() {
        // One mapper configured by ObjectMapperFactory, shared by the web address persistence and
        // any other bean that injects ObjectMapper.
        return new ObjectMapperFactory().createMapper();
    }

    @Bean
    EventBus eventBus() {
        // One Guava EventBus for the whole context, also given to the schedule service; it
        // delivers each event to subscribers on the posting thread.
        return new EventBus();
    }

    @Bean
    TreePathFactory treePathFactory(TreePathStyle style) {
        // Only the style's case sensitivity is used; the factory is built once from it, so the
        // style chosen at start holds for every path this context creates.
        return new TreePathFactory(style.isCaseSensitive());
    }

    @Bean
    WebServerAddressPersistence webServerAddressPersistence(ObjectMapper objectMapper, FileService fileService,
            WebServerAddressLocation webServerAddressLocation) {
        // Uses the shared mapper and file service, so its file is read and written with the same
        // JSON settings as the rest of the service.
        return new WebServerAddressPersistence(objectMapper, fileService, webServerAddressLocation);
    }

    /**
     * The local storage system under the machine's current settings, looked up anew on each call.
     */
    @Bean
    StorageSystemFactory storageSystemFactory(StorageSystemService storageSystemService, ConfigSettingStore settingStore) {
        // The lambda captures the two beans rather than a storage system, so each call sees the
        // settings as they are at that moment.
        return () -> storageSystemService.getStorageSystem(settingStore);
    }

    @Bean
    ValidateHostHeaderRequestInterceptor validateHostHeaderRequestInterceptor() {
        // Every connection is checked: the tunnel's registry of its own local ports
        // (TunnelConnectionRegistry) that would tell tunnelled connections apart does not exist yet.
        ValidateHostHeaderRequestInterceptor interceptor =
                new ValidateHostHeaderRequestInterceptor(ValidateHostHeaderRequestInterceptor.AddressFilter.ACCEPT_ALL);
        // Switched on here before it is returned, so the check is active from the first request.
        interceptor.setEnabled(true);
        return interceptor;
    }
}
