/*
 * Registers this package's components by scanning it, but only when HyperVCondition matches, which
 * brings in the working Hyper-V feature.
 */
package com.jalvelio.service.hyperv;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional(HyperVCondition.class)
public class HyperVFeatureConfig {
}
