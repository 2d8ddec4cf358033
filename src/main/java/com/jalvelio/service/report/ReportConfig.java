/*
 * Spring configuration that registers the beans found by scanning this package.
 */
package com.jalvelio.service.report;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ReportConfig {}
