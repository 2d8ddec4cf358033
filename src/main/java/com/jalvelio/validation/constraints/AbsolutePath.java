package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.AbsolutePathValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The value, or each element of a Collection, must be an absolute path on the host. The message is
 * a resource key whose text takes the path as {0}.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = AbsolutePathValidator.class)
@Documented
public @interface AbsolutePath {

    // A resource key resolved by the validator, which replaces the default violation. The path
    // fills {0} after its braces, backslashes and dollar signs are escaped.
    String message() default "validation.constraint.path.absolute";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };

    /**
     * Whether a null value passes; when false, null is reported as a path that is not absolute.
     */
    boolean allowNull() default false;
}
