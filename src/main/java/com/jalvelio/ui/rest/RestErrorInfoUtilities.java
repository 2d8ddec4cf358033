/*
 * Spring component that builds one ErrorInfoParser and one ErrorInfoTranslator from the injected
 * ObjectMapper and StringResource. It hands them out through its nested interfaces, so callers
 * depend only on Parser and Translator.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.response.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
public class RestErrorInfoUtilities {
    private final ErrorInfoParser parser;
    private final ErrorInfoTranslator translator;

    @Autowired
    public RestErrorInfoUtilities(StringResource stringResource, ObjectMapper objectMapper) {
        this.parser = new ErrorInfoParser(objectMapper);
        this.translator = new ErrorInfoTranslator(stringResource);
    }

    public Translator translator() {
        return translator;
    }

    public Parser parser() {
        return parser;
    }

    public interface Translator {
        String asLoggableWithTitleAndMessage(ErrorInfo errorInfo);
    }

    public interface Parser {
        /**
         * Returns empty when the error body cannot be read as ErrorInfo.
         */
        Optional<ErrorInfo> parse(RestClientResponseException exception);
    }
}
