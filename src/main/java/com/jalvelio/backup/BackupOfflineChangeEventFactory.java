/*
 * Turns an index entry into an ErrorChangeEvent. The event's scan error is a
 * BackupEntryOfflineException at that entry's path, so an offline entry shows up as an error
 * instead of as a change.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.scan.ScanError;

import java.util.Optional;

public class BackupOfflineChangeEventFactory {
    private final StringResource strRes;

    public BackupOfflineChangeEventFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * The index entry is kept inside the event and is also the source of the error's path.
     */
    public ErrorChangeEvent newOfflineChangeEvent(IndexEntry indexEntry) {
        TreePath path = indexEntry.getPath();

        return new ErrorChangeEvent(Optional.of(indexEntry), ScanError.forException(path, new BackupEntryOfflineException(strRes)));
    }
}
