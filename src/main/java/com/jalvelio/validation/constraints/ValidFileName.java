package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.ValidFileNameValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The String value, or each element of a Collection, must hold only characters legal in a file
 * name on the host. The message is a resource key whose text takes the name as {0}.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidFileNameValidator.class)
@Documented
public @interface ValidFileName {

    // A resource key. Which characters are legal depends on the host, so the same name may pass on
    // one system and fail on another.
    String message() default "validation.constraint.file.name";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };
}
