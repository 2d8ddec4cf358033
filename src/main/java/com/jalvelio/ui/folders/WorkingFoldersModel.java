/*
 * Holds the data, logs and local-copy folder models together so that one object can be passed to
 * the editors. Its package-private constructor fixes all three at creation, since the fields are
 * final and have no setters.
 */
package com.jalvelio.ui.folders;

public class WorkingFoldersModel
{
    private final WorkingFolderModel dataFolder;
    private final WorkingFolderModel logsFolder;
    private final WorkingFolderModel localCopyFolder;

    WorkingFoldersModel(WorkingFolderModel dataFolder, WorkingFolderModel logsFolder, WorkingFolderModel localCopyFolder)
    {
        this.dataFolder = dataFolder;
        this.logsFolder = logsFolder;
        this.localCopyFolder = localCopyFolder;
    }

    public WorkingFolderModel getDataFolder()
    {
        return dataFolder;
    }

    public WorkingFolderModel getLogsFolder()
    {
        return logsFolder;
    }

    public WorkingFolderModel getLocalCopyFolder()
    {
        return localCopyFolder;
    }
}
