/*
 * Registers a Thymeleaf TemplateEngine for HTML templates, built by the injected factory from the
 * "templates" location, and scans this package for components.
 */
package com.jalvelio.service.templates;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.TemplateEngine;

@Configuration
@ComponentScan
public class TemplateEngineConfig {

    @Bean
    public TemplateEngine htmlTemplateEngine(TemplateEngineFactory templateEngineFactory) {
        return templateEngineFactory.templateEngine("templates");
    }
}
