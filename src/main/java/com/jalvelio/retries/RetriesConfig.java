package com.jalvelio.retries;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Common services provider.
 *
 */
@Configuration
@ComponentScan
public class RetriesConfig {
}
