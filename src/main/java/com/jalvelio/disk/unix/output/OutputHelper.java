/*
 * Applies stored Unix metadata from an item's extra map to a restored path. Ownership and mode
 * come from the UNIX_SECURITY_INFO entry and are applied through FilesystemOps. Other entries are
 * dispatched to container or item metadata writers, matched by key. The writers are indexed by
 * their key once, at construction, and each extra-map entry goes to the writer with the same key,
 * if there is one.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.ExceptionAccumulator;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.unix.UnixSecurityInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class OutputHelper {
    private final FilesystemOps filesystemOps;
    private final Map<String, UnixContainerMetaWriter> containerMetaWriters;
    private final Map<String, UnixItemMetaWriter> itemMetaWriters;
    
    OutputHelper(
        FilesystemOps filesystemOps,
        List<UnixContainerMetaWriter> containerMetaWriters,
        List<UnixItemMetaWriter> itemMetaWriters
    ) {
        this.filesystemOps = filesystemOps;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two writers
        // reporting the same key make construction fail.
        this.containerMetaWriters = containerMetaWriters.stream()
            .collect(Collectors.toMap(UnixContainerMetaWriter::getKey, c -> c));
        this.itemMetaWriters = itemMetaWriters.stream()
            .collect(Collectors.toMap(UnixItemMetaWriter::getKey, i -> i));
    }
    
    /**
     * Changes only owner and group; SymlinkWriter uses this variant. An absent security entry is a
     * no-op.
     */
    void applyOwnership(Path path, ExtraMap extraMap) throws IOException {
        ExtraData data = extraMap.get("UNIX_SECURITY_INFO");
        if (data != null) {
            UnixSecurityInfo info = UnixSecurityInfo.deserialise(data.getData());
            filesystemOps.chown(path, info.getUid(), info.getGid());
        }
    }
    
    /**
     * chown runs before chmod. On many Unix systems, changing ownership clears the setuid and
     * setgid bits, so applying the mode afterwards preserves them.
     */
    void applyOwnershipAndMode(Path path, ExtraMap extraMap) throws IOException {
        ExtraData data = extraMap.get("UNIX_SECURITY_INFO");
        if (data != null) {
            UnixSecurityInfo info = UnixSecurityInfo.deserialise(data.getData());
            filesystemOps.chown(path, info.getUid(), info.getGid());
            filesystemOps.chmod(path, info.getMode());
        }
    }
    
    void applyContainerMeta(
        Path path,
        boolean restoreExtra,
        ExtraMap extraMap
    ) throws IOException {
        // Each writer's IOException goes to the accumulator and the loop moves on, so one failing
        // key does not stop the remaining entries.
        try (ExceptionAccumulator<IOException> exceptionAccumulator = new ExceptionAccumulator<>()) {
            for (Map.Entry<String, ExtraData> entry: extraMap.entries()) {
                UnixContainerMetaWriter writer = containerMetaWriters.get(entry.getKey());
                // Entries with no registered writer are skipped. A writer marked extra runs only
                // with restoreExtra; for example, restoreExtra false and isExtra true skips that
                // entry.
                if (writer != null && (restoreExtra || !writer.isExtra())) {
                    try {
                        writer.write(path, entry.getValue());
                    } catch (IOException ex) {
                        exceptionAccumulator.accumulate(ex);
                    }
                }
            }
        }
    }
    
    void applyItemMeta(
        Path path,
        boolean restoreExtra,
        ExtraMap extraMap
    ) throws IOException {
        try (ExceptionAccumulator<IOException> exceptionAccumulator = new ExceptionAccumulator<>()) {
            for (Map.Entry<String, ExtraData> entry: extraMap.entries()) {
                // Same filtering as for containers, but using the item writers.
                UnixItemMetaWriter writer = itemMetaWriters.get(entry.getKey());
                if (writer != null && (restoreExtra || !writer.isExtra())) {
                    try {
                        writer.write(path, entry.getValue());
                    } catch (IOException ex) {
                        exceptionAccumulator.accumulate(ex);
                    }
                }
            }
        }
    }
}
