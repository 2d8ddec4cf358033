/*
 * Checked exception recording which volume API method failed and its Win32 error code, with a
 * localized message naming both.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.IOException;
import java.text.MessageFormat;

class UnhandledVolumeApiException extends Exception {

    private final String method;
    private final int error;

    public UnhandledVolumeApiException(StringResource strRes, String method, int error) {
        super(MessageFormat.format(strRes.getString("0.failed.with.error.code.1"),
                    method, Win32Errors.interpretIoError(strRes, error)));
        this.method = method;
        this.error = error;
    }

    public String getMethod() {
        return method;
    }

    public int getError() {
        return error;
    }

    /**
     * The resulting IOException carries only the interpreted error text. It drops the method name
     * and doesn't chain this exception.
     */
    IOException translateToIOException(StringResource strRes) {
        return new IOException(Win32Errors.interpretIoError(strRes, error));
    }
}
