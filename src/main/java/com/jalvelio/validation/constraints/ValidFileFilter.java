/*
 * Declares a Bean Validation constraint for fields or other annotations, checked at runtime by
 * ValidFileFilterValidator, which stores the three message keys below in initialize and reports
 * whichever one matches the check that fails.
 */
package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.ValidFileFilterValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidFileFilterValidator.class)
@Documented
public @interface ValidFileFilter {

    // The default message goes unused when a filter fails, because the validator disables the
    // default violation and builds its own from one of the three keys below.
    String message() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };

    String emptyMessage() default "validation.constraint.file.filter.empty";
    
    String directoryMessage() default "validation.constraint.file.filter.directory";
    
    String invalidRegExMessage() default "validation.constraint.file.filter.regex";
}
