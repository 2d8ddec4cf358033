/*
 * Reads the error response body as JSON into an ErrorInfo using the injected ObjectMapper. Any
 * IOException, such as a body that does not map to that type, yields an empty Optional.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.validation.response.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.springframework.web.client.RestClientResponseException;

class ErrorInfoParser implements RestErrorInfoUtilities.Parser {
    private final ObjectMapper objectMapper;

    ErrorInfoParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Optional<ErrorInfo> parse(RestClientResponseException exception) {
        try {
            return Optional.of(objectMapper.readValue(exception.getResponseBodyAsByteArray(), ErrorInfo.class));
        } catch (IOException ioException) {
            return Optional.empty();
        }
    }
}
