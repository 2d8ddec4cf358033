/*
 * Describes one file set from writer metadata: a path, a file spec, a recursion flag, an optional
 * alternate location and a backup type mask. Every value is stored and returned unchanged, with no
 * validation.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.util.Optional;

public class BasicVssWriterMetadataFileDescriptor implements VssWriterMetadataFileDescriptor {

    private final Optional<String> alternateLocation;
    /**
     * Kept as a raw int. Nothing here checks or interprets which bits are set.
     */
    private final int backupTypeMask;
    private final String fileSpec;
    private final String path;
    private final boolean recursive;

    /**
     * path and fileSpec are both Strings and fileSpec is passed first, so swapping them still
     * compiles but mixes up the directory and the file pattern.
     */
    public BasicVssWriterMetadataFileDescriptor(
            Optional<String> alternateLocation,
            int backupTypeMask,
            String fileSpec,
            String path,
            boolean recursive) {
        this.alternateLocation = alternateLocation;
        this.backupTypeMask = backupTypeMask;
        this.fileSpec = fileSpec;
        this.path = path;
        this.recursive = recursive;
    }

    @Override
    public Optional<String> getAlternateLocation() {
        return this.alternateLocation;
    }

    @Override
    public int getBackupTypeMask() {
        return this.backupTypeMask;
    }

    @Override
    public String getFileSpec() {
        return this.fileSpec;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isRecursive() {
        return this.recursive;
    }
}
