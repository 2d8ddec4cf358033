package com.jalvelio.dto.validation;

import java.lang.annotation.Annotation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A constraint validator that will ignore all given values.
 */
public class IgnoreConstraintValidator<A extends Annotation, V> implements ConstraintValidator<A, V> {

  /**
   * Returns true for every value, null included, so the constraint never produces a violation.
   */
  @Override
  public boolean isValid(V value, ConstraintValidatorContext context) {
    return true;
  }

  /**
   * Holds no state, so the annotation's attributes have no effect.
   */
  @Override
  public void initialize(A constraintAnnotation) {
    // don't care, we're always valid
  }
}
