/*
 * Spring configuration that gathers the feature configuration classes into one place, so a context
 * needs to register only this class. For several features (generic VSS, Exchange, Hyper-V, SQL,
 * system state) both an enabled and a disabled configuration are imported side by side. This list
 * does not choose between them, so that choice has to be made inside those classes. The class has
 * no beans of its own and does its work only through the import list.
 */
package com.jalvelio.service;

import com.jalvelio.service.account.AccountConfig;
import com.jalvelio.service.bcd.BcdConfig;
import com.jalvelio.service.exchange.ExchangeFeatureConfig;
import com.jalvelio.service.exchange.ExchangeFeatureDisabledConfig;
import com.jalvelio.service.fsr.common.CommonFsrConfig;
import com.jalvelio.service.fsr.linux.LinuxFsrConfig;
import com.jalvelio.service.fsr.windows.WindowsFsrConfig;
import com.jalvelio.service.generic.GenericVssFeatureConfig;
import com.jalvelio.service.generic.GenericVssFeatureDisabledConfig;
import com.jalvelio.service.hyperv.HyperVFeatureConfig;
import com.jalvelio.service.hyperv.HyperVFeatureDisabledConfig;
import com.jalvelio.service.selectionmodel.SelectionConfig;
import com.jalvelio.service.sql.SqlFeatureConfig;
import com.jalvelio.service.sql.SqlFeatureDisabledConfig;
import com.jalvelio.service.system.SystemInfoConfig;
import com.jalvelio.service.systemstate.SystemStateConfig;
import com.jalvelio.service.systemstate.SystemStateDisabledConfig;
import com.jalvelio.service.vss.VssFeatureConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Contains platform-specific implementation details for various features.
 *
 */
@Configuration
@Import({
    // A feature configuration that is not listed here is not registered through this class, so a
    // new feature's config must be added to this array.
    AccountConfig.class,
    VssFeatureConfig.class,
    GenericVssFeatureConfig.class,
    GenericVssFeatureDisabledConfig.class,
    CommonFsrConfig.class,
    LinuxFsrConfig.class,
    WindowsFsrConfig.class,
    ExchangeFeatureConfig.class,
    ExchangeFeatureDisabledConfig.class,
    HyperVFeatureConfig.class,
    HyperVFeatureDisabledConfig.class,
    SqlFeatureConfig.class,
    SqlFeatureDisabledConfig.class,
    SystemStateConfig.class,
    SystemStateDisabledConfig.class,
    BcdConfig.class,
    SelectionConfig.class,
    SystemInfoConfig.class
})
public class PlatformFeaturesConfig {
}
