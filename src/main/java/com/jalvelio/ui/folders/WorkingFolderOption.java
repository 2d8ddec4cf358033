/*
 * The three working folders whose location can be edited, each paired with a title resource.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.UiText;

public enum WorkingFolderOption
{
    EDIT_DATA(UiText.resource("ui.edit.data.location")),
    EDIT_LOGS(UiText.resource("ui.edit.logs.location")),
    EDIT_LOCAL_BACKUP_COPY(UiText.resource("ui.edit.local.backup.copy.location"));

    private final UiText title;

    WorkingFolderOption(UiText title) { this.title = title; }

    public UiText getTitle() { return title; }
}
