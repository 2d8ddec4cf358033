package com.jalvelio.validation.response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.http.HttpStatus;

/**
 * Marks an exception class with the HTTP status, reason and title that the REST error handler
 * answers with. It takes precedence over Spring's ResponseStatus. The reason and title are
 * resource keys; an empty reason falls back to the exception's message.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestResponseStatus {

    /**
     * Alias for {@link #code}.
     */
    @AliasFor("code")
    HttpStatus value() default HttpStatus.INTERNAL_SERVER_ERROR;

    /**
     * code and value are aliases, so setting either one sets both when read through Spring's
     * annotation support. Both must keep the same default.
     */
    @AliasFor("value")
    HttpStatus code() default HttpStatus.INTERNAL_SERVER_ERROR;

    String reason() default "";

    /**
     * Used when an exception class does not set its own title key.
     */
    String title() default "validation.title.generic";
}
