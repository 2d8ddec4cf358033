package com.jalvelio.shared.progress;

import com.jalvelio.common.format.FormatConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configures common beans for the progress package.
 */
@Configuration
@ComponentScan
@Import(FormatConfig.class)
public class ProgressConfig {
}
