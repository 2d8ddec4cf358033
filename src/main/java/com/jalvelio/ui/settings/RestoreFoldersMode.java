/*
 * Three restore folder modes, each carrying display text built from a resource key. If stored
 * through setEnum and getEnum, the constant name is the stored form, so renaming a constant leaves
 * values stored under the old name unparseable.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.UiText;

public enum RestoreFoldersMode
{

    FULL(UiText.resource("ui.restore.folders.mode.full")),
    NONE(UiText.resource("ui.restore.folders.mode.none")),
    MINIMAL(UiText.resource("ui.restore.folders.mode.minimal")),

    ;

    private final UiText text;

    RestoreFoldersMode(UiText text)
    {
        this.text = text;
    }

    public UiText getText()
    {
        return text;
    }

}
