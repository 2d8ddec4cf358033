/*
 * Rejects an empty collection and lets null and non-empty collections pass, replacing the default
 * violation with a message resolved through StringResource.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.constraints.CollectionNotEmpty;

import java.util.Collection;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class CollectionNotEmptyValidator implements ConstraintValidator<CollectionNotEmpty, Collection> {

	@Autowired
	private StringResource stringResource;

	@Override
	public void initialize(CollectionNotEmpty constraintAnnotation) {
		// do nothing
	}

	@Override
	public boolean isValid(Collection collection, ConstraintValidatorContext context) {
		// Null is treated as valid here, so only a collection with no elements fails.
		boolean validationSuccess = collection == null || !collection.isEmpty();
		if (!validationSuccess) {
			buildConstraint(context);
		}

		return validationSuccess;
	}

	private void buildConstraint(ConstraintValidatorContext context) {
		// The default template is looked up as a key, and the result is looked up again below
		// before it is used as the violation template.
		String message = stringResource.getString(context.getDefaultConstraintMessageTemplate());

		context.disableDefaultConstraintViolation();
		context.buildConstraintViolationWithTemplate(stringResource.getString(message)).addConstraintViolation();
	}

}
