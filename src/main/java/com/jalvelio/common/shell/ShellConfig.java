/*
 * Spring configuration that component-scans this package, registering its annotated shell beans.
 */
package com.jalvelio.common.shell;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ShellConfig {
}
