/*
 * When NotHyperVCondition matches, provides HyperVFeature.DISABLED as the HyperVFeature bean, so
 * beans that depend on the feature still receive an implementation.
 */
package com.jalvelio.service.hyperv;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotHyperVCondition.class)
public class HyperVFeatureDisabledConfig {
    @Bean
    public HyperVFeature hypervFeature() {
        return HyperVFeature.DISABLED;
    }
}
