/*
 * Spring configuration that component-scans this package so the sync token service below is
 * registered as a bean.
 */
package com.jalvelio.cloud.sync;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LastOnlineBackupSyncTokenConfiguration {}
