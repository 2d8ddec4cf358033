/*
 * Result of a create or update call: a non-null filter means success, otherwise the map holds
 * error texts keyed by field. The controller checks isSuccess first, then sends each optional
 * error to the name field, the spec field or the general problem area.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.ui.UiText;

import java.util.Map;
import java.util.Optional;

class EditResponse
{
    private final FilterUiModel filter;
    private final Map<Field, UiText> errors;

    enum Field
    {
        NAME,
        SPEC,
        GENERIC
    }

    EditResponse(FilterUiModel filter, Map<Field, UiText> errors)
    {
        this.filter = filter;
        this.errors = errors;
    }

    public boolean isSuccess()
    {
        return filter != null;
    }

    public FilterUiModel getFilter()
    {
        return filter;
    }

    Optional<UiText> getNameError()
    {
        return Optional.ofNullable(errors.get(Field.NAME));
    }

    Optional<UiText> getSpecError()
    {
        return Optional.ofNullable(errors.get(Field.SPEC));
    }

    Optional<UiText> getGenericError()
    {
        return Optional.ofNullable(errors.get(Field.GENERIC));
    }
}
