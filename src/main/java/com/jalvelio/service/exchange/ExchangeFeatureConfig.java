/*
 * Spring configuration, active only where WindowsCondition matches, that wires the Exchange backup
 * and restore components and imports NativeConfig. @ComponentScan picks up annotated classes in
 * this package, and the ExchangeFeature the backup service needs is taken from the context rather
 * than declared here. ExchangePathSupport is at the bottom of the graph: the error state
 * calculator and VSS toolkit are built on it. The backup and restore services are built on those,
 * together with the shared ExchangeModelIO and ExchangeMetaLookup. Spring resolves each bean
 * method's parameters by type, so dependencies are created first whatever order the methods appear
 * in.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.shared.settings.DefaultIncludeExchangeSetting;
import com.jalvelio.shared.settings.ExchangeMailboxDatabaseCheckEnabledSetting;
import com.jalvelio.shared.settings.ExchangeOfflineRetentionModeSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.NativeConfig;
import com.talrotro.NativeLoaderService;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Conditional(WindowsCondition.class)
@Import(
        {
                NativeConfig.class
        }
)
public class ExchangeFeatureConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            ExchangeFeatureConfig.class);

    // Meta lookup shared by the backup service, the restore service and ExchangeFeatureService. It
    // combines JSON mapping, tree paths, FsrEnabledInBackupCheck, profile metadata and the
    // default-include setting.
    @Bean
    public ExchangeMetaLookup exchangeMetaLookup(ObjectMapper objectMapper,
                                                 TreePathFactory treePathFactory,
                                                 FsrEnabledInBackupCheck fsrEnabledInBackupCheck,
                                                 ProfileMetaLookup profileMetaLookup,
                                                 DefaultIncludeExchangeSetting defaultIncludeExchangeSetting) {
        return new ExchangeMetaLookup(objectMapper, treePathFactory,
                fsrEnabledInBackupCheck, profileMetaLookup,
                defaultIncludeExchangeSetting);
    }

    // Arguments follow the constructor's order (native loader, system loader, registry, strings),
    // not this method's parameter order.
    @Bean
    public ExchangeDatabaseCheckerService exchangeDatabaseCheckerService(
            WindowsRegistryService windowsRegistryService,
            NativeLoaderService nativeLoaderService,
            SystemLoaderService systemLoaderService,
            StringResource strRes) {
        return new ExchangeDatabaseCheckerService(nativeLoaderService,
                systemLoaderService, windowsRegistryService, strRes);
    }


    // Published under the VssService type, so it is injected wherever a VssService is requested.
    // It joins the VSS toolkit, the feature's selection, meta lookup, model IO and the mailbox
    // database checker, and it receives the database-check and offline-retention settings.
    @Bean
    public VssService exchangeBackupService(
            ExchangeVssToolkit vssToolkit,
            ExchangeFeature featureService,
            ExchangeMetaLookup metaLookup,
            ExchangeModelIO modelIO,
            ExchangeDatabaseCheckerService databaseCheckerService,
            TreePathFactory treePathFactory,
            StringResource strRes,
            ExchangeMailboxDatabaseCheckEnabledSetting databaseCheckEnabledSetting,
            ExchangeOfflineRetentionModeSetting offlineRetentionModeSetting) {
        return new ExchangeBackupService(
                strRes,
                treePathFactory,
                featureService,
                vssToolkit,
                metaLookup,
                modelIO, databaseCheckEnabledSetting,
                databaseCheckerService, offlineRetentionModeSetting);
    }


    // Singleton path support. The same instance reaches the error state calculator, VSS toolkit,
    // restore service and ExchangeFeatureService, so all of them parse tree paths the same way.
    @Bean
    public ExchangePathSupport exchangePathSupport(
            TreePathFactory treePathFactory) {
        return new ExchangePathSupport(treePathFactory);
    }

    // Has no dependencies. The one instance is shared by the backup service, the restore service
    // and ExchangeFeatureService.
    @Bean
    public ExchangeModelIO exchangeModelIO() {
        return new ExchangeModelIO();
    }

    @Bean
    public ExchangeErrorStateCalculator exchangeErrorStateCalculator(
            ExchangePathSupport pathSupport) {
        return new ExchangeErrorStateCalculator(pathSupport);
    }

    // Strings come first in the constructor call, ahead of the shadow copy service, path support
    // and registry.
    @Bean
    public ExchangeVssToolkit exchangeVssToolkit(
            ExchangePathSupport pathSupport,
            VolumeShadowCopyService volumeShadowCopyService,
            WindowsRegistryService registryService,
            StringResource strRes) {
        return new ExchangeVssToolkit(strRes, volumeShadowCopyService,
                pathSupport, registryService);
    }

    // Restore side of the feature, built from the same meta lookup, path support, toolkit, model
    // IO and error state calculator instances that the other beans use.
    @Bean
    public ExchangeRestoreService exchangeRestoreService(
            ExchangeMetaLookup metaLookup,
            ExchangePathSupport pathSupport,
            ExchangeVssToolkit vssToolkit,
            ExchangeModelIO modelIO,
            ExchangeErrorStateCalculator errorStateCalculator,
            StringResource strRes) {

        return new ExchangeRestoreService(
                strRes,
                metaLookup,
                pathSupport,
                vssToolkit,
                modelIO,
                errorStateCalculator);
    }
}
