/*
 * Checked exception for a failed log content request that always wraps a RestClientException;
 * getCause narrows its return type, matching the only cause the constructor accepts.
 */
package com.jalvelio.ui.log;

import org.springframework.web.client.RestClientException;

class LogFileContentRequestFailedException extends Exception {
    LogFileContentRequestFailedException(RestClientException e) {
        super(e);
    }

    @Override
    public synchronized RestClientException getCause() {
        return (RestClientException) super.getCause();
    }
}
