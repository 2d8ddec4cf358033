/*
 * Empty Spring configuration that, only when WindowsCondition matches, scans this package for
 * components; CapitaFeatureConfig imports it.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.config.WindowsCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
@Conditional(WindowsCondition.class)
public class CapitaHandlersConfig {
}
