/*
 * Immutable-by-use event carrying which working-folder option had its location changed.
 */
package com.jalvelio.ui.folders;

public class LocationChangedEvent
{

    private WorkingFolderOption locationType;

    public LocationChangedEvent(WorkingFolderOption locationType)
    {
        this.locationType = locationType;
    }

    public WorkingFolderOption getType()
    {
        return locationType;
    }
}
