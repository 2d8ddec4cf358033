/*
 * Checks that a string, or each element of a collection, uses only characters that HostInfoService
 * accepts in file names on the host. A failing name is reported with the default template resolved
 * through StringResource and formatted with the escaped name. Null values and values of other
 * types pass.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.validation.constraints.ValidFileName;

import java.util.Collection;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator which checks, if a file name contains only legal characters for the filesystem
 * of the hosts OS.
 */
public class ValidFileNameValidator implements ConstraintValidator<ValidFileName, Object>{

    @Autowired 
    private StringResource stringResource;

    @Autowired
    private HostInfoService hostInfoService;
    
    @Override
    public void initialize(ValidFileName constraintAnnotation) {
       // do nothing
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        if (value instanceof String) {
            // A String value is checked even when empty, whereas an empty collection element skips
            // the check.
            if (!hostInfoService.allCharsInFileNameLegal(value.toString())) {
                buildConstraint(context, value.toString());
                return false;
            }
        }

        else if (value instanceof Collection){
            Collection<?> collection = (Collection<?>) value;

            // The lambda returns true for an illegal name, so noneMatch stops there, the method
            // returns false, and only the first bad element gets a violation.
            return collection.isEmpty() || collection.stream().noneMatch(o->{
                String s = o.toString();
                // Empty elements are accepted without consulting HostInfoService.
                if (s != null && !s.isEmpty() && !hostInfoService.allCharsInFileNameLegal(s)) {
                    buildConstraint(context, s);
                    return true;
                }
                return false;
            });
        }
        return true;
    }

    private void buildConstraint(ConstraintValidatorContext context, String value) {
        // The template is first resolved as a key, and the result is then used as the format
        // pattern with the name as its single argument.
        String message = stringResource.getString(context.getDefaultConstraintMessageTemplate());

        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(stringResource.format(message, escapeMessageParameter(value)))
                .addConstraintViolation();
    }

    private static String escapeMessageParameter(String value) {
        if (value == null) return null;
        // Backslashes are escaped before braces and dollar signs so the added backslashes are not
        // doubled again.
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }


}
