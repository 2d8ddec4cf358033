/*
 * Configures Spring MVC for the service: two request interceptors are registered, and the message
 * converters Spring created are adjusted to use the injected ObjectMapper. When the JAXB binder
 * class is present, converter set-up is handed wholly to RestUtils; otherwise a warning is logged
 * and only the Jackson JSON converters receive the mapper.
 */
package com.jalvelio.service.web;

import com.jalvelio.service.telemetry.ApplicationTelemetryRequestInterceptor;
import com.jalvelio.shared.utils.RestUtils;
import com.jalvelio.validation.ValidateHostHeaderRequestInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.ClassUtils;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring MVC set-up of the service's REST interface: the host header and telemetry interceptors
 * and the message converters shared with the UI.
 */
@Configuration
@EnableWebMvc
public class WebMvcConfig implements WebMvcConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebMvcConfig.class);

    /**
     * Either handed to RestUtils or set on the JSON converters, depending on the JAXB check.
     */
    private final ObjectMapper objectMapper;
    private final ValidateHostHeaderRequestInterceptor validateHostHeaderRequestInterceptor;
    private final ApplicationTelemetryRequestInterceptor applicationTelemetryRequestInterceptor;

    @Autowired
    public WebMvcConfig(ObjectMapper objectMapper,
            ValidateHostHeaderRequestInterceptor validateHostHeaderRequestInterceptor,
            ApplicationTelemetryRequestInterceptor applicationTelemetryRequestInterceptor) {
        this.objectMapper = objectMapper;
        this.validateHostHeaderRequestInterceptor = validateHostHeaderRequestInterceptor;
        this.applicationTelemetryRequestInterceptor = applicationTelemetryRequestInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run preHandle in registration order, so the host header check happens
        // before telemetry sees the request.
        registry.addInterceptor(validateHostHeaderRequestInterceptor);
        registry.addInterceptor(applicationTelemetryRequestInterceptor);
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // isPresent tests for the class by name, so the check works when JAXB is absent without
        // raising a class loading error.
        if (ClassUtils.isPresent("jakarta.xml.bind.Binder", getClass().getClassLoader())) {
            RestUtils.configureMessageConverters(objectMapper, converters);
            // Returning here keeps the fallback below from touching converters that RestUtils has
            // already set up.
            return;
        }
        // Spring registers the JAXB converter only when JAXB is on the class path; without it the
        // Jackson converters still get the shared mapper.
        LOGGER.warn("JAXB not on the class path: XML message conversion is unavailable");
        // Only Jackson JSON converters, including subclasses, are changed; every other converter
        // keeps its own settings.
        converters.stream()
                .filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .map(MappingJackson2HttpMessageConverter.class::cast)
                .forEach(converter -> converter.setObjectMapper(objectMapper));
    }
}
