/*
 * Spring configuration that is only registered when LinuxCondition matches; it declares no beans
 * of its own.
 */
package com.talrotro.volsnaps.lvm;

import com.jalvelio.config.LinuxCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(LinuxCondition.class)
public class LvmConfig {
}
