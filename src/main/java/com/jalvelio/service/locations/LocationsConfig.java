/*
 * Spring configuration that component-scans this package, registering the location beans defined
 * here.
 */
package com.jalvelio.service.locations;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LocationsConfig {
}
