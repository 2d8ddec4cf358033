package com.jalvelio.service.vss;

import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Marks the package for component scanning, which registers VssFeatureIO and VssFeatureService.
 */
@Configuration
@ComponentScan
public class VssFeatureConfig {

    /**
     * The VSS features of this platform (none where VSS is not supported) and their customizers,
     * which backups and size calculations snap per run.
     */
    @Bean
    VssServiceRegistry vssServiceRegistry(ObjectProvider<VssService> services,
                                          ObjectProvider<VssServiceCustomizer> customizers) {
        VssServiceRegistry registry = new VssServiceRegistry();
        services.orderedStream().forEach(registry::register);
        customizers.orderedStream().forEach(registry::register);
        return registry;
    }
}
