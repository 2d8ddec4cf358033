/*
 * Checked validation failure that carries a UiText title and body for the user; no Exception
 * message is set.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.UiText;

class ChangePasswordValidationException extends Exception {

    private final UiText title;
    private final UiText body;

    ChangePasswordValidationException(UiText title, UiText body) {
        this.title = title;
        this.body = body;
    }

    UiText getTitle() {
        return title;
    }

    UiText getBody() {
        return body;
    }
}
