package com.jalvelio.validation.constraints;

import com.jalvelio.validation.constraints.impl.NotNullAndNotEmptyIfValueSetValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * On a type: when the property fieldName has the value fieldValue (compared case-insensitively with
 * its string form), the property dependFieldName must not be null or empty. The message is a
 * resource key or text, formatted with dependFieldName as {0}, fieldName as {1} and fieldValue as
 * {2}.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NotNullAndNotEmptyIfValueSetValidator.class)
@Documented
public @interface NotNullAndNotEmptyIfValueSet {

    String message() default "validation.constraint.depend.field.empty";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default { };

    // Read through bean access, so the type needs a readable property of this name. A missing one
    // stops validation with an exception.
    String fieldName();

    // Matched ignoring case against the property's toString, so "true" matches Boolean.TRUE.
    String fieldValue();

    // The violation is reported on this property.
    String dependFieldName();

    /**
     * Several conditions on one type.
     */
    @Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        // Bean Validation treats each element here as a separate constraint, so each condition
        // reports its own violation.
        NotNullAndNotEmptyIfValueSet[] value();
    }
}
