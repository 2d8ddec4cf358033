/*
 * Under NotWindowsCondition, registers GenericVssFeature.DISABLED as the GenericVssFeature bean,
 * so injection points still resolve on other platforms.
 */
package com.jalvelio.service.generic;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotWindowsCondition.class)
public class GenericVssFeatureDisabledConfig {

  @Bean
  public GenericVssFeature vssFeature() {
    return GenericVssFeature.DISABLED;
  }
}
