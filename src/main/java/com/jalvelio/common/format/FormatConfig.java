/*
 * Spring configuration that lazily scans this package for components and registers one
 * ByteSizeFormatter bean.
 */
package com.jalvelio.common.format;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(lazyInit = true)
public class FormatConfig {
    @Bean
    public ByteSizeFormatter byteSizeFormatter() {
        // Kilobyte minimum is on, so sizes of at most 1024 bytes show as KB fractions.
        return new ByteSizeFormatter(true, 2);
    }
}
