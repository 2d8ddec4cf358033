/*
 * Prepares a Spring HTTP message-converter list in place: it gives the Jackson JSON converter the
 * supplied ObjectMapper and moves it ahead of the JAXB XML converter so JSON is tried first. Both
 * converters must be present, or an IllegalStateException is thrown after the scan.
 */
package com.jalvelio.shared.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;

public class RestUtils {
    public static void configureMessageConverters(ObjectMapper jacksonObjectMapper, List<HttpMessageConverter<?>> converters) {
        MappingJackson2HttpMessageConverter jackson2Converter = null;
        HttpMessageConverter<?> jaxb2Converter = null;
        for (HttpMessageConverter<?> entry : converters) {
            if (entry instanceof MappingJackson2HttpMessageConverter converter) {
                converter.setObjectMapper(jacksonObjectMapper);
                jackson2Converter = converter;
            } else if (entry instanceof Jaxb2RootElementHttpMessageConverter) {
                jaxb2Converter = entry;
            }
        }

        // If several converters of one kind are present, the last one seen is the one used here.
        if (jackson2Converter == null || jaxb2Converter == null) {
            throw new IllegalStateException("jackson2 and jaxb2 converters must be registered");
        }

        jackson2Converter.setObjectMapper(jacksonObjectMapper);

        // For example, with JAXB at index 2 and Jackson at index 5, Jackson is removed, JAXB is
        // still at 2, and Jackson is inserted at 2, pushing JAXB to 3.
        if (converters.indexOf(jackson2Converter) > converters.indexOf(jaxb2Converter)) {
            converters.remove(jackson2Converter);
            converters.add(converters.indexOf(jaxb2Converter), jackson2Converter);
        }
    }
}
