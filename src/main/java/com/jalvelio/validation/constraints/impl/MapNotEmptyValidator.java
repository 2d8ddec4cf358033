/*
 * Rejects an empty map and lets null and non-empty maps pass, replacing the default violation with
 * a message resolved through StringResource.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.constraints.MapNotEmpty;

import java.util.Map;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class MapNotEmptyValidator implements ConstraintValidator<MapNotEmpty, Map> {
	
	@Autowired
	private StringResource stringResource;

	@Override
	public void initialize(MapNotEmpty constraintAnnotation) {
		// do nothing
	}
	
	@Override
	public boolean isValid(Map map, ConstraintValidatorContext context) {
		// Null counts as valid, so only a map with no entries produces a violation.
		boolean validationSuccess = map == null || !map.isEmpty();
		if (!validationSuccess) {
			buildConstraint(context);
		}

		return validationSuccess;
	}

	private void buildConstraint(ConstraintValidatorContext context) {
		// The template key is resolved here, and the resolved text is resolved a second time below
		// before it becomes the violation template.
		String message = stringResource.getString(context.getDefaultConstraintMessageTemplate());

		context.disableDefaultConstraintViolation();
		context.buildConstraintViolationWithTemplate(stringResource.getString(message)).addConstraintViolation();
	}
}
