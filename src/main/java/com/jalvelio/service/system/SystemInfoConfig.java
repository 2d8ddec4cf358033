/*
 * Spring configuration that component-scans this package for beans.
 */
package com.jalvelio.service.system;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SystemInfoConfig {
}
