/*
 * Renders an ErrorInfo as one log line through a formatted string resource.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.response.ErrorInfo;

public class ErrorInfoTranslator implements RestErrorInfoUtilities.Translator {
    private final StringResource stringResource;

    ErrorInfoTranslator(StringResource stringResource) {
        this.stringResource = stringResource;
    }

    @Override
    public String asLoggableWithTitleAndMessage(ErrorInfo errorInfo) {
        // The title fills placeholder 0 of the resource and the detail fills placeholder 1.
        return stringResource.format("error.info.as.loggable.with.title.0.message.1", errorInfo.getTitle(), errorInfo.getDetail());
    }
}
