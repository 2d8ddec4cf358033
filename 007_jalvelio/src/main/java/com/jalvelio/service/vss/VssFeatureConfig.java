package com.jalvelio.service.vss;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Marks the package for component scanning, which registers VssFeatureIO and VssFeatureService.
 */
@Configuration
@ComponentScan
public class VssFeatureConfig {
			
}
