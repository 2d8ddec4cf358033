/*
 * Builds a new, separately configured Jackson ObjectMapper on each call, with java.time and JDK 8
 * type support, lenient reading of unknown properties and compact output unless pretty printing is
 * switched on.
 */
package com.jalvelio.common.databind;

import com.jalvelio.common.Flag;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class ObjectMapperFactory {

    // Flag that determines whether the JSON output is formatted for readability
    private static final Flag PRETTY_PRINT_KEY =
            Flag.withKey("com.talrotro.json.prettyPrint");

    public ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Set up modules
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new Jdk8Module());
        // Configure general options
        mapper.enable(JsonGenerator.Feature.IGNORE_UNKNOWN);
        // With timestamps off, JavaTimeModule writes dates as ISO-8601 strings instead of numbers.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
        mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // NON_DEFAULT leaves out values that are null, empty or the default for their type, so for
        // example an int holding 0 is not written.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // Configure JSON formatting
        PRETTY_PRINT_KEY.ifEnabled(() -> mapper.enable(SerializationFeature.INDENT_OUTPUT));
        return mapper;
    }
}
