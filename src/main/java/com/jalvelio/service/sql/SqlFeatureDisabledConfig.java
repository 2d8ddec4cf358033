/*
 * On non-Windows systems, supplies the DISABLED instance as the SqlFeature bean, so SqlFeature
 * injection points still resolve.
 */
package com.jalvelio.service.sql;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotWindowsCondition.class)
public class SqlFeatureDisabledConfig {
    @Bean
    public SqlFeature sqlFeature() {
        return SqlFeature.DISABLED;
    }
}
