package com.jalvelio.service.web;

import com.jalvelio.service.vss.VssFeatureConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The VSS provider configuration beans (VssFeatureService, VssFeatureIO) for the vss route.
 */
@Configuration
@Import(VssFeatureConfig.class)
public class VssWebConfig {
}
