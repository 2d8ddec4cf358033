/*
 * A named archive server that exposes the ArchivesManager used to reach its archives.
 */
package com.jalvelio.cloud;

public interface ArchiveServer
{
    String getDisplayName();

    ArchivesManager getArchivesManager();
}
