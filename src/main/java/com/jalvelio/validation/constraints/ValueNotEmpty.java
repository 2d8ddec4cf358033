package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.ValueNotEmptyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The String value, or the string form of each element of a Collection, must not be empty; null
 * passes. The message is a resource key.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValueNotEmptyValidator.class)
@Documented
public @interface ValueNotEmpty {

    // A resource key. A Collection fails when the string form of any one element is empty.
    String message() default "validation.constraint.value.empty";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };
}
