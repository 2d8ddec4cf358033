/*
 * Checked exception that records which Win32 function failed and its raw error code. Its message
 * is localized and combines the function name with an interpretation of that code.
 */
package com.talrotro.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.text.MessageFormat;

public class Win32UnhandledException extends Exception
{
    private final String method;
    private final int error;

    Win32UnhandledException(final StringResource strRes, final String method, final int error)
    {
        super(MessageFormat.format(strRes.getString("0.failed.with.error.code.1"), method,
                Win32Errors.interpretIoError(strRes, error)));
        this.method = method;
        this.error = error;
    }

    public String getMethod()
    {
        return method;
    }

    public int getError()
    {
        return error;
    }
}
