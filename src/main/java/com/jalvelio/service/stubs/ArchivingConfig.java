/*
 * Spring configuration that registers the components in this package and its subpackages by
 * scanning them.
 */
package com.jalvelio.service.stubs;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ArchivingConfig {
}
