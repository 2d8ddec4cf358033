package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.MapNotEmptyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * A Map that is present must hold at least one entry; null passes. The message is a resource key.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MapNotEmptyValidator.class)
@Documented
public @interface MapNotEmpty {

    // A resource key. It is resolved twice through StringResource before being used as the
    // violation template.
    String message() default "validation.constraint.map.empty";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };
}
