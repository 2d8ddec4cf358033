/*
 * Spring configuration that component-scans this package to register its cleanup beans.
 */
package com.jalvelio.cleanup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class CleanupConfig {
}
