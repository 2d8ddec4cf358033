package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.CollectionNotEmptyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * A Collection that is present must hold at least one element; null passes. The message is a
 * resource key.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CollectionNotEmptyValidator.class)
@Documented
public @interface CollectionNotEmpty {

    // A resource key. The validator resolves it twice through StringResource before using the
    // result as the violation template.
    String message() default "validation.constraint.collection.empty";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };
}
