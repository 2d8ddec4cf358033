/*
 * Flags empty text with a message resolved through StringResource. Null, empty collections and
 * values that are neither a String nor a Collection pass.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.constraints.ValueNotEmpty;

import java.util.Collection;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Check that a string value is not empty, or that no element of a collection
 * has an empty string form.
 * 
 * @see ValueNotEmpty
 */
public class ValueNotEmptyValidator implements ConstraintValidator<ValueNotEmpty, Object> {

    @Autowired 
    private StringResource stringResource;
    
    @Override
    public void initialize(ValueNotEmpty constraintAnnotation) {
       // do nothing
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        if (value instanceof String) {
            // Only the empty string fails; a blank string such as " " passes, because isEmpty does
            // not trim.
            if (((String)value).isEmpty()) {
                buildConstraint(context);
                return false;
            }
        }

        else if (value instanceof Collection){
            Collection<?> collection = (Collection<?>) value;

            return collection.isEmpty() ||
                collection.stream().noneMatch(o->{
                    String s = o.toString();
                    if (s != null && s.isEmpty()) {
                        buildConstraint(context);
                        return true;
                    }
                    return false;
                });
        }
        return true;
    }

    private void buildConstraint(ConstraintValidatorContext context) {
        // The template is resolved as a key, and the resolved text is resolved again below before
        // it is used as the violation template.
        String message = stringResource.getString(context.getDefaultConstraintMessageTemplate());

        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(stringResource.getString(message))
                .addConstraintViolation();
    }
}
