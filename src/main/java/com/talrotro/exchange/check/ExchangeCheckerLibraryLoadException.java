/*
 * Reports a native library that failed to load, with a message formatted from a fatal Issue using
 * the library path and the cause's own message.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

class ExchangeCheckerLibraryLoadException extends ExchangeCheckerException {
    public ExchangeCheckerLibraryLoadException(StringResource strRes, String libraryPath, Throwable cause) {
        // The cause must not be null, since its message is read while building the text.
        super(Issue.fatal("exchange.check.utility.at.0.failed.to.load.1", new String[]{
                libraryPath, cause.getMessage()
        }).format(strRes), cause);
    }
}
