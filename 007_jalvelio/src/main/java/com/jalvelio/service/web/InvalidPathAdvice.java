package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.validation.response.ErrorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * A location folder that cannot be used answers 400 with its localised title and message, which the
 * UI shows as they are. Ordered before the general handler, which would answer 500.
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class InvalidPathAdvice {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvalidPathAdvice.class);

    private final StringResource strRes;

    @Autowired
    public InvalidPathAdvice(StringResource strRes) {
        this.strRes = strRes;
    }

    @ExceptionHandler(InvalidPathException.class)
    public ResponseEntity<ErrorInfo> invalidPath(InvalidPathException ex) {
        LOGGER.info("{}: {}", ex.getTitle(), ex.getMessage());
        return ResponseEntity.badRequest().body(ErrorInfo.builder()
                .type(strRes.format("validation.type.base.url") + strRes.format("validation.type.generic"))
                .title(ex.getTitle())
                .detail(ex.getMessage())
                .build());
    }
}
