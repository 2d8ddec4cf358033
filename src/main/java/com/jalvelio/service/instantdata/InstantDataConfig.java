/*
 * Registers the licence check bean that asks the feature licence service whether the instant data
 * service bean is licensed.
 */
package com.jalvelio.service.instantdata;

import com.jalvelio.common.feature.FeatureLicenceService;
import com.jalvelio.common.feature.IdentifiableFeature;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class InstantDataConfig {

    @Bean
    public InstantDataService.LicensedCheck instantDataLicencedCheck(
            FeatureLicenceService featureLicenceService, ObjectFactory<InstantDataService> instantDataService) {
        // The ObjectFactory looks the service up only when check() runs, so the service can take
        // this check in its own constructor without a creation cycle.
        return () -> featureLicenceService.isLicensed((IdentifiableFeature) instantDataService.getObject());
    }

}
