/*
 * Checked exception whose message replaces a constraint's default violation through
 * setViolationOnContext.
 */
package com.jalvelio.dto.validation;

import jakarta.validation.ConstraintValidatorContext;

class ConstraintValidationException extends Exception {

  ConstraintValidationException(String violationString) {
    super(violationString);
  }

  void setViolationOnContext(ConstraintValidatorContext context) {
    // Without this, the context would report the annotation's default message alongside this one.
    context.disableDefaultConstraintViolation();
    context.buildConstraintViolationWithTemplate(getMessage())
        .addConstraintViolation();
  }
}
