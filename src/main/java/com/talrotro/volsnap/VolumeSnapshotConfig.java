/*
 * Spring configuration class with no beans, registered only when NotWindowsCondition matches.
 */
package com.talrotro.volsnap;

import com.jalvelio.config.NotWindowsCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(NotWindowsCondition.class)
public class VolumeSnapshotConfig {
}
