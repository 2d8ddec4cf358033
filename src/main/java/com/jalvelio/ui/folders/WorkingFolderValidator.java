/*
 * Validates a candidate folder path by throwing on failure and returning normally on success.
 */
package com.jalvelio.ui.folders;

public interface WorkingFolderValidator
{
    void validate(String input) throws WorkingFolderValidationException;
}
