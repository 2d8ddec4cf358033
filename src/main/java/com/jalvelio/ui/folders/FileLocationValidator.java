/*
 * Rejects a candidate folder path that is null, empty, or equal after trimming to the model's
 * current path, signalling each case with a distinct negative code.
 */
package com.jalvelio.ui.folders;

import com.google.common.base.Strings;

class FileLocationValidator implements WorkingFolderValidator
{
    private final UiModel model;

    enum Error
    {
        IS_UNCHANGED,
        IS_NULL_OR_EMPTY;

        WorkingFolderValidationException createException()
        {
            // Codes come from enum position: IS_UNCHANGED (ordinal 0) gives -1 and
            // IS_NULL_OR_EMPTY (ordinal 1) gives -2, so reordering the constants changes the
            // codes.
            int exceptionCode = -(ordinal() + 1);
            return new WorkingFolderValidationException(exceptionCode);
        }
    }

    interface UiModel { String getPath(); }

    FileLocationValidator(UiModel model) { this.model = model; }

    private void checkInputNotSame(String input) throws WorkingFolderValidationException
    {
        if(model.getPath().equals(input.trim()))
            throw Error.IS_UNCHANGED.createException();
    }

    @Override
    public void validate(String input) throws WorkingFolderValidationException
    {
        // The empty check must run first because checkInputNotSame calls trim() on the input,
        // which would throw on null. Whitespace-only input such as "  " passes this check and is
        // then compared as "".
        checkNotEmpty(input);
        checkInputNotSame(input);
    }

    private void checkNotEmpty(String input) throws WorkingFolderValidationException
    {
        if(Strings.isNullOrEmpty(input))
            throw Error.IS_NULL_OR_EMPTY.createException();
    }
}
