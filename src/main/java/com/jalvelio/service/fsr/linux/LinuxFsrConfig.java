/*
 * Spring configuration that, only when LinuxCondition matches, component-scans this package so its
 * Linux FSB beans get registered.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.config.LinuxCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(LinuxCondition.class)
@ComponentScan
public class LinuxFsrConfig {
}
