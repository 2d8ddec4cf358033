/*
 * Spring configuration that scans this package for components and supplies the licence check used
 * by InsightService.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.feature.FeatureLicenceService;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.service.insight.services.InsightService;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ScanAnalysisConfig {
    @Bean
    InsightService.LicensedCheck insightLicencedCheck(final FeatureLicenceService featureLicenceService,
            final ObjectFactory<InsightService> insightService) {
        // The InsightService bean is fetched from the factory on every check, not when the bean is
        // created, and it must be an IdentifiableFeature or the cast fails.
        return () -> featureLicenceService.isLicensed((IdentifiableFeature) insightService.getObject());
    }
}
