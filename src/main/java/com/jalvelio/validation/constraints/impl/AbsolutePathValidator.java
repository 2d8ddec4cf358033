/*
 * Checks that a value, or each element of a collection, is an absolute path as judged by
 * HostInfoService, using each value's toString form. Collections are handled by recursing into
 * isValid for each element. A failing path gets a violation whose message is the default template,
 * formatted through StringResource with the escaped path. Both collaborators come from field
 * injection, or are passed directly through the package-private constructor in tests.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.validation.constraints.AbsolutePath;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class AbsolutePathValidator implements ConstraintValidator<AbsolutePath, Object >{

    @Autowired 
    private StringResource stringResource;
    
    @Autowired
    private HostInfoService hostInfoService;
    
    /**
     * Set from the annotation in initialize; when false, a null value is passed on to
     * hostInfoService.isAbsolutePath as a null path.
     */
    private boolean allowNull;

    public AbsolutePathValidator() {
    }
    
    @VisibleForTesting
    AbsolutePathValidator(StringResource stringResource, HostInfoService hostInfoService) {
        this.stringResource = stringResource;
        this.hostInfoService = hostInfoService;
    }
    
    @Override
    public void initialize(final AbsolutePath constraint) {
        this.allowNull = constraint.allowNull();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        if (value instanceof Collection){
            Collection<?> collection = (Collection<?>) value;
            // An empty collection passes, and nested collections are checked by the recursion.
            // allMatch stops at the first failing element, so only that element gets a violation.
            return collection.isEmpty() || collection.stream().allMatch(o->isValid(o, context));
        }

        if (allowNull  && value == null) return true;
        
        String path = value == null ? null : value.toString();
    
        if (hostInfoService.isAbsolutePath(path)) return true;
        buildConstraint(context, path);
        return false;
    }

    private void buildConstraint(ConstraintValidatorContext context, String value) {
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(
            stringResource.format(context.getDefaultConstraintMessageTemplate(), escapeMessageParameter(value))
            ).addConstraintViolation();
    }

    private static String escapeMessageParameter(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added before braces and dollar signs
        // are not doubled again; for example C:\{x} becomes C:\\\{x\}, so path text is not read as
        // message parameters or expressions.
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
