package com.jalvelio.ui.proxy;

import com.jalvelio.ui.validation.ValidationException;

/**
 * Validation service for proxy settings from UI model
 */
public interface UiProxyModelValidator {
    /**
     * Validates the given model for completeness and correctness.
     *
     * @param proxy the model to validate
     * @throws ValidationException with error details
     */
    void validate(UiProxyModelContext.ProxyModel proxy) throws ValidationException;
}
