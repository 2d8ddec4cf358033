/*
 * Validates a whole bean. The property names and the expected value are copied from the annotation
 * in initialize, and both properties are read by name through a Spring BeanWrapper. When the
 * trigger property's text matches the expected value, ignoring case, while the dependent property
 * is null or empty, the violation is attached to the dependent property.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.constraints.NotNullAndNotEmptyIfValueSet;

import java.util.List;
import java.util.Optional;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Check if the dependProperty is not null and not empty if another property has a specified value.
 * The dependProperty can be any type, String checked as length, List checked as isEmpty
 * and Optional checked as isPresent.
 *
 */
public class NotNullAndNotEmptyIfValueSetValidator implements ConstraintValidator<NotNullAndNotEmptyIfValueSet, Object> {

	/**
	 * Property names must be readable bean properties of the validated object; the expected value
	 * is compared against the trigger property's toString.
	 */
	private String fieldName;
	private String expectedFieldValue;
	private String dependFieldName;

	@Autowired
	private StringResource stringResource;

	@Override
	public void initialize(NotNullAndNotEmptyIfValueSet constraintAnnotation) {
		fieldName = constraintAnnotation.fieldName();
		expectedFieldValue = constraintAnnotation.fieldValue();
		dependFieldName = constraintAnnotation.dependFieldName();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext ctx) {
		if (value == null){
			return true;
		}

		try {
			BeanWrapper bwi = new BeanWrapperImpl(value);
			Object fieldValue = bwi.getPropertyValue(fieldName);
			Object dependFieldValue = bwi.getPropertyValue(dependFieldName);
			boolean isNullOrEmpty = false;

			// Only String, List and Optional are tested for emptiness; a value of any other type
			// counts as present, so an empty Set or Map passes.
			if (dependFieldValue == null) isNullOrEmpty = true;
			else if (dependFieldValue instanceof String) isNullOrEmpty = ((String)dependFieldValue).isEmpty();
			else if (dependFieldValue instanceof List) isNullOrEmpty = ((List)dependFieldValue).isEmpty();
			else if (dependFieldValue instanceof Optional) isNullOrEmpty = !((Optional)dependFieldValue).isPresent();

			// Example: with expected value "yes", a trigger value of "YES" and a dependent value
			// of "", the check fails; a trigger value of "no" passes whatever the dependent value
			// is.
			if (fieldValue != null && expectedFieldValue.equalsIgnoreCase(fieldValue.toString()) && isNullOrEmpty) {
				// The template receives the dependent property name, the trigger property name and
				// the expected value as its arguments, in that order.
				String message = stringResource.format(ctx.getDefaultConstraintMessageTemplate(),
						dependFieldName, fieldName, expectedFieldValue);

				ctx.disableDefaultConstraintViolation();

				// addPropertyNode reports the violation on the dependent property instead of on
				// the bean as a whole.
				ctx.buildConstraintViolationWithTemplate(message)
						.addPropertyNode(dependFieldName)
						.addConstraintViolation();

				return false;
			}
		} catch (BeansException ex) {
			// An unknown or unreadable property name raises a BeansException, which is rethrown
			// unchecked, so validation aborts instead of passing.
			throw new RuntimeException(ex);
		}
		return true;
	}
}
