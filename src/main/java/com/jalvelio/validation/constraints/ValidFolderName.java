package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.ValidFolderNameValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The value, or each element of a Collection, must be a non-empty folder name of characters legal
 * on the host. The message is a resource key whose text takes the name as {0}.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidFolderNameValidator.class)
@Documented
public @interface ValidFolderName {

    // A resource key. The rejected name fills {0}, so the message can show which element of a
    // collection failed.
    String message() default "validation.constraint.folder.name";

    // groups and payload are required by Bean Validation on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };
}
