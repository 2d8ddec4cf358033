/*
 * Checked exception carrying only an integer code that identifies which validation rule failed.
 */
package com.jalvelio.ui.folders;

public class WorkingFolderValidationException extends Exception
{
    private final int code;

    WorkingFolderValidationException(int code) { this.code = code; }

    public int getCode()
    {
        return code;
    }
}
