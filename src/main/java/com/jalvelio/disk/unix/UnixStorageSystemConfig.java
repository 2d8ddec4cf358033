/*
 * Spring configuration that component-scans this package only when NotWindowsCondition matches.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional({NotWindowsCondition.class})
public class UnixStorageSystemConfig {}
