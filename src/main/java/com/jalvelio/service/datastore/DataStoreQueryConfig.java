/*
 * Component-scans this class's own package, so the annotated data store services get registered.
 */
package com.jalvelio.service.datastore;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class DataStoreQueryConfig {}
