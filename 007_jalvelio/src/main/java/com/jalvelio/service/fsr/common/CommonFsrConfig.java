package com.jalvelio.service.fsr.common;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up the components in this package through component scanning.
 */
@Configuration
@ComponentScan
public class CommonFsrConfig {
}
