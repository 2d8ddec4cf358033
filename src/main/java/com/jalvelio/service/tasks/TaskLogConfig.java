/*
 * Spring configuration that component-scans this package, picking up its annotated beans.
 */
package com.jalvelio.service.tasks;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class TaskLogConfig {
}
