/*
 * On hosts where NotWindowsCondition matches, registers ExchangeFeature.DISABLED as the
 * ExchangeFeature bean, so components needing one still get one.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotWindowsCondition.class)
public class ExchangeFeatureDisabledConfig {

    @Bean
    public ExchangeFeature exchangeFeature() {
        return ExchangeFeature.DISABLED;
    }
}
