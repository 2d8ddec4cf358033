/*
 * Spring configuration that registers this package's annotated components, such as
 * SqlErrorStateCalculator.
 */
package com.jalvelio.sql;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SqlConfig {
}
