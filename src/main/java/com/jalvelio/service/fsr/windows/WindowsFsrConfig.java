/*
 * Registers this package's components with Spring, through component scanning, only when
 * WindowsCondition matches.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.config.WindowsCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan
public class WindowsFsrConfig {
}
