/*
 * Validator that forwards both lifecycle calls unchanged to a validator given at construction, so
 * the wrapped instance does all initialization and checking.
 */
package com.jalvelio.dto.validation;

import java.lang.annotation.Annotation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Delegates initialization and validation to an injected validator instance.
 */
public class DependentValidator<A extends Annotation, T> implements ConstraintValidator<A, T> {

  /**
   * Must be non-null, since every call goes to it.
   */
  private final ConstraintValidator<A, T> injected;

  public DependentValidator(ConstraintValidator<A, T> injected) {
    this.injected = injected;
  }

  @Override
  public void initialize(A constraintAnnotation) {
    injected.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(T value, ConstraintValidatorContext context) {
    // The result, and any violations added to context, come entirely from the wrapped validator.
    return injected.isValid(value, context);
  }

}
