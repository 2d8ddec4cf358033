package com.jalvelio.service.web;

import com.jalvelio.validation.response.RestResponseStatus;

import org.springframework.http.HttpStatus;

/**
 * A request whose content the service refuses; the error handler answers 400 with an ErrorInfo
 * whose detail is the message.
 */
@RestResponseStatus(code = HttpStatus.BAD_REQUEST, title = "validation.title.invalid.params")
public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }

    /**
     * Keeps the cause on the exception; the 400 detail is still the message alone.
     */
    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
