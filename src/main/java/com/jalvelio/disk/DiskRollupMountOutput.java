/*
 * Rollup variant of the disk backup mount output: its payload goes through a Channel built from
 * the given path with the flag set, entries use the ".rollup" suffix, and failures are not
 * tracked.
 */
package com.jalvelio.disk;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;

import java.nio.file.Path;
import java.util.UUID;

public class DiskRollupMountOutput extends DiskBackupMountOutput {

    public DiskRollupMountOutput(UUID id, Path indexOutputPath, Path payloadOutputPath, FileService fileService) {
        super(id, indexOutputPath, new Channel(payloadOutputPath, true), fileService, ".rollup", FailureToken.DISABLED);
    }
}
