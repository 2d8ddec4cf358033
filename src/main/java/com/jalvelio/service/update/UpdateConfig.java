package com.jalvelio.service.update;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The update check, download and install: their tasks, and the periodic check.
 */
@Configuration
@ComponentScan
public class UpdateConfig {
}
