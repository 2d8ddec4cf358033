/*
 * A checked exception whose payload is a UiText message, rendered by the page with its
 * StringResource.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.UiText;

public class ValidationException extends Exception {
    private final UiText error;
    ValidationException(UiText error) {
        this.error = error;
    }
    public UiText getError() {
        return error;
    }
}
