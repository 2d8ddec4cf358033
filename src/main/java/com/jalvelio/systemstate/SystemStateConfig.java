/*
 * Component-scans this package, so the cleanup services and location resolver become beans.
 */
package com.jalvelio.systemstate;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SystemStateConfig {
}
