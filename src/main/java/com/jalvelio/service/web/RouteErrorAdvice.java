package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.validation.response.ErrorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

/**
 * Errors a route means to answer with a status of its own, as ErrorInfo the UI parses: a location
 * folder that cannot be used (400, with its localised title and message), a path or query value of
 * the wrong type (400) and a ResponseStatusException (its status and reason). Ordered before the general handler, which
 * would answer 500 for both.
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RouteErrorAdvice {

    private static final Logger LOGGER = LoggerFactory.getLogger(RouteErrorAdvice.class);

    private final StringResource strRes;

    @Autowired
    public RouteErrorAdvice(StringResource strRes) {
        this.strRes = strRes;
    }

    @ExceptionHandler(InvalidPathException.class)
    public ResponseEntity<ErrorInfo> invalidPath(InvalidPathException ex) {
        // Logged at info, since these are client errors, not service faults.
        LOGGER.info("{}: {}", ex.getTitle(), ex.getMessage());
        return error(HttpStatus.BAD_REQUEST, ex.getTitle(), ex.getMessage());
    }

    @ExceptionHandler(TypeMismatchException.class)
    public ResponseEntity<ErrorInfo> typeMismatch(TypeMismatchException ex) {
        LOGGER.info("{}", ex.getMessage());
        // The title is the standard reason phrase of 400, and the detail is Spring's message
        // naming the parameter and value.
        return error(HttpStatus.BAD_REQUEST, HttpStatus.BAD_REQUEST.getReasonPhrase(), ex.getMessage());
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ErrorInfo> responseStatus(ResponseStatusException ex) {
        // valueOf throws for a code HttpStatus does not define. The routes shown raise only 400,
        // 404 and 501.
        HttpStatus status = HttpStatus.valueOf(ex.getStatusCode().value());
        LOGGER.info("{}: {}", status, ex.getReason());
        return error(status, status.getReasonPhrase(), ex.getReason());
    }

    private ResponseEntity<ErrorInfo> error(HttpStatus status, String title, String detail) {
        // The type is the base URL resource followed by the generic type resource. Every error
        // here shares that one type.
        return ResponseEntity.status(status).body(ErrorInfo.builder()
                .type(strRes.format("validation.type.base.url") + strRes.format("validation.type.generic"))
                .title(title)
                .detail(detail)
                .build());
    }
}
