package com.jalvelio.service.selectionmodel;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes Spring Configuration for selection model beans
 */
@Configuration
@ComponentScan
public class SelectionConfig {
}
