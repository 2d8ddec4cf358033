/*
 * Checks that a value, or each element of a collection, is a non-empty folder name whose
 * characters HostInfoService accepts, using each value's toString form. Collections are handled by
 * recursing into isValid for each element. Any failure replaces the default violation with the
 * default template formatted through StringResource with the escaped name.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.validation.constraints.ValidFolderName;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class ValidFolderNameValidator implements  ConstraintValidator<ValidFolderName, Object>{

    @Autowired 
    private StringResource stringResource;

    @Autowired
    private HostInfoService hostInfoService;
    
    /**
     * The no-argument constructor leaves both collaborators to field injection, while the
     * package-private constructor sets them directly for tests.
     */
    public ValidFolderNameValidator() {
    }
    
    @VisibleForTesting
    ValidFolderNameValidator(StringResource stringResource, HostInfoService hostInfoService) {
        this.stringResource = stringResource;
        this.hostInfoService = hostInfoService;
    }
    
    @Override
    public void initialize(ValidFolderName constraintAnnotation) {
       // do nothing
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {

        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            // An empty collection passes, but a null or empty element fails because it goes
            // through the same rules; allMatch stops at the first failure.
            return collection.isEmpty() || collection.stream().allMatch(o->isValid(o, context));
        }

        // A null value is not skipped here: it fails in isValidFolderName, and the message is then
        // formatted with a null argument.
        String folderName = value == null ? null : value.toString();
        if (isValidFolderName(folderName)) return true;
        buildConstraint(context, folderName);
        return false;
    }

    private boolean isValidFolderName(String folderName) {
        // The null and empty checks come first, so HostInfoService only ever receives non-empty
        // names.
        return  folderName != null && !folderName.isEmpty() && 
                hostInfoService.allCharsInFolderNameLegal(folderName);
    }

    private void buildConstraint(ConstraintValidatorContext context, String value) {
        context.disableDefaultConstraintViolation();
        // The default template is used directly as the format pattern, with no separate key
        // lookup, and the escaped name is its argument.
        context.buildConstraintViolationWithTemplate(
            stringResource.format(context.getDefaultConstraintMessageTemplate(), escapeMessageParameter(value))
            ).addConstraintViolation();
    }

    private static String escapeMessageParameter(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
